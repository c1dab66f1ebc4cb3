// Stand-in for the valvadex agent's ConfMTrace (a host, not here): settings with defaults.
package valvadex.agent.conf;

public class ConfMTrace {

    public static String _trace_mtrace_poid_key = "valvadex_mtrace_poid";
    public static String _trace_mtrace_spec_key1 = "valvadex_mtrace_spec1";
    public static String _trace_mtrace_caller_key = "valvadex_mtrace_caller";
    public static boolean stat_mtrace_enabled = false;
    public static boolean mtid_mtrace_enabled = true;
}
