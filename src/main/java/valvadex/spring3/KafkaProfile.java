package valvadex.spring3;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class KafkaProfile {

    /**
     * Adds the propagation headers of the local trace context to a record's headers, as
     * NettyRoutingFilter.$transfer does for HTTP, and returns the caller step id placed in them, or 0
     * when there is no context, no mtid, or writing failed.
     */
    public static long sendKafkaHeader(Headers headers) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return 0;
        }
        try {
            // The POID header is added whenever there is a context, whatever the flags below say.
            headers.add(ConfMTrace._trace_mtrace_poid_key, bytes(TraceContext.transferPOID()));
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, bytes(ctx.transferSPEC_URL1()));
            }

            // A step id is drawn only when the caller header is written, so a return of 0 always
            // means no caller header.
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                long stepId = TraceContext.getNextCallerStepId();
                headers.add(ConfMTrace._trace_mtrace_caller_key, bytes(ctx.transferMTID_CALLERTX(stepId)));
                return stepId;
            }
        } catch (Throwable e) {
            // Headers added before the failure are left in place.
            Logger.println("KAFKA", 10, "sendKafkaHeader: " + e);
        }
        return 0;
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
