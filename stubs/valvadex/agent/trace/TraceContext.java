// Stand-in for the valvadex agent's TraceContext (a host, not here): the fields that the plug-in uses,
// the propagation header values, and the steps recorded on it as lines.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import valvadex.lang.step.SqlStepX;

public class TraceContext {

    private static final long POID = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public final String name;
    public final long txid = nextId.incrementAndGet();
    public final List<String> steps = new CopyOnWriteArrayList<>();
    private final long startTime = System.currentTimeMillis();
    public volatile boolean closed;

    public long mtid;
    public long mcaller_txid;
    public long mcaller_stepId;
    public long httpc_stepId;
    public long rs_async_stime;
    public SqlStepX rs_async_sql;

    public TraceContext(String name, boolean withMtid) {
        this.name = name;
        this.mtid = withMtid ? nextId.incrementAndGet() : 0;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public static long getNextCallerStepId() {
        return nextId.incrementAndGet();
    }

    public static String transferPOID() {
        return Long.toString(POID);
    }

    public String transferSPEC_URL1() {
        return name;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    @Override
    public String toString() {
        return "tx " + txid + " [" + name + "] mtid=" + mtid + " caller=" + mcaller_txid + "/" + mcaller_stepId
                + " elapsed=" + getElapsedTime() + "ms" + steps.stream().map(step -> "\n  " + step).collect(Collectors.joining());
    }
}
