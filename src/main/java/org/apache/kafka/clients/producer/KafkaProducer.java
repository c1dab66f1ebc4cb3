/*
 * Traces each Kafka send as an outbound call, with the topic as its URL. When the record carries a
 * caller transaction id, send first starts a new transaction named after the topic and links it to
 * the caller's mtid, txid and step id. The finally block ends the call and that transaction after
 * the original send returns or throws. If a transaction was started, the returned future is
 * wrapped in MyFuture, which also calls endTx when cancel or get is used.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring3.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {

        TraceContext sCtx = null;
        // A txid of 0 means the record has no caller, so no transaction is started and sCtx stays
        // null.
        if (record.txid != 0) {
            sCtx = TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
            if (sCtx != null) {
                sCtx.mtid = record.mtid;
                sCtx.mcaller_txid = record.txid;
                sCtx.mcaller_stepId = record.stepId;
            }
        }

        Headers header = record.headers();
        String topic = record.topic();
        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = ConfTrace.trace_kafka_name_producer;
        // No host or port is recorded; the topic alone identifies the call.
        spec.host = "";
        spec.port = 0;
        spec.url = topic;
        // The step id comes from KafkaProfile.sendKafkaHeader applied to this record's headers.
        spec.stepId = KafkaProfile.sendKafkaHeader(header);

        HttpcContext ctx = TxHttpC.startHttpCall(spec);

        Future<RecordMetadata> out = null;
        try {
            out = OriginMethod.call();

            if (sCtx != null) {
                // Only wrapped when a transaction was started, so that get or cancel can end it.
                out = new MyFuture(out, sCtx);
            }

            return out;
        } finally {
            // Runs whether the original send returned or threw; the call is always ended with code
            // 0 and no error.
            TxHttpC.endHttpCall(ctx, 0, null, null);
            TxTrace.endTx(sCtx, null);
        }
    }

    /**
     * Delegates every method to the wrapped future; cancel and both get methods end the
     * transaction in finally, even when the delegate throws.
     */
    static public class MyFuture implements Future<RecordMetadata> {

        Future<RecordMetadata> out;
        TraceContext sCtx;

        public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
            this.out = out;
            this.sCtx = sCtx;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            try {
                return out.cancel(mayInterruptIfRunning);
            } finally {
                TxTrace.endTx(sCtx, null);
                // The reference is cleared after the first ending call, so later calls to cancel
                // or get pass null to endTx.
                sCtx = null;
            }
        }

        @Override
        public boolean isCancelled() {
            return out.isCancelled();
        }

        @Override
        public boolean isDone() {
            return out.isDone();
        }

        @Override
        public RecordMetadata get() throws InterruptedException, ExecutionException {
            try {
                return out.get();
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }

        @Override
        public RecordMetadata get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            try {
                return out.get(timeout, unit);
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }
    }

}
