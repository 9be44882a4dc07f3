/*
 * Builds AWS SDK clients for SQS, Elastic Beanstalk, S3, EC2 and SNS, reads credentials from the
 * default provider chain, and wraps a few Elastic Beanstalk and S3 queries. The client getters
 * return a new client on every call, so callers own what they get. The Elastic Beanstalk helpers
 * all go through getCloudEnvironmentResources, which shuts its own client down and turns a blank
 * id or an SDK error into null. Callers map that null to null, or to false for the load balancer
 * check. The S3 folder helpers each send a single listObjects request and work on the common
 * prefixes it returns, so they see only that one page.
 */
package com.wellato.mobilefabric.amazonaws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClientBuilder;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesResult;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentResourceDescription;
import com.amazonaws.services.elasticbeanstalk.model.Instance;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;
import com.amazonaws.services.sqs.buffered.AmazonSQSBufferedAsyncClient;
import com.amazonaws.services.sqs.buffered.QueueBufferConfig;
import com.amazonaws.util.EC2MetadataUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only helper; the private constructor at the end blocks instances.
 */
public final class AWSUtils {

    private static final Logger LOGGER = LogManager.getLogger(AWSUtils.class);

    /**
     * Built from the SDK's default region and credential lookup on each call; nothing here caches
     * or shuts the client down.
     */
    public static AmazonSQSAsync getSQSClient() {
        return AmazonSQSAsyncClientBuilder.defaultClient();
    }

    /**
     * Wraps a separate, newly built async client in the SDK's buffered client with default
     * QueueBufferConfig, which batches outgoing requests and prefetches messages.
     */
    public static AmazonSQSAsync getAmazonSQSBufferedAsyncClient() {
        return new AmazonSQSBufferedAsyncClient(getSQSClient(), new QueueBufferConfig());
    }

    public static AWSElasticBeanstalk getAWSEBSClient() {
        return AWSElasticBeanstalkClientBuilder.defaultClient();
    }

    public static AmazonS3 getAmazonS3Client() {
        return AmazonS3ClientBuilder.defaultClient();
    }

    /**
     * Each limit is applied only when positive, so zero or a negative value keeps the SDK default.
     * Timeouts are in milliseconds, as ClientConfiguration defines them. Example: (3, 0, 5000)
     * sets three retries and a 5000 ms socket timeout but keeps the default connection timeout.
     */
    public static AmazonS3 getAmazonS3ClientWithCustomConfiguration(int maxErrorRetry, int connectionTimeout,
            int socketTimeout) {
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        if (maxErrorRetry > 0) {
            clientConfiguration.withMaxErrorRetry(maxErrorRetry);
        }
        if (connectionTimeout > 0) {
            clientConfiguration.withConnectionTimeout(connectionTimeout);
        }

        if (socketTimeout > 0) {
            clientConfiguration.withSocketTimeout(socketTimeout);
        }

        return AmazonS3ClientBuilder.standard().withClientConfiguration(clientConfiguration).build();
    }

    public static AmazonEC2 getAmazonEC2Client() {
        return AmazonEC2ClientBuilder.defaultClient();
    }

    /**
     * Each credential getter resolves the chain anew, so the key id and the secret come from
     * separate lookups.
     */
    public static String getAwsAccessKeyId() {
        return getAWSCredentials().getAWSAccessKeyId();
    }

    public static String getAwsSecretKey() {
        return getAWSCredentials().getAWSSecretKey();
    }

    /**
     * Only temporary session credentials carry a token; long-term keys yield null here.
     */
    public static String getAwsSessionToken() {
        AWSCredentials creds = getAWSCredentials();
        if (creds instanceof AWSSessionCredentials) {
            return ((AWSSessionCredentials) creds).getSessionToken();
        }
        return null;
    }

    /**
     * A new provider chain is built per call; getCredentials throws when no source in the chain
     * can supply credentials.
     */
    private static AWSCredentials getAWSCredentials() {
        return new DefaultAWSCredentialsProviderChain().getCredentials();
    }

    public static AmazonSNS getAmazonSNSClient() {
        return AmazonSNSClientBuilder.defaultClient();
    }

    /**
     * Null means a blank id or a failed lookup, not an environment without instances.
     */
    public static List<Instance> getCloudInstanceList(String amazonEnvironmentId) {
        EnvironmentResourceDescription envResourcesResult = getCloudEnvironmentResources(amazonEnvironmentId);
        return envResourcesResult == null ? null : envResourcesResult.getInstances();
    }

    /**
     * Returns null rather than 0 when the lookup fails, so callers must tell a failure apart from
     * a count.
     */
    public static Integer getNumberOfCloudInstances(final String amazonEnvironmentId) {
        List<Instance> cloudInstances = getCloudInstanceList(amazonEnvironmentId);
        if (cloudInstances != null) {
            return cloudInstances.size();
        }
        return null;
    }

    /**
     * A failed lookup also gives false, so here "no load balancer" and "query failed" look the
     * same to the caller.
     */
    public static Boolean isLoadBalancerExists(final String amazonEnvironmentId) {
        EnvironmentResourceDescription envResourcesResult = getCloudEnvironmentResources(amazonEnvironmentId);
        if (envResourcesResult != null && envResourcesResult.getLoadBalancers() != null) {
            return envResourcesResult.getLoadBalancers().size() > 0;
        }
        return false;
    }

