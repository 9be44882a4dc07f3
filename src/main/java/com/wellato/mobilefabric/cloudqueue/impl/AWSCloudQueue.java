/*
 * Sends text messages to one SQS queue URL, either one at a time through sendMessage or in batches
 * in the background. prepareQueueForAsyncSendMessage fills a current list of up to BATCH_SIZE
 * entries taken from a pool of empty lists, under lock. A full list moves to a bounded blocking
 * queue that QueueThread drains, submitting each batch through the buffered client with
 * SendMessageAsyncHandler reporting the outcome. startAsyncThread must run before queued batches
 * leave; stopAsyncThread flushes full and partial batches, interrupts the thread and shuts both
 * clients. The plain client serves only the probe's receive and delete.
 */
package com.wellato.mobilefabric.cloudqueue.impl;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteMessageResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.cloudqueue.CloudQueue;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSCloudQueue implements CloudQueue {

    private static final Logger LOGGER = LogManager.getLogger(AWSCloudQueue.class);

    /**
     * Longest time a flush in stopAsyncThread waits on one batch's future; a timeout is logged,
     * not rethrown.
     */
    private static final int TIMEOUT_IN_MILLISECONDS = 500;

    private static final int PROBE_WAIT_IN_SECONDS = 5;

    /**
     * Guards currentContainer for producers, the partial-batch flush and destroyThreadAndClient.
     */
    private final Object lock = new Object();

    private final String queueUrl;

    /**
     * Pool of lists for producers; when it is empty and no current list is held, new entries are
     * dropped.
     */
    private final ConcurrentLinkedQueue<List<SendMessageBatchRequestEntry>> emptyContainersQueue;

    private final BlockingQueue<List<SendMessageBatchRequestEntry>> fullContainersQueue;

    private final AmazonSQSAsync bufferedSQSAsyncClient;
    private final AmazonSQSAsync sqsAsyncClient;

    private final Thread queueThread;
    /**
     * Batch being filled; null when no list is held, and read or changed only under lock.
     */
    private List<SendMessageBatchRequestEntry> currentContainer;

    public AWSCloudQueue(String queueUrl) {
        this.queueUrl = queueUrl;

        this.emptyContainersQueue = new ConcurrentLinkedQueue<>();
        // The pool starts with QUEUE_SIZE lists of capacity BATCH_SIZE, so at most 1000 batches of
        // 10 can wait before entries are dropped.
        for (int i = 0; i < QueueConstants.QUEUE_SIZE; i++) {
            this.emptyContainersQueue.add(new ArrayList<>(QueueConstants.BATCH_SIZE));
        }
        // Lists in the pool, this queue and currentContainer never number more than QUEUE_SIZE,
        // because QueueThread adds one new list for each one it takes. So the add in
        // prepareQueueForAsyncSendMessage never meets a full queue.
        this.fullContainersQueue = new ArrayBlockingQueue<>(QueueConstants.QUEUE_SIZE);

        sqsAsyncClient = AWSUtils.getSQSClient();
        bufferedSQSAsyncClient = AWSUtils.getAmazonSQSBufferedAsyncClient();
        // The thread is only created here; nothing leaves fullContainersQueue until
        // startAsyncThread starts it.
        queueThread = new QueueThread(this, fullContainersQueue);
    }

    @Override
    public String sendMessage(String message) {
        if (StringUtils.isBlank(message) || StringUtils.isBlank(queueUrl)) {
            LOGGER.error("Error while pushing message into queue as Queue Url or message is null.");
            // Returns null for a blank message or URL, a null result or any exception, so a caller
            // cannot tell these cases apart.
            return null;
        }
        try {
            LOGGER.debug("Pushing message to queue: " + message);
            SendMessageRequest request = getMessageSendRequest();
            request.setMessageBody(message);
            request.setQueueUrl(queueUrl);
            SendMessageResult sendResult = getBufferedSQSAsyncClient().sendMessage(request);
            if (sendResult == null) {
                return null;
            }
            String messageId = sendResult.getMessageId();
            // A generated id keeps the return non-null, but no received message can carry it, so
            // validateQueueConnection then gives false.
            if (StringUtils.isBlank(messageId)) {
                LOGGER.debug("Message Id is null, so generating random message id.");
                messageId = UUID.randomUUID().toString();
            }
            LOGGER.debug("Successfully placed your message and id = {}", sendResult.getMessageId());
            return messageId;
        } catch (Exception e) {
            LOGGER.error("Error while pushing message into queue with name {}", queueUrl, e);
        }
        return null;
    }

    @Override
    public boolean validateQueueConnection(String message) {
        boolean validUrl = false;
        // Sends a probe message, long-polls for it and deletes it alone; other messages received
        // stay visible to the queue's consumers, and a probe not received yet gives false.
        String messageId = sendMessage(message);
        if (StringUtils.isBlank(messageId)) {
            validUrl = false;
        } else {
            // At most BATCH_SIZE messages come back from one receive, so with more than that
            // waiting the probe may not be among them.
            ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(this.queueUrl)
                    .withMaxNumberOfMessages(QueueConstants.BATCH_SIZE).withWaitTimeSeconds(PROBE_WAIT_IN_SECONDS)
                    .withVisibilityTimeout(0);
            if (receiveMessageRequest != null) {
                List<Message> messages = getSQSAsyncClient().receiveMessage(receiveMessageRequest).getMessages();
                LOGGER.info("Deleting a message.\n");
                for (Message received : messages) {
                    if (messageId.equals(received.getMessageId())) {
                        DeleteMessageResult result = getSQSAsyncClient()
                                .deleteMessage(new DeleteMessageRequest(queueUrl, received.getReceiptHandle()));
                        validUrl = result != null;
                    }
                }
            }

        }
        return validUrl;
    }

    @Override
    public void prepareQueueForAsyncSendMessage(String message, String requestid) {
        if (StringUtils.isBlank(message) || StringUtils.isBlank(queueUrl)) {
            LOGGER.error("Error while pushing message into queue as Queue Url or message is null.");
            return;
        }
        // The request id becomes the batch entry id, which onSuccess logs for each failed entry.
        SendMessageBatchRequestEntry metricEntry = new SendMessageBatchRequestEntry(requestid, message);
        boolean success = true;
        synchronized (lock) {
            if (this.currentContainer == null) {
                // Takes a list from the pool only when none is held; the result stays null when
                // the pool is empty.
                this.currentContainer = this.emptyContainersQueue.poll();
            }
            if (this.currentContainer == null) {
                success = false;
            } else {
                this.currentContainer.add(metricEntry);
                // The tenth add fills the list, which then moves to the full queue; the next call
                // takes a fresh list from the pool.
                if (this.currentContainer.size() == QueueConstants.BATCH_SIZE) {
                    this.fullContainersQueue.add(this.currentContainer);
                    this.currentContainer = null;
                }
            }
        }
        if (success == false) {
            LOGGER.error("Dropping metrics");
            return;
        }
    }

    @Override
    public void startAsyncThread() {
        LOGGER.debug("Trying to start the metrics thread.");
        // Thread.start throws IllegalThreadStateException if this method runs a second time.
        if (getMetricsThread() != null) {
            getMetricsThread().start();
        }
        LOGGER.debug("Metrics thread is started.");
    }

    @Override
    public void stopAsyncThread() {
        LOGGER.debug("Trying to interrupt the metrics thread.");
        // Both flushes submit their batches before the thread is interrupted and before
        // destroyThreadAndClient shuts the clients the sends need.
        pushMessageFromFullContainerQueue();
        pushMessageFromCurrentQueue();
        if (getMetricsThread() != null) {
            getMetricsThread().interrupt();
        }

        destroyThreadAndClient();
        LOGGER.debug("Metrics thread is interrupted.");
    }

    @Override
    public void shutdownClient() {
        if (getSQSAsyncClient() != null) {
            getSQSAsyncClient().shutdown();
        }
        if (getBufferedSQSAsyncClient() != null) {
            getBufferedSQSAsyncClient().shutdown();
        }
    }

    @PreDestroy
    public void destroyThreadAndClient() {
        synchronized (this.lock) {
            if (this.currentContainer != null) {
                // Drops the partial batch's unsent entries but keeps the list, so producers can go
                // on adding to it.
                this.currentContainer.clear();
            }
        }
        shutdownClient();
        if (fullContainersQueue != null) {
            // Batches still waiting here are discarded without being sent.
            fullContainersQueue.clear();
        }
    }

    /**
     * Submits one batch asynchronously and returns its future, or null when the client or the
     * batch is null. A failure to submit is logged and rethrown as MobileFabricRuntimeException.
     * retryOnFailure goes to the handler: true allows one resend, false allows none.
     */
    protected Future<SendMessageBatchResult> sendMetricsToSQSInternal(
            List<SendMessageBatchRequestEntry> batchedMetrics, boolean retryOnFailure) {
        if (getBufferedSQSAsyncClient() == null) {
            LOGGER.error("Amazon SQS Client is null.");
            return null;
        }
        // Locking on the buffered client serialises submissions from QueueThread, the stop flushes
        // and the handler's resend.
        synchronized (getBufferedSQSAsyncClient()) {
            if (batchedMetrics == null) {
                LOGGER.error("Batched Metrics is null");
                return null;
            }
            try {
                return getBufferedSQSAsyncClient().sendMessageBatchAsync(
                        new SendMessageBatchRequest(queueUrl, batchedMetrics),
                        new SendMessageAsyncHandler(this, batchedMetrics, retryOnFailure));
            } catch (Exception e) {
                LOGGER.error("Failed to send message to url {}", queueUrl, e);
                throw new MobileFabricRuntimeException("Failed to send message to url " + queueUrl, e);
            }
        }
    }

    protected SendMessageRequest getMessageSendRequest() {
        return new SendMessageRequest();
    }

    /**
     * A new list goes to the pool instead of the taken one, because the handler keeps the taken
     * list for a possible resend.
     */
    protected void addContainerToEmptyContainersQueue() {
        emptyContainersQueue.add(new ArrayList<>(QueueConstants.BATCH_SIZE));
    }

    protected Thread getMetricsThread() {
        return queueThread;
    }

    protected AmazonSQSAsync getBufferedSQSAsyncClient() {
        return this.bufferedSQSAsyncClient;
    }

    protected AmazonSQSAsync getSQSAsyncClient() {
        return this.sqsAsyncClient;
    }

    private void pushMessageFromFullContainerQueue() {
        if (fullContainersQueue != null && !fullContainersQueue.isEmpty()) {
            List<Future<SendMessageBatchResult>> resultList = new ArrayList<>();
            // Iterates without removing, so these batches stay in the queue until
            // destroyThreadAndClient clears it; QueueThread may still take and send some of them
            // meanwhile.
            fullContainersQueue.forEach(messageBatch -> {
                resultList.add(sendMetricsToSQSInternal(messageBatch, true));
            });
            resultList.forEach(future -> {
                try {
                    // A null future from sendMetricsToSQSInternal throws inside this try and is
                    // logged, like a timeout.
                    future.get(TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    LOGGER.error("Error occured while pushing messages of full container queue in stop thread", e);
                }
            });
        }
    }

    private void pushMessageFromCurrentQueue() {
        try {
            // Sends under the producers' lock and lets go of the sent list, so no producer adds to
            // it while it is sent.
            synchronized (this.lock) {
                if (this.currentContainer != null && !this.currentContainer.isEmpty()) {
                    List<SendMessageBatchRequestEntry> sent = this.currentContainer;
                    this.currentContainer = null;
                    sendMetricsToSQSInternal(sent, true).get(TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error occured while pushing messages of current container queue in stop thread", e);
        }
    }
}
