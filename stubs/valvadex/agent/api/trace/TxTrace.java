// Stand-in for the valvadex agent's TxTrace (a host, not here): starts and ends transactions; an ended
// one is printed (the agent would send it to its collector) and kept in `ended`.
package valvadex.agent.api.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

    public static final List<TraceContext> ended = new CopyOnWriteArrayList<>();

    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name, ConfMTrace.mtid_mtrace_enabled);
        TraceContextManager.register(ctx);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        if (ctx == null) {
            return;
        }
        synchronized (ctx) {
            if (ctx.closed) {
                return;
            }
            ctx.closed = true;
        }
        TraceContextManager.unregister(ctx);
        if (TraceContextManager.getLocalContext() == ctx) {
            TraceContextManager.attach(null);
        }
        System.out.println(ctx);
        ended.add(ctx);
    }
}