    /**
     * The client is created before the blank-id check, and the finally block shuts it down on
     * every path, including the early return. Errors end in the null at the bottom.
     */
    private static EnvironmentResourceDescription getCloudEnvironmentResources(String amazonEnvironmentId) {
        AWSElasticBeanstalk awsElasticBeanstalkClient = null;
        try {
            awsElasticBeanstalkClient = getAWSEBSClient();
            if (StringUtils.isBlank(amazonEnvironmentId)) {
                LOGGER.error("Amazon EBS ID is null or not valid. Please provide Environment ID as -D parameter");
                return null;
            }
            DescribeEnvironmentResourcesRequest describeEnvironmentResourcesRequest = new DescribeEnvironmentResourcesRequest()
                    .withEnvironmentId(amazonEnvironmentId);
            DescribeEnvironmentResourcesResult describeEnvironmentResourcesResult = awsElasticBeanstalkClient
                    .describeEnvironmentResources(describeEnvironmentResourcesRequest);
            return describeEnvironmentResourcesResult.getEnvironmentResources();
        } catch (AmazonServiceException e) {
            LOGGER.error("Error while listing cloud instances ", e);
        } catch (AmazonClientException e) {
            LOGGER.error("Error while listing cloud instances ", e);
        } finally {
            if (awsElasticBeanstalkClient != null) {
                awsElasticBeanstalkClient.shutdown();
            }
        }

        return null;
    }

    /**
     * Returns the common prefixes of one listing: with prefix apps/ and delimiter /, keys apps/a/x
     * and apps/b/y give [apps/a/, apps/b/]. Any exception is logged and an empty list is returned.
     */
    public static List<String> listFoldersWithPrefix(String bucketName, String prefix, String delimiter) {
        List<String> appList = new ArrayList<>();
        try {
            ObjectListing objList;

            ListObjectsRequest request = new ListObjectsRequest();
            request.setBucketName(bucketName);
            // limit the listing to keys under the given prefix
            if (StringUtils.isNotBlank(prefix)) {
                request.setPrefix(prefix);
            }
            // to exclude sub directory
            if (StringUtils.isNotBlank(delimiter)) {
                request.setDelimiter(delimiter);
            }
            // Without a delimiter S3 groups nothing into common prefixes, so the result is then
            // empty.
            objList = getAmazonS3Client().listObjects(request);

            if (objList != null) {
                appList.addAll(objList.getCommonPrefixes());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to list folders under given S3 bucket ", e);
        }
        return appList;
    }

    /**
     * filePath is passed as the bucket name and key as the object key. Any failure, including a
     * missing object, is logged at debug level and gives null; the caller must close the returned
     * stream.
     */
    public static InputStream getS3ObjectIfExist(String filePath, String key) {
        try {
            S3Object s3Object = getAmazonS3Client().getObject(filePath, key);
            return s3Object == null ? null : s3Object.getObjectContent();
        } catch (Exception e) {
            // no need to throw any exception. file not exist or any other
            // reason.
            LOGGER.debug(e, e);
            return null;
        }
    }

    /**
     * Unlike listFoldersWithPrefix, SDK exceptions propagate from here.
     */
    public static List<String> getFoldersList(String bucketName, String prefix, String marker, String delimiter)
            throws Exception {
        List<String> listOfFolders = new ArrayList<>();
        ObjectListing objList = listObjects(bucketName, prefix, marker, delimiter);
        if (objList != null && objList.getCommonPrefixes() != null) {
            for (String app : objList.getCommonPrefixes()) {
                int startLength = 0;
                if (StringUtils.isNotBlank(prefix)) {
                    startLength = prefix.length();
                }
                // Cuts off the prefix and exactly one trailing character, which matches a
                // one-character delimiter. Example: prefix apps/ and entry apps/web/ give web; a
                // blank prefix keeps the start, so entry web/ gives web.
                listOfFolders.add(app.substring(startLength, app.length() - 1));
            }
        }

        return listOfFolders;
    }

    /**
     * Same single listing as getFoldersList, but the common prefixes are kept whole, with prefix
     * and trailing delimiter.
     */
    public static List<String> getAppFolders(String bucketName, String prefix, String marker, String delimiter) {
        ObjectListing objList = listObjects(bucketName, prefix, marker, delimiter);
        List<String> appList = new ArrayList<>();

        if (objList != null) {
            appList.addAll(objList.getCommonPrefixes());
        }
        return appList;
    }

    /**
     * Read from the EC2 instance metadata service of the host this code runs on.
     */
    public static String getInstanceId() {
        return EC2MetadataUtils.getInstanceId();
    }

    /**
     * Uses a dedicated client with the given retry and timeout limits and shuts it down in
     * finally, whether the check returns or throws.
     */
    public static boolean doesBucketExist(String bucketName, int maxErrorRetry, int connectionTimeout,
            int socketTimeout) {
        AmazonS3 s3Client = getAmazonS3ClientWithCustomConfiguration(maxErrorRetry, connectionTimeout,
                socketTimeout);
        try {
            return s3Client.doesBucketExistV2(bucketName);
        } finally {
            s3Client.shutdown();
        }
    }

    /**
     * The delimiter is set even when null; prefix and marker only when non-blank. A marker makes
     * S3 start the listing after that key.
     */
    private static ObjectListing listObjects(String bucketName, String prefix, String marker, String delimiter) {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(bucketName);
        request.setDelimiter(delimiter);

        if (StringUtils.isNotBlank(prefix)) {
            request.setPrefix(prefix);
        }
        if (StringUtils.isNotBlank(marker)) {
            request.setMarker(marker);
        }
        return getAmazonS3Client().listObjects(request);
    }

    private AWSUtils() {
    }

}
