/*
 * Checks the traced KafkaProducer.send, run on another thread through Example.send. A record built
 * inside a transaction makes the send its own transaction, named after the topic and linked to the
 * caller by the ids the record captured. The send is written as one httpc step whose stepId
 * matches the caller header placed on the record. A record built outside a transaction starts
 * nothing, and a failing send still ends its transaction with the step.
 */
package org.apache.kafka.clients.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.common.KafkaException;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.example.Example;

class KafkaProducerTest {

    @Test
    void sendOnAnotherThreadIsATransactionLinkedToTheRecordsCaller() throws Exception {
        Example.KafkaSend sent = Example.kafka("payments", "paid");
        TraceContext tx = sent.recorded().get(0);
        TraceContext caller = sent.recorded().get(1);

        // The record was built inside the caller transaction, so it must carry a step id other
        // than 0.
        assertNotEquals(0, sent.record().stepId);
        // The send transaction takes the caller's mtid and points back to the caller's txid and to
        // the record's own step id.
        assertEquals(List.of("[reactor-kafka-scheduler] payments", caller.txid, caller.mtid, sent.record().stepId),
                List.of(tx.name, tx.mcaller_txid, tx.mtid, tx.mcaller_stepId));

        String header = new String(sent.record().headers().lastHeader(ConfMTrace._trace_mtrace_caller_key).value(),
                StandardCharsets.UTF_8);
        // The caller header ends with the step id after its last comma; the httpc step must name
        // the same id, so that header and step agree.
        String stepId = header.substring(header.lastIndexOf(',') + 1);
        assertEquals(1, tx.steps.size());
        assertTrue(tx.steps.get(0).startsWith("httpc driver=" + ConfTrace.trace_kafka_name_producer
                + " host= port=0 url=payments stepId=" + stepId + " "));
        assertEquals("payments", sent.metadata().topic());
    }

    @Test
    void recordMadeOutsideATransactionStartsNone() throws Exception {
        ProducerRecord<String, String> record = new ProducerRecord<>("audit", null, null, null, "x", null);
        Future<RecordMetadata> original = new CompletableFuture<>();
        // The count of ended transactions is compared afterwards, which shows that the send
        // started and ended none.
        int ended = TxTrace.ended.size();

        assertSame(original, Example.send(record, () -> original));
        assertEquals(ended, TxTrace.ended.size());
    }

    @Test
    void callStepIsEndedWhenSendThrows() throws Exception {
        TraceContext caller = TxTrace.startTx("caller");
        ProducerRecord<String, String> record = new ProducerRecord<>("audit", null, null, null, "x", null);
        // The caller is ended before the send, so only the ids held in the record can tie the send
        // to it.
        TxTrace.endTx(caller, null);

        // The failure arrives wrapped in ExecutionException, because Example.send joins the async
        // call with get().
        ExecutionException error = assertThrows(ExecutionException.class, () -> Example.send(record, () -> {
            throw new KafkaException("broker down");
        }));
        assertEquals("broker down", error.getCause().getMessage());
        TraceContext tx = TxTrace.ended.get(TxTrace.ended.size() - 1);
        assertEquals("[reactor-kafka-scheduler] audit", tx.name);
        assertEquals(1, tx.steps.size());
        assertTrue(tx.steps.get(0).startsWith("httpc driver=" + ConfTrace.trace_kafka_name_producer));
    }
}
