/*
 * Contract for a message queue: direct sends, a connection probe, batched background sends and
 * client shutdown.
 */
package com.wellato.mobilefabric.cloudqueue;

public interface CloudQueue {

    public String sendMessage(String message);

    public boolean validateQueueConnection(String message);

    public void prepareQueueForAsyncSendMessage(String message, String requestid);

    public void startAsyncThread();

    public void stopAsyncThread();

    public void shutdownClient();

}
