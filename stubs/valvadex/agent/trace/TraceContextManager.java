// Stand-in for the valvadex agent's TraceContextManager (a host, not here): the context attached to each
// thread, and the open contexts registered under their txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> registered = new ConcurrentHashMap<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static TraceContext getContext(long txid) {
        return registered.get(txid);
    }

    public static void register(TraceContext ctx) {
        registered.put(ctx.txid, ctx);
    }

    public static void unregister(TraceContext ctx) {
        registered.remove(ctx.txid);
    }
}
