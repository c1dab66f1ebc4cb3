/*
 * Checks the traced NettyRoutingFilter.filter through Example.route and Example.gateway. The
 * transaction is found from a txid, taken from the wtp-tx-exchange attribute before the header of
 * the same name. The route is then written as one httpc step holding the backend host, port, path,
 * status, reason and any error. Exchanges with no known txid, or with no request URL, still run
 * the original route but write nothing. The last test checks that HookReactive carries a context
 * across a scheduler hop and then restores the other thread's own context.
 */
package org.springframework.cloud.gateway.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.Example;
import valvadex.reactive.HookReactive;

class NettyRoutingFilterTest {

    /**
     * Every exchange built here routes to the same backend URL; only the txid header differs
     * between them.
     */
    private static MockServerWebExchange exchange(String txid) {
        return Example.exchange(txid, URI.create("http://backend.test/orders"));
    }

    @Test
    void routeIsRecordedWithTheBackendsStatus() {
        TraceContext ctx = Example.gateway(404);

        assertEquals(1, ctx.steps.size());
        // The backend binds port 0, so its port varies and is matched with \d+; the trailing .*
        // absorbs the elapsed time.
        assertTrue(ctx.steps.get(0).matches("httpc driver=SpringGateway host=127\\.0\\.0\\.1 port=\\d+ url=/backend/orders"
                + " stepId=0 status=404 reason=Not Found error=null .*"));
    }

    @Test
    void okLeavesTheReasonEmpty() {
        TraceContext ctx = Example.gateway(200);

        // For a 200 the reason is written as null, whereas the 404 above gets its reason phrase.
        assertTrue(ctx.steps.get(0).contains(" status=200 reason=null "));
    }

    @Test
    void attributeWinsOverHeader() {
        TraceContext byHeader = TxTrace.startTx("by header");
        TraceContext byAttribute = TxTrace.startTx("by attribute");
        MockServerWebExchange exchange = exchange(Long.toString(byHeader.txid));
        // The attribute names a different live transaction than the header, so whichever of the
        // two receives the step shows which source was used.
        exchange.getAttributes().put("wtp-tx-exchange", Long.toString(byAttribute.txid));

        Example.route(exchange, Mono::empty);
        TxTrace.endTx(byAttribute, null);
        TxTrace.endTx(byHeader, null);
        assertEquals(1, byAttribute.steps.size());
        assertEquals(0, byHeader.steps.size());
    }

    @Test
    void routeRunsUnrecordedWithoutAKnownTransactionOrUrl() {
        TraceContext ctx = TxTrace.startTx("bystander");
        MockServerWebExchange withoutUrl = exchange(Long.toString(ctx.txid));
        withoutUrl.getAttributes().remove(GATEWAY_REQUEST_URL_ATTR);
        AtomicInteger routed = new AtomicInteger();

        // The four cases are no header, a numeric txid that matches no registered transaction, a
        // txid that is not a number, and a known txid with no request URL; each must still be
        // routed.
        for (MockServerWebExchange exchange : new MockServerWebExchange[] {exchange(null), exchange("12345"),
                exchange("abc"), withoutUrl}) {
            Example.route(exchange, () -> Mono.fromRunnable(routed::incrementAndGet));
        }
        TxTrace.endTx(ctx, null);
        assertEquals(4, routed.get());
        assertEquals(0, ctx.steps.size());
    }

    @Test
    void routeErrorEndsTheStep() {
        TraceContext ctx = TxTrace.startTx("route error");
        IllegalStateException down = new IllegalStateException("backend down");

        // The route's error comes back to the caller as the same object, and the step is still
        // ended with it as its error.
        assertSame(down, assertThrows(IllegalStateException.class,
                () -> Example.route(exchange(Long.toString(ctx.txid)), () -> Mono.error(down))));
        TxTrace.endTx(ctx, null);
        assertTrue(ctx.steps.get(0).contains(" error=" + down + " "));
    }

    @Test
    void hookCarriesTheSubscribersContextToAnotherSchedulerAndRestoresIt() {
        HookReactive.hookOperator();
        TraceContext ctx = TxTrace.startTx("hooked");

        // publishOn moves map onto the single scheduler's thread; seeing ctx there shows the hook
        // attached it.
        Optional<TraceContext> seen = Mono.just(1).publishOn(Schedulers.single())
                .map(value -> Optional.ofNullable(TraceContextManager.getLocalContext())).block();
        TxTrace.endTx(ctx, null);
        assertSame(ctx, seen.orElse(null));

        // This runs after the transaction has ended, so no context is local and the chain is not
        // wrapped. An empty result on the same single thread shows the earlier attachment was
        // undone.
        Optional<TraceContext> after = Mono.fromCallable(() -> Optional.ofNullable(TraceContextManager.getLocalContext()))
                .subscribeOn(Schedulers.single()).block();
        assertTrue(after.isEmpty(), "the delivering thread keeps its own context");
    }
}
