/*
 * Stand-in starter, not part of the library: runs local replacements for the AWS services that the
 * library calls, on 127.0.0.1 at the ports that com/amazonaws/partitions/override/endpoints.json
 * names. S3 is s3proxy over the folder s3/ of a data folder, SQS is ElasticMQ, and Elastic
 * Beanstalk, EC2 and the instance metadata service are BeanstalkEc2StandIn, reading
 * local-aws.properties beside s3/.
 */
package com.wellato.mobilefabric.stubs;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

public final class LocalAws {

    private static final Logger LOGGER = LogManager.getLogger(LocalAws.class);

    public static final int S3_PORT = 9443;
    public static final int BEANSTALK_EC2_PORT = 9444;
    public static final int METADATA_PORT = 9445;
    public static final int SQS_PORT = 9324;
    public static final String SQS_URL = "http://127.0.0.1:" + SQS_PORT;
    public static final String PROPERTIES_FILE = "local-aws.properties";

    private static Path startedOn;

    /**
     * Copies the sample data (first argument, stubs/data by default) to target/local-aws-data and
     * serves that copy until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        File source = new File(args.length > 0 ? args[0] : "stubs/data");
        File data = new File("target", "local-aws-data");
        FileUtils.deleteDirectory(data);
        FileUtils.copyDirectory(source, data);
        startOnce(data.toPath());
        System.out.println("Local AWS stand-ins are serving " + data.getAbsolutePath() + "; Ctrl+C stops them");
    }

    /**
     * Starts the stand-ins on the given data folder the first time it is called in this JVM; later
     * calls keep them and return the first folder.
     */
    public static synchronized Path startOnce(Path dataDir) throws Exception {
        if (startedOn != null) {
            return startedOn;
        }
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(PROPERTIES_FILE))) {
            data.load(reader);
        }
        Path s3Dir = dataDir.resolve("s3");
        Files.createDirectories(s3Dir);
        SSLContext ssl = selfSignedContext();

        Properties overrides = new Properties();
        overrides.setProperty("jclouds.filesystem.basedir", s3Dir.toString());
        BlobStoreContext blobs = ContextBuilder.newBuilder("filesystem").overrides(overrides)
                .buildView(BlobStoreContext.class);
        // S3Proxy runs with AuthenticationType.NONE, so it serves requests without checking their
        // signatures or keys, unlike S3, which rejects requests that are unsigned or wrongly
        // signed.
        S3Proxy s3 = S3Proxy.builder().blobStore(blobs.getBlobStore())
                .secureEndpoint(URI.create("https://127.0.0.1:" + S3_PORT)).sslContext(ssl)
                .awsAuthentication(AuthenticationType.NONE, null, null).build();
        s3.start();

        SQSRestServerBuilder.withInterface("127.0.0.1").withPort(SQS_PORT)
                .withServerAddress(new NodeAddress("http", "127.0.0.1", SQS_PORT, "")).start().waitUntilStarted();
        AmazonSQS sqs = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(SQS_URL, "local")).build();
        for (String queue : StringUtils.split(data.getProperty("queues", ""), ',')) {
            LOGGER.info("Queue {}", sqs.createQueue(queue.trim()).getQueueUrl());
        }
        sqs.shutdown();

        new BeanstalkEc2StandIn(data, s3Dir).start(ssl, BEANSTALK_EC2_PORT, METADATA_PORT);
        startedOn = dataDir;
        return dataDir;
    }

    /**
     * Makes a throw-away self-signed key for 127.0.0.1 with the JDK's keytool.
     */
    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("local-aws-tls");
        Path store = dir.resolve("local.p12");
        String password = "local-stand-in";
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                store.toString(), "-storepass", password, "-keypass", password).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the local TLS key");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        FileUtils.deleteDirectory(dir.toFile());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private LocalAws() {
    }
}
