/*
 * Shared test setup for the local AWS endpoints. The first start() writes local-aws.properties
 * into a fresh temporary folder and starts the services on it; that file describes one account,
 * five queue names, environment e-test with two instances and a load balancer, and each instance's
 * public IP. Every later call returns the remembered folder. putObject writes files under that
 * folder's s3 tree, which the S3 service serves as objects. queueUrl builds a URL on the local SQS
 * endpoint, and receive polls a queue for message bodies.
 */
package com.wellato.mobilefabric;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.stubs.LocalAws;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Starts the local stand-ins once per test JVM on a temporary data folder that the tests fill.
 */
public final class LocalAwsFixture {

    public static final String REGION = "local";
    public static final String ACCOUNT = "123456789012";
    public static final String BUCKET = "elasticbeanstalk-local-" + ACCOUNT;
    public static final String ENV = "e-test";
    public static final String PUBLISH_PREFIX = "resources/environments/logs/publish/" + ENV + "/";

    /**
     * Null until the first start(). Because start() is synchronized, test classes that call it
     * together still share a single setup.
     */
    private static Path dataDir;

    public static synchronized Path start() throws Exception {
        if (dataDir == null) {
            Path dir = Files.createTempDirectory("local-aws-test");
            // Removes the folder, including every S3 file the tests wrote, when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir.toFile())));
            Files.writeString(dir.resolve(LocalAws.PROPERTIES_FILE), String.join("\n", "account.id=" + ACCOUNT,
                    "this.instance.id=i-test1", "queues=direct,validate,delayed,batch,retry",
                    "env.e-test.instances=i-test1,i-test2", "env.e-test.loadBalancers=awseb-e-test",
                    "instance.i-test1.publicIp=198.51.100.1", "instance.i-test2.publicIp=198.51.100.2"));
            // Stores the path that startOnce returns, and later putObject calls write under that
            // path.
            dataDir = LocalAws.startOnce(dir);
        }
        return dataDir;
    }

    /** Writes an S3 object as a file of the S3 stand-in's folder, last modified at the given time. */
    public static void putObject(String bucket, String key, String content, long modifiedMillis) throws Exception {
        // Calls start() first, so writing works even before any @BeforeAll has run. Key slashes
        // become folders: BUCKET with PUBLISH_PREFIX + i-test1/app-1.log lands at
        // s3/elasticbeanstalk-local-123456789012/resources/environments/logs/publish/e-test/i-test1/app-1.log.
        Path file = start().resolve("s3").resolve(bucket).resolve(key);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // Set after the write, because writing the file would reset the time. The tests rely on
        // this time to order logs.
        Files.setLastModifiedTime(file, FileTime.fromMillis(modifiedMillis));
    }

    public static String queueUrl(String name) {
        return LocalAws.SQS_URL + "/000000000000/" + name;
    }

    /** Receives message bodies until the expected count has arrived or ten seconds have passed. */
    public static List<String> receive(String queueUrl, int expected) {
        List<String> bodies = new ArrayList<>();
        AmazonSQSAsync sqs = AWSUtils.getSQSClient();
        // Each receive waits up to one second and returns at most ten messages, so the loop gets
        // about ten attempts. Fewer bodies than expected are returned as they are, with no error.
        long deadline = System.currentTimeMillis() + 10_000;
        while (bodies.size() < expected && System.currentTimeMillis() < deadline) {
            for (Message message : sqs.receiveMessage(new ReceiveMessageRequest(queueUrl)
                    .withMaxNumberOfMessages(10).withWaitTimeSeconds(1)).getMessages()) {
                bodies.add(message.getBody());
            }
        }
        sqs.shutdown();
        return bodies;
    }

    private LocalAwsFixture() {
    }
}
