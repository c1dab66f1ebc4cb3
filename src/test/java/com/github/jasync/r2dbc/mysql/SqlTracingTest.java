/*
 * Checks the tracing of JasyncStatement.execute and of the mapping of a driver result. Inside a
 * transaction, a statement writes one sql step carrying the database id, the SQL hash, the text
 * and the joined parameters. The first fetch after it writes one fetch step with the row count.
 * Outside a transaction the original publisher comes back as it is, and a publisher that throws on
 * subscribe still leaves its step.
 */
package com.github.jasync.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.r2dbc.spi.Result;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Publisher;

import reactor.core.publisher.BaseSubscriber;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.example.Example;

class SqlTracingTest {

    @Test
    void statementAndItsFetchAreRecorded() throws Exception {
        String sql = "SELECT name FROM users WHERE id = ? AND org = ?";
        TraceContext ctx = Example.sql(sql, List.of(42, "acme"), 3);

        // dbc is the hash of the configured database name and hash is the hash of the SQL text, so
        // both values are computed the same way here.
        String ids = "dbc=" + Example.DATABASE.hashCode() + " hash=" + sql.hashCode();
        // The elapsed and time values vary from run to run, so they are cut off before comparing;
        // the parameters appear in binding order, as 42 then acme.
        assertEquals(List.of("sql " + ids + " sql=" + sql + " params=42,acme", "fetch " + ids + " rows=3"),
                ctx.steps.stream().map(step -> step.replaceAll(" (elapsed|time)=.*", "")).toList());
    }

    @Test
    void statementBuiltOutsideATransactionReturnsTheOriginal() throws Exception {
        JasyncStatement statement = Example.statement("SELECT 1", List.of());
        Publisher<Result> original = Mono.empty();
        OriginMethod.set("execute", () -> original);

        assertSame(original, statement.execute());
    }

    @Test
    void stepIsRecordedWhenSubscribeThrows() throws Exception {
        TraceContext ctx = TxTrace.startTx("subscribe throws");
        JasyncStatement statement = Example.statement("DELETE FROM users", List.of());
        IllegalStateException down = new IllegalStateException("connection closed");
        // A publisher that throws straight out of subscribe, rather than signalling onError.
        OriginMethod.set("execute", () -> (Publisher<Result>) subscriber -> {
            throw down;
        });

        Publisher<? extends Result> out = statement.execute();
        // The same exception must reach the caller, and the sql step must still be written once
        // the transaction ends.
        assertSame(down, assertThrows(IllegalStateException.class, () -> out.subscribe(new BaseSubscriber<Result>() {
        })));
        TxTrace.endTx(ctx, null);
        assertEquals(1, ctx.steps.size());
        assertTrue(ctx.steps.get(0).contains(" sql=DELETE FROM users "));
    }

    @Test
    void onlyThePendingStepGetsOneFetch() throws Exception {
        TraceContext ctx = TxTrace.startTx("maps");
        // Before any statement there is no pending step, so this fetch writes nothing. After the
        // statement, the first fetch (2 rows) claims the step and the next one (5 rows) finds none
        // left, which gives two steps in all.
        Example.fetch(2);
        Flux.from(Example.statement("SELECT 1", List.of()).execute()).blockLast();
        Example.fetch(2);
        Example.fetch(5);
        TxTrace.endTx(ctx, null);

        assertEquals(2, ctx.steps.size());
        assertTrue(ctx.steps.get(1).startsWith("fetch ") && ctx.steps.get(1).contains(" rows=2 "));
    }
}
