package com.wellato.mobilefabric.cloudqueue.impl;

/*
 * Constants used by the queue implementation
 */
public final class QueueConstants {

    /*
     * Number of containers the queue holds
     */
    public static final int QUEUE_SIZE = 1000;

    /*
     * Aws service interface supports a maximum of 10 messages.
     */
    public static final int BATCH_SIZE = 10;

    /*
     * Prevents instantiation
     */
    private QueueConstants() {

    }

}
