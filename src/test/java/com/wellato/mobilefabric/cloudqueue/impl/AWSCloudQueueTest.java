/*
 * Tests AWSCloudQueue against local SQS queues, one per test, so messages left by one test cannot
 * reach another. It covers direct sends, the connection probe, a probe held back by a queue delay,
 * batched background sends with a final flush, and resending a batch after an
 * IllegalStateException. Each test reads back what arrived through LocalAwsFixture.receive.
 */
package com.wellato.mobilefabric.cloudqueue.impl;

import static com.wellato.mobilefabric.LocalAwsFixture.queueUrl;
import static com.wellato.mobilefabric.LocalAwsFixture.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.wellato.mobilefabric.LocalAwsFixture;
import com.wellato.mobilefabric.amazonaws.AWSUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AWSCloudQueueTest {

    @BeforeAll
    static void startStandIns() throws Exception {
        LocalAwsFixture.start();
    }

    @Test
    void sendMessagePutsTheMessageOnTheQueue() {
        AWSCloudQueue queue = new AWSCloudQueue(queueUrl("direct"));
        assertNotNull(queue.sendMessage("hello"));
        // A blank body is not sent and gives null instead of an ID, so receive then finds only
        // hello.
        assertNull(queue.sendMessage(" "));
        queue.shutdownClient();
        assertEquals(List.of("hello"), receive(queueUrl("direct"), 1));
    }

    @Test
    void validateQueueConnectionDeletesOnlyItsProbe() {
        AWSCloudQueue queue = new AWSCloudQueue(queueUrl("validate"));
        assertNotNull(queue.sendMessage("pending"));
        // One message is sent before the probe; after validation exactly that message must remain.
        assertTrue(queue.validateQueueConnection("probe"));
        queue.shutdownClient();
        assertEquals(List.of("pending"), receive(queueUrl("validate"), 1));
    }

    @Test
    void validateQueueConnectionWaitsForADelayedProbe() {
        AmazonSQSAsync sqs = AWSUtils.getSQSClient();
        // A one-second DelaySeconds hides the probe at first, so validation must still succeed
        // while the message is delayed.
        sqs.setQueueAttributes(queueUrl("delayed"), Map.of("DelaySeconds", "1"));
        sqs.shutdown();
        AWSCloudQueue queue = new AWSCloudQueue(queueUrl("delayed"));
        assertTrue(queue.validateQueueConnection("probe"));
        queue.shutdownClient();
    }

    @Test
    void asyncSendDeliversFullBatchesAndFlushesTheRestAtStop() {
        AWSCloudQueue queue = new AWSCloudQueue(queueUrl("batch"));
        queue.startAsyncThread();
        for (int i = 0; i < 23; i++) {
            queue.prepareQueueForAsyncSendMessage("metric-" + i, "request-" + i);
        }
        // Of 23 messages, 20 arrive while the thread runs. The other 3 come only after
        // stopAsyncThread, and a set is used because arrival order is not fixed.
        Set<String> received = new HashSet<>(receive(queueUrl("batch"), 20));
        assertEquals(20, received.size());
        queue.stopAsyncThread();
        received.addAll(receive(queueUrl("batch"), 3));
        assertEquals(23, received.size());
    }

    @Test
    void illegalStateErrorSendsTheBatchOnceMore() {
        AWSCloudQueue queue = new AWSCloudQueue(queueUrl("retry"));
        List<SendMessageBatchRequestEntry> batch = List.of(new SendMessageBatchRequestEntry("1", "retried-1"),
                new SendMessageBatchRequestEntry("2", "retried-2"));
        // Calling onError with an IllegalStateException must send both entries again, so both
        // bodies then appear on the queue.
        new SendMessageAsyncHandler(queue, batch, true).onError(new IllegalStateException("client closed"));
        assertEquals(Set.of("retried-1", "retried-2"), new HashSet<>(receive(queueUrl("retry"), 2)));
        queue.shutdownClient();
    }
}
