// Stand-in for the valvadex agent's HttpcContext (a host, not here): an outgoing call started on a trace
// context, until TxHttpC.endHttpCall records it.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

    public final TraceContext ctx;
    public final HttpCallSpec spec;
    public final long stime;

    public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
        this.ctx = ctx;
        this.spec = spec;
        this.stime = ctx.getElapsedTime();
    }
}
