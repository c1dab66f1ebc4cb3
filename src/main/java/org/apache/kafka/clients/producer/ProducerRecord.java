/*
 * Records, at construction, the trace ids of the thread's local transaction, so that a later send,
 * possibly on another thread, can link back to the transaction that built the record. The topic
 * and a header set built from the given headers are kept as the record's data.
 */
package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class ProducerRecord<K, V> {

    private final String topic;
    private final Headers headers;

    // The transaction that created the record, read by KafkaProducer.send; all 0 outside a transaction.
    public long txid;
    public long mtid;
    public long stepId;

    public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
        this.topic = topic;
        this.headers = new RecordHeaders(headers);

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            this.txid = ctx.txid;
            this.mtid = ctx.mtid;
            // Each record built inside a transaction takes its own caller step id here, at
            // construction rather than at send, so two records from one transaction never share a
            // step id.
            this.stepId = TraceContext.getNextCallerStepId();
        }
    }

    public String topic() {
        return topic;
    }

    public Headers headers() {
        return headers;
    }
}
