// Stand-in for the valvadex agent's TxHttpC (a host, not here): starts an outgoing call on the thread's
// trace context and records it as a step when it ends.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {

    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? null : new HttpcContext(ctx, spec);
    }

    public static void endHttpCall(HttpcContext hctx, int code, String reason, Throwable thr) {
        if (hctx == null) {
            return;
        }
        HttpCallSpec spec = hctx.spec;
        hctx.ctx.steps.add("httpc driver=" + spec.driver + " host=" + spec.host + " port=" + spec.port + " url="
                + spec.url + " stepId=" + spec.stepId + " status=" + code + " reason=" + reason + " error=" + thr
                + " elapsed=" + (hctx.ctx.getElapsedTime() - hctx.stime) + "ms");
    }
}
