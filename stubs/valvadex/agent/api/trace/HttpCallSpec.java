// Stand-in for the valvadex agent's HttpCallSpec (a host, not here): what an outgoing call is recorded
// with.
package valvadex.agent.api.trace;

public class HttpCallSpec {

    public String driver;
    public String host;
    public int port;
    public String url;
    public long stepId;
}
