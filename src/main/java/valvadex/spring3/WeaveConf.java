package valvadex.spring3;

/**
 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
 */
public class WeaveConf {

    /**
     * Read once from the system property of the same name.
     */
    public static boolean debug_r2dbc_async_fail_trace_log = Boolean.getBoolean("debug_r2dbc_async_fail_trace_log");
}
