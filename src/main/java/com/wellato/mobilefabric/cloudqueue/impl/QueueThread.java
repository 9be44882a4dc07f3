/*
 * Background sender that blocks on the full-batch queue, returns one new list to the pool for each
 * batch taken, then submits the batch through AWSCloudQueue. It runs until interrupted. If it dies
 * from an uncaught exception, a replacement built with the same queue and AWSCloudQueue is
 * started, and it carries the same handler.
 */
package com.wellato.mobilefabric.cloudqueue.impl;

import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueueThread extends Thread {

    private static final Logger LOGGER = LogManager.getLogger(QueueThread.class);

    private final BlockingQueue<List<SendMessageBatchRequestEntry>> fullContainersQueue;

    private final AWSCloudQueue cloudQueue;

    public QueueThread(AWSCloudQueue cloudQueue,
            BlockingQueue<List<SendMessageBatchRequestEntry>> fullContainersQueue) {
        this.fullContainersQueue = fullContainersQueue;
        this.cloudQueue = cloudQueue;
        // A MobileFabricRuntimeException from sendMetricsToSQSInternal ends run and reaches this
        // handler.
        this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOGGER.error("Exception in QueueThread", e);
                QueueThread metricsThread = (QueueThread) t;
                QueueThread newMetricsThread = new QueueThread(metricsThread.cloudQueue,
                        metricsThread.fullContainersQueue);
                newMetricsThread.start();
            }
        });
    }

    @Override
    public void run() {
        while (!this.isInterrupted()) {
            try {
                sendMetricsWithRetry();
            } catch (InterruptedException e) {
                LOGGER.error("Metrics Thread closed");
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    protected void sendMetricsWithRetry() throws InterruptedException {

        List<SendMessageBatchRequestEntry> sqsMessageList = fullContainersQueue.take();
        // The pool gets its list back before the send, so a failing send still frees a slot for
        // producers.
        cloudQueue.addContainerToEmptyContainersQueue();
        cloudQueue.sendMetricsToSQSInternal(sqsMessageList, true);
    }
}
