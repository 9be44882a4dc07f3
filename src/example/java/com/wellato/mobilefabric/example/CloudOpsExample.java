/*
 * Runs the library end to end against local AWS endpoints and prints each result. It lists an
 * environment's instances and whether the environment has a load balancer, then requests a tail
 * snapshot. It prints the tail logs and published logs of the first instance and downloads that
 * instance's published logs into a folder. Finally it sends one SQS message directly and twelve
 * through the background sender, then reads the queue's approximate message count. The instance ID
 * taken from the first listed instance feeds every later log call.
 */
package com.wellato.mobilefabric.example;

import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.cloudlogs.CloudInstance;
import com.wellato.mobilefabric.cloudlogs.CloudLogsUtil;
import com.wellato.mobilefabric.cloudlogs.LogFilesBean;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Calls the library as an operations tool would, against the stand-ins serving stubs/data (see
 * README): instances, a tail snapshot, published logs, a download, and SQS sends.
 */
public final class CloudOpsExample {

    private static final String REGION = "local";
    private static final String ENVIRONMENT_ID = "e-sample01";
    /**
     * Written with dashes on purpose: CloudLogsUtil.getS3BucketName strips them, so 1234-5678-9012
     * becomes 123456789012 in the bucket name.
     */
    private static final String ACCOUNT_ID = "1234-5678-9012";
    private static final String QUEUE_URL = "http://127.0.0.1:9324/000000000000/mobilefabric-events";

    public static void main(String[] args) throws Exception {
        System.out.println("Instances of " + ENVIRONMENT_ID + ", load balancer: "
                + AWSUtils.isLoadBalancerExists(ENVIRONMENT_ID));
        List<CloudInstance> instances = CloudLogsUtil.getCloudInstances(ENVIRONMENT_ID);
        for (CloudInstance instance : instances) {
            System.out.println("  " + instance.getInstanceID() + " " + instance.getPublicIPAddress());
        }
        // An environment with no instances makes get(0) throw IndexOutOfBoundsException. A blank
        // ID, for which the tests show getCloudInstances returning null, already fails in the loop
        // above.
        String instanceId = instances.get(0).getInstanceID();

        // Requested before the tail folder is listed, so the listing below can include this
        // snapshot.
        CloudLogsUtil.snapshotLogs(ENVIRONMENT_ID);
        print("Tail logs of " + instanceId, CloudLogsUtil.SNAPSHOT_LOGS_FOLDER, instanceId);
        print("Published logs of " + instanceId + ", newest first", CloudLogsUtil.ARCHIVED_LOGS_FOLDER, instanceId);

        String folder = CloudLogsUtil.downloadAll(REGION, ENVIRONMENT_ID, ACCOUNT_ID, instanceId,
                CloudLogsUtil.ARCHIVED_LOGS_FOLDER);
        System.out.println("Downloaded to " + folder + ": " + Arrays.toString(new File(folder).list()));

        AWSCloudQueue queue = new AWSCloudQueue(QUEUE_URL);
        System.out.println("Direct send, message ID " + queue.sendMessage("{\"event\":\"logs-downloaded\"}"));
        queue.startAsyncThread();
        for (int i = 1; i <= 12; i++) {
            queue.prepareQueueForAsyncSendMessage("{\"metric\":" + i + "}", "request-" + i);
        }
        // gives the background thread time to send the full batch; stop flushes the rest
        Thread.sleep(1000);
        queue.stopAsyncThread();
        // With a fresh queue this prints 13, one direct message plus the twelve batched ones.
        // Messages left by earlier runs add to the count.
        System.out.println("Messages on the queue after a batch of 12: " + AWSUtils.getSQSClient()
                .getQueueAttributes(new GetQueueAttributesRequest(QUEUE_URL).withAttributeNames("All"))
                .getAttributes().get("ApproximateNumberOfMessages"));
        // Ends the JVM even if non-daemon threads started by the SDK or the sender are still
        // alive.
        System.exit(0);
    }

    /**
     * The logType argument is the folder name, such as SNAPSHOT_LOGS_FOLDER or
     * ARCHIVED_LOGS_FOLDER. Files are printed in the order getCloudLogs returns them, which the
     * tests show is newest first.
     */
    private static void print(String title, String logType, String instanceId) {
        System.out.println(title + ":");
        for (LogFilesBean log : CloudLogsUtil.getCloudLogs(REGION, ENVIRONMENT_ID, ACCOUNT_ID, instanceId, logType)) {
            System.out.println("  " + log.getFileName() + "  " + log.getLastModified());
        }
    }

    private CloudOpsExample() {
    }
}
