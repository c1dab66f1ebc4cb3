/*
 * Counts the rows of an asyncer MySQL result and reports them with the fetch time. toResult builds
 * the result from server messages through a MySqlSegments handler, and hands the handler's row
 * counter to the result, so both share one INT. map takes the pending SQL step that statement
 * tracing left in the trace context. When the mapped flux terminates, map reports that step's row
 * count and elapsed milliseconds. If OperatorUtils cannot be loaded, toResult falls back to the
 * original method, and rows are not counted.
 */
package io.asyncer.r2dbc.mysql;

import io.asyncer.r2dbc.mysql.codec.Codecs;
import io.asyncer.r2dbc.mysql.internal.util.OperatorUtils;
import io.asyncer.r2dbc.mysql.message.server.RowMessage;
import io.asyncer.r2dbc.mysql.message.server.ServerMessage;
import io.netty.util.ReferenceCounted;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SynchronousSink;
import reactor.util.annotation.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.step.SqlStepX;

@Weaving
public class MySqlResult {

    /**
     * True only if the static block loads OperatorUtils; otherwise toResult always uses the
     * original method.
     */
    static boolean isSafe = false;
    static {
        try {
            Class.forName("io.asyncer.r2dbc.mysql.internal.util.OperatorUtils");
            isSafe = true;
        } catch (Throwable t) {
            isSafe = false;
            Logger.println(t.getMessage());
            Logger.println("io.asyncer", "io.asyncer-1.0.2 Failed to collect ResultSet.");
        }
    }

    TraceContext ctx;
    SqlStepX sqlStepX;
    /**
     * toResult replaces this with the segment handler's counter, so rows counted during decoding
     * are visible here.
     */
    INT rs_count = new INT();
    long rs_stime;

    private final Flux<Result.Segment> segments;

    private MySqlResult(Flux<Result.Segment> segments) {
        this.segments = segments;
    }

    public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {

        // The pending step is taken and cleared, so a later result on the same context cannot
        // report it a second time.
        ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            this.rs_stime = System.nanoTime();
            sqlStepX = ctx.rs_async_sql;
            ctx.rs_async_sql = null;
        }

        Flux<T> out = OriginMethod.call();
        // doFinally runs on completion, error or cancel; nanoseconds become milliseconds, e.g.
        // 5,500,000 ns gives 5. Nothing is reported when there was no context or no pending step.
        return out.doFinally((signalType) -> {

            if (sqlStepX != null) {
                int ftime = (int) ((System.nanoTime() - rs_stime) / 1000000);
                TxSql.fetch(ctx, sqlStepX.dbc, sqlStepX.hash, rs_count.value, ftime);
            }

        });
    }

    static MySqlResult toResult(boolean binary, Codecs codecs, ConnectionContext context, @Nullable String generatedKeyName,
                                Flux<ServerMessage> messages) {

        try {
            if (isSafe) {
                MySqlSegments seg = new MySqlSegments(binary, codecs, context, generatedKeyName);
                MySqlResult out = new MySqlResult(
                        OperatorUtils.discardOnCancel(messages).doOnDiscard(ReferenceCounted.class, RELEASE).handle(seg));
                out.rs_count = seg.count;
                return out;
            }
        } catch (Throwable t) {
        }

        // Used when isSafe is false or when building the traced result threw.
        return OriginMethod.call();
    }

    private static final Consumer<ReferenceCounted> RELEASE = ReferenceCounted::release;

    @Weaving
    private static final class MySqlSegments implements BiConsumer<ServerMessage, SynchronousSink<Result.Segment>> {

        INT count = new INT();

        private MySqlSegments(boolean binary, Codecs codecs, ConnectionContext context, @Nullable String generatedKeyName) {

        }

        @Override
        public void accept(ServerMessage message, SynchronousSink<Result.Segment> sink) {

            // Only RowMessage instances are counted, before the original accept turns the message
            // into a segment.
            if (message instanceof RowMessage) {
                count.value++;
            }

            OriginMethod.call();

        }

    }

}
