// Stand-in for the valvadex agent's TxSql (a host, not here): records SQL steps and fetches on a trace
// context.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {

    public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String params, int elapsed, Throwable thr) {
        SqlStepX step = new SqlStepX(dbc, sql.hashCode());
        ctx.steps.add("sql dbc=" + dbc + " hash=" + step.hash + " sql=" + sql + " params=" + params + " elapsed="
                + elapsed + "ms error=" + thr);
        return step;
    }

    public static void fetch(TraceContext ctx, int dbc, int hash, int count, int time) {
        ctx.steps.add("fetch dbc=" + dbc + " hash=" + hash + " rows=" + count + " time=" + time + "ms");
    }
}
