/*
 * Traces a gateway's routed request as an outbound HTTP call. filter looks up the trace context by
 * the txid found in the "wtp-tx-exchange" exchange attribute, or else in the request header of the
 * same name. If found, it attaches the context, hooks reactive operators and starts a call for the
 * routed URL. After the original filter runs, the error signal and the client response status are
 * collected into a TrxStat and used to end the call. $transfer writes propagation headers and
 * returns the caller step id it allocated.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.Map;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        // Created outside the try so both callbacks see it even when setup fails and no call
        // handle is set.
        TrxStat trStat = new TrxStat();

        try {
            // (1) 선처리 Starting ------------------------
            String txidStr;
            TraceContext ctx = null;

            // The attribute wins; the header is consulted only when the attribute is null or
            // empty.
            txidStr = exchange.getAttribute("wtp-tx-exchange");
            if (txidStr != null && txidStr.length() > 0) {
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            } else {
                txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");
                if (txidStr != null && txidStr.length() > 0) {
                    long txid = CastUtil.clong(txidStr);
                    ctx = TraceContextManager.getContext(txid);
                }

            }

            if (ctx != null) {

                // The context is made current on this thread before the reactive hook and the call
                // start use it.
                TraceContextManager.attach(ctx);

                HookReactive.hookOperator();

                URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);

                if (requestUrl != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "SpringGateway";
                    spec.host = requestUrl.getHost();
                    spec.port = requestUrl.getPort();
                    spec.url = requestUrl.getPath();
                    spec.stepId = ctx.httpc_stepId;

                    trStat.hctx = TxHttpC.startHttpCall(spec);
                    // The stored step id is consumed by this call and reset to 0, so a later call
                    // does not reuse it.
                    ctx.httpc_stepId = 0;
                } else {
                    Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
                }

            }

        } catch (Throwable e) {
            // Setup failures are only logged; the original filter still runs below.
            Logger.println("SpringGW", 10, "filter start: " + e);
        }

        Mono<Void> out = OriginMethod.call();
        // The error is stored before doFinally runs, so endHttpCall can report it.
        return out.doOnError(thr -> {
            trStat.thr = thr;
        }).doFinally(signal -> {

            try {
                TraceContext ctx = null;

                String txidStr = exchange.getAttribute("wtp-tx-exchange");
                if (txidStr != null && txidStr.length() > 0) {
                    long txid = CastUtil.clong(txidStr);
                    ctx = TraceContextManager.getContext(txid);
                } else {
                    txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");
                    if (txidStr != null && txidStr.length() > 0) {
                        long txid = CastUtil.clong(txidStr);
                        ctx = TraceContextManager.getContext(txid);
                    }

                }

                // The client response stored under CLIENT_RESPONSE_ATTR, if any, supplies the
                // status code and reason.
                Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
                status(clientRes, trStat);
                TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);

            } catch (Throwable t) {
                Logger.println("SpringGW", 10, "filter end: " + t);
            }

        });

    }

    /**
     * Acts only on an HttpClientResponse; any other object, or null, leaves code and reason
     * unchanged. A 404 records its reason phrase, while 201 records just the code.
     */
    private void status(Object res, TrxStat trStat) {
        try {
            if (res instanceof HttpClientResponse response) {

                HttpResponseStatus status = response.status();
                trStat.code = status.code();

                if (trStat.code != 200) {
                    trStat.reason = status.reasonPhrase();
                }
            }
        } catch (Throwable t) {
            Logger.println("SpringGW", 120, "filter status: " + t);
        }
    }

    /**
     * The POID header is always written, and the spec URL only when stat tracing is on. A new
     * caller step id is allocated and sent only when mtid tracing is on and ctx.mtid is nonzero;
     * otherwise 0 is returned. Exceptions are logged and return whatever stepId holds at that
     * point.
     */
    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId = 0;
        try {

            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                // 적어둔 값을 가져온다.
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {

                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));

            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "transfer: " + e);
        }
        return stepId;

    }
}
