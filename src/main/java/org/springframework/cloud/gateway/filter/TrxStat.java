package org.springframework.cloud.gateway.filter;

import valvadex.agent.trace.HttpcContext;

/**
 * What NettyRoutingFilter.filter shares between the start of a routed call and its completion.
 */
class TrxStat {

    HttpcContext hctx;
    int code;
    String reason;
    /**
     * This stays null when the route completes normally; the step then shows error=null.
     */
    Throwable thr;
}
