/*
 * Receives the outcome of one asynchronous batch send. An IllegalStateException triggers one
 * resend of the same entries through AWSCloudQueue with retrying turned off, so a failing resend
 * is only logged. Any other error is logged. On success, each entry that SQS reports as failed is
 * logged by code and id and is not sent again.
 */
package com.wellato.mobilefabric.cloudqueue.impl;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SendMessageAsyncHandler
        implements AsyncHandler<SendMessageBatchRequest, SendMessageBatchResult> {

    private static final Logger LOGGER = LogManager.getLogger(SendMessageAsyncHandler.class);

    private final AWSCloudQueue cloudQueue;

    private final List<SendMessageBatchRequestEntry> batchedMetrics;

    /**
     * Mutable through the setter, so a change before the callback fires alters whether a resend
     * happens.
     */
    private boolean retryOnFailure = true;

    public boolean isRetryOnFailure() {

        return retryOnFailure;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {

        this.retryOnFailure = retryOnFailure;
    }

    public SendMessageAsyncHandler(AWSCloudQueue cloudQueue, List<SendMessageBatchRequestEntry> batchedMetrics,
            boolean retryOnFailure) {
        this.cloudQueue = cloudQueue;
        this.batchedMetrics = batchedMetrics;
        this.retryOnFailure = retryOnFailure;
    }

    @Override
    public void onError(Exception ex) {
        
        // Only IllegalStateException is retried, and only when retryOnFailure is true; every other
        // exception type goes to the else branch.
        if (ex instanceof IllegalStateException && retryOnFailure) {
            LOGGER.warn("retrying with client connection");
            try {
                // Passing false makes the resend's own handler log instead of resending, which
                // stops the chain after one retry.
                this.cloudQueue.sendMetricsToSQSInternal(batchedMetrics, false);
            } catch (Exception e) {
                LOGGER.error("SQS request failed with {}", e.getMessage());
            }
        } else {
            LOGGER.error("error occured while posting message into SQS due to {}", ex.getMessage(), ex);
        }
    }

    @Override
    public void onSuccess(SendMessageBatchRequest sendMessageBatchRequest,
            SendMessageBatchResult sendMessageBatchResponse) {
        // A result can succeed overall while some entries failed; those appear here and are
        // reported individually.
        List<BatchResultErrorEntry> batchResultErrorEntries = sendMessageBatchResponse.getFailed();

        for (BatchResultErrorEntry batchResultErrorEntry : batchResultErrorEntries) {

            LOGGER.error("error code {} id {} message {}  senderfault {} for SQS failure",
                    batchResultErrorEntry.getCode(), batchResultErrorEntry.getId(), batchResultErrorEntry.getMessage(),
                    batchResultErrorEntry.getSenderFault());
        }
    }
}
