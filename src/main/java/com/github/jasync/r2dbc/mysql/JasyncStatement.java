/*
 * Records each jasync MySQL statement execution as a traced SQL step. The constructor captures the
 * creating thread's trace context. execute calls the original method, then returns a publisher
 * that subscribes the caller to the original one. Once that subscribe call returns, it stores an
 * SQL step with SQL text, parameters, connection id and elapsed time in the context. The step is
 * left in ctx.rs_async_sql, which MySqlResult.map later takes to report fetched rows.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring3.WeaveConf;

@Weaving
public class JasyncStatement {

    private Supplier<Connection> clientSupplier;
    private String sql;
    private Bindings bindings;
    TraceContext _ctx_;

    public JasyncStatement(@NotNull Supplier<Connection> clientSupplier, @NotNull String sql) {
        // Only the trace context is captured here; if it is null, execute returns the original
        // publisher with no tracing.
        this._ctx_ = TraceContextManager.getLocalContext();
    }

    /**
     * Execute the statement.
     * 
     * @return the {@link io.r2dbc.spi.Result} sequence.
     */
    public Publisher<? extends Result> execute() {

        // The original publisher is obtained first so it can be returned unchanged when there is
        // no context.
        Publisher<? extends Result> out = OriginMethod.call();
        TraceContext ctx = this._ctx_;
        if (ctx == null)
            return out;

        // SQL and current parameters are read at execute time, not when a subscriber arrives
        // later.
        String fsql = sql;
        String fparam = MyJsyncAccess.toParamString(bindings.current());
        // Elapsed time is measured from here to the end of subscribe, e.g. stime 100 and etime 130
        // gives a step time of 30.
        long stime = ctx.getElapsedTime();
        return subscriber -> {
            try {
                out.subscribe(subscriber);
            } finally {

                // Tracing errors are swallowed, so they never reach the subscriber or hide an
                // exception thrown by subscribe.
                try {

                    long etime = ctx.getElapsedTime();
                    ctx.rs_async_stime = etime;

                    if (ctx.closed && WeaveConf.debug_r2dbc_async_fail_trace_log) {
                        Logger.println("JASYNC", 5, "Trace Closed: " + fsql);
                    }

                    int dbc = MyJsyncAccess.getDBC(clientSupplier);
                    SqlStepX step = TxSql.sql(ctx, dbc, fsql, fparam, (int) (etime - stime), null);
                    ctx.rs_async_sql = step;
                } catch (Throwable e) {
                }

            }
        };

    }

}
