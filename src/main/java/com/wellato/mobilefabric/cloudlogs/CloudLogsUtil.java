/*
 * Finds the instances of an Elastic Beanstalk environment and reads their log files from S3: it
 * lists them, streams one, or copies some or all into a temp directory per instance. Every key is
 * CLOUDLOGS_S3_HOME, then logType/envId/instanceId/, then the file name, inside the bucket named
 * by getS3BucketName, so listing and downloads agree on paths. Bulk downloads first call
 * getTempLogDirectory, which keeps the directory under java.io.tmpdir and empties it. Each file
 * name passes isFilePathValid before it is written there. cleanupTempDir removes the zip and the
 * directory afterwards.
 */
package com.wellato.mobilefabric.cloudlogs;

import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentResourcesResult;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentInfoType;
import com.amazonaws.services.elasticbeanstalk.model.Instance;
import com.amazonaws.services.elasticbeanstalk.model.RequestEnvironmentInfoRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only; the private constructor at the end blocks instances.
 */
public final class CloudLogsUtil {
    private static final Logger LOGGER = LogManager.getLogger(CloudLogsUtil.class);

    /**
     * Root of every log key; getPrefix appends log type, environment id and instance id.
     */
    public static final String CLOUDLOGS_S3_HOME = "resources/environments/logs/";
    public static final String ARCHIVED_LOGS_FOLDER = "publish";
    /**
     * Taken from the SDK's Tail enum value, the same type snapshotLogs requests.
     */
    public static final String SNAPSHOT_LOGS_FOLDER = EnvironmentInfoType.Tail.toString();

    /**
     * Asks Elastic Beanstalk for the environment's instance ids, then makes one EC2
     * DescribeInstances call per id to read its public IP. A blank id gives null. Any error is
     * logged and the instances collected so far are returned, which may be a partial list.
     */
    public static List<CloudInstance> getCloudInstances(String amazonEnvironmentId) {
        AmazonEC2 ec2Client = AWSUtils.getAmazonEC2Client();
        AWSElasticBeanstalk awsEBSClient = AWSUtils.getAWSEBSClient();
        List<CloudInstance> instances = new ArrayList<>();
        if (StringUtils.isBlank(amazonEnvironmentId)) {
            LOGGER.error("Amazon EBS ID is null or not valid. Please provide Environment ID as -D parameter");
            return null;
        }
        try {

            DescribeEnvironmentResourcesRequest describeEnvironmentResourcesRequest = new DescribeEnvironmentResourcesRequest()
                    .withEnvironmentId(amazonEnvironmentId);

            DescribeEnvironmentResourcesResult describeEnvironmentResourcesResult = awsEBSClient
                    .describeEnvironmentResources(describeEnvironmentResourcesRequest);
            List<Instance> awsInstanceList = describeEnvironmentResourcesResult.getEnvironmentResources().getInstances();
            DescribeInstancesRequest describeInstancesRequest;
            DescribeInstancesResult describeInstancesResult;
            Reservation reservation;
            List<com.amazonaws.services.ec2.model.Instance> instList;
            Iterator<com.amazonaws.services.ec2.model.Instance> instanceIterator;
            CloudInstance cloudInst;
            com.amazonaws.services.ec2.model.Instance instance;
            for (Instance awsInstance : awsInstanceList) {
                // Each request names a single id, so the nested loops below add the matching EC2
                // instances for that one id.
                describeInstancesRequest = new DescribeInstancesRequest()
                        .withInstanceIds(new String[] { awsInstance.getId() });
                describeInstancesResult = ec2Client.describeInstances(describeInstancesRequest);
                List<Reservation> reservationList = describeInstancesResult.getReservations();
                Iterator<Reservation> reservationIterator = reservationList.iterator();
                while (reservationIterator.hasNext()) {
                    reservation = reservationIterator.next();
                    instList = reservation.getInstances();
                    instanceIterator = instList.iterator();
                    while (instanceIterator.hasNext()) {
                        instance = instanceIterator.next();
                        LOGGER.debug("Instance : {}", instance.toString());
                        cloudInst = new CloudInstance();
                        cloudInst.setInstanceID(instance.getInstanceId());
                        // Null for an instance that has no public address.
                        cloudInst.setPublicIPAddress(instance.getPublicIpAddress());
                        instances.add(cloudInst);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        return instances;
    }

    /**
     * Only sends the request for tail logs; it neither waits for them nor returns them, and SDK
     * errors propagate.
     */
    public static void snapshotLogs(String amazonEnvironmentId) {
        AWSElasticBeanstalk awsEBSClient = AWSUtils.getAWSEBSClient();
        RequestEnvironmentInfoRequest infoRequest = new RequestEnvironmentInfoRequest(EnvironmentInfoType.Tail)
                .withEnvironmentId(amazonEnvironmentId);
        awsEBSClient.requestEnvironmentInfo(infoRequest);
    }

    /**
     * Dashes are stripped from the account id: region us-east-1 and account 1234-5678-9012 give
     * elasticbeanstalk-us-east-1-123456789012. A blank region or account is logged and gives null.
     */
    public static String getS3BucketName(String region, String accountId) {
        if (StringUtils.isBlank(region)) {
            LOGGER.error("Region is null. Please provide ENV_REGION as -D parameter");
            return null;
        }
        if (StringUtils.isBlank(accountId)) {
            LOGGER.error("Amazon Account ID is null. Please provide AMAZON_ACCOUNT_ID as -D parameter");
            return null;
        }
        accountId = accountId.replace("-", "");
        return "elasticbeanstalk-" + region + "-" + accountId;
    }

    /**
     * Each summary becomes a LogFilesBean holding the bare file name and the last-modified time,
     * kept both as text and as a date for sorting. The list is then ordered by LogFilesBean's own
     * compareTo.
     */
    public static List<LogFilesBean> getCloudLogs(String region, String amazonEnvironmentId, String accountId,
            String instanceId, String logType) {
        List<LogFilesBean> logsList = new ArrayList<>();
        List<S3ObjectSummary> list = getS3ObjectList(region, amazonEnvironmentId, accountId, instanceId, logType);
        String fileName;
        LogFilesBean logFileBean;
        for (S3ObjectSummary objectSummary : list) {
            LOGGER.debug("S3 object key : {}", objectSummary.getKey());
            fileName = getS3FileName(objectSummary.getKey());
            logFileBean = new LogFilesBean();
            logFileBean.setInstanceID(instanceId);
            logFileBean.setFileName(fileName);
            logFileBean.setLastModified(objectSummary.getLastModified().toString());
            logFileBean.setFileDateForComparison(objectSummary.getLastModified());
            logsList.add(logFileBean);
        }
        Collections.sort(logsList);
        return logsList;
    }

    /**
     * Lists every key under the instance's prefix across all pages. A null environment id or a
     * missing client is logged and gives null.
     */
    public static List<S3ObjectSummary> getS3ObjectList(String region, String amazonEnvironmentId, String accountId,
            String instanceId, String logType) {

        AmazonS3 amazonS3Client = AWSUtils.getAmazonS3Client();
        AmazonEC2 ec2Client = AWSUtils.getAmazonEC2Client();
        if (amazonEnvironmentId == null) {
            LOGGER.error("Amazon EBS ID is null. Please provide AMAZON_EBS_ID as -D parameter");
            return null;
        }
        if ((amazonS3Client == null) || (ec2Client == null)) {
            LOGGER.error("Could not create Amazon client instances");
            return null;
        }
        String bucketName = getS3BucketName(region, accountId);

        String prefix = getPrefix(instanceId, logType, amazonEnvironmentId);
        ObjectListing current = amazonS3Client.listObjects(bucketName, prefix);
        List<S3ObjectSummary> list = current.getObjectSummaries();
        // The second batch is fetched even when the first listing is complete; the SDK returns an
        // empty listing for a listing that is not truncated, so nothing is added then.
        ObjectListing next = amazonS3Client.listNextBatchOfObjects(current);
        list.addAll(next.getObjectSummaries());
        // keep fetching batches until the listing is no longer truncated
        while (next.isTruncated()) {
            current = amazonS3Client.listNextBatchOfObjects(next);
            list.addAll(current.getObjectSummaries());
            next = amazonS3Client.listNextBatchOfObjects(current);
            list.addAll(next.getObjectSummaries());
        }
        return list;
    }

    /**
     * The S3 stream is handed over still open inside the S3File. The content length is narrowed to
     * int, so it is exact only for objects under 2 GiB.
     */
    public static S3File downloadLogFile(String region, String fileName, String amazonEnvironmentId, String accountId,
            String instanceId, String logType) {
        S3Object logfile = downloadLogFileFromS3(region, fileName, amazonEnvironmentId, accountId, instanceId, logType);
        ObjectMetadata objectMetadata = logfile.getObjectMetadata();
        return new S3File(logfile.getObjectContent(), objectMetadata.getContentType(),
                (int) objectMetadata.getContentLength());
    }

    /**
     * A null or empty array is rejected. Each name is validated before use because it becomes a
     * local file name.
     */
    public static String downloadSelected(String region, String fileNames[], String amazonEnvironmentId,
            String accountId, String instanceId, String logType) throws MobileFabricRuntimeException, IOException {
        if (fileNames == null || fileNames.length == 0) {
            throw new MobileFabricRuntimeException("No log files selected to download");
        }
        // The directory is created or emptied before any name is checked, so even a rejected first
        // name leaves it empty.
        String instanceDir = getTempLogDirectory(instanceId, logType);
        S3Object obj;
        // A failure on one name aborts the loop; files already written stay in the directory.
        for (String fileName : fileNames) {
            if (!isFilePathValid(fileName)) {
                LOGGER.error("Invalid log files selected to download");
                throw new MobileFabricRuntimeException("Invalid log files selected to download");
            }
            obj = null;
            InputStream objStream;
            OutputStream fout = null;
            try {
                obj = downloadLogFileFromS3(region, fileName, amazonEnvironmentId, accountId, instanceId, logType);
                if (obj != null) {
                    LOGGER.debug("S3 object key : {}", obj.getKey());

                    objStream = obj.getObjectContent();

                    // The name is joined straight onto the directory path, and isFilePathValid has
                    // already rejected separators, so the file lands directly inside it.
                    fout = new FileOutputStream(instanceDir + File.separator + fileName);
                    IOUtils.copy(objStream, fout);
                    fout.flush();
                } else {
                    throw new MobileFabricRuntimeException("Selected log file(s) does not exist to download");
                }
            } catch (IOException e) {
                LOGGER.error(e, e);
                throw new MobileFabricRuntimeException("Unable to download selected log file.", e);
            } finally {
                // Closing the S3Object also closes its content stream; closeQuietly accepts null
                // and swallows close errors.
                IOUtils.closeQuietly(fout);
                IOUtils.closeQuietly(obj);
            }
        }
        return instanceDir;
    }

    /**
     * Both the zip and the directory are removed only when zipFilePath is non-null; a null path
     * removes nothing. The result of File.delete is not checked.
     */
    public static void cleanupTempDir(String instanceDir, String zipFilePath) throws MobileFabricRuntimeException {
        try {
            if (zipFilePath != null) {
                new File(zipFilePath).delete();
                FileUtils.deleteDirectory(new File(instanceDir));
            }
        } catch (IOException e) {
            LOGGER.error("Error while deleting temp files ", e);
            throw new MobileFabricRuntimeException("Error while deleting temp files ", e);
        }
    }

    /**
     * A null list (bad input) or an empty one is rejected. The instance directory is cleared
     * before any file is written.
     */
    public static String downloadAll(String region, String amazonEnvironmentId, String accountId, String instanceId,
            String logType) throws MobileFabricRuntimeException {
        AmazonS3 amazonS3Client = AWSUtils.getAmazonS3Client();
        // getS3ObjectList gives null for a null environment id, which is reported here as no log
        // files found.
        List<S3ObjectSummary> list = getS3ObjectList(region, amazonEnvironmentId, accountId, instanceId, logType);
        if (list == null || list.isEmpty()) {
            throw new MobileFabricRuntimeException("No log files found");
        }
        String instanceDir = getTempLogDirectory(instanceId, logType);
        S3Object obj = null;
        InputStream objStream;
        String fileName;
        for (S3ObjectSummary objectSummary : list) {
            OutputStream fout = null;
            try {
                // The key comes from the listing, so only the part after the last slash is
                // validated, and only after the object is opened.
                obj = amazonS3Client.getObject(getS3BucketName(region, accountId), objectSummary.getKey());
                LOGGER.debug("S3 object key : " + obj.getKey());
                fileName = getS3FileName(obj.getKey());
                // A rejected name aborts the whole download with earlier files left on disk; the
                // object opened for it is still closed in finally.
                if (!isFilePathValid(fileName)) {
                    LOGGER.error("Invalid log files selected to download");
                    throw new MobileFabricRuntimeException("Invalid log files selected to download");
                }
                objStream = obj.getObjectContent();

                fout = new FileOutputStream(instanceDir + File.separator + fileName);
                IOUtils.copy(objStream, fout);
                fout.flush();

            } catch (IOException e) {
                LOGGER.error(e, e);
                throw new MobileFabricRuntimeException("Unable to download selected log file.", e);
            } finally {
                IOUtils.closeQuietly(fout);
                IOUtils.closeQuietly(obj);
            }
        }
        return instanceDir;
    }

    /**
     * Maps the input to one of the two folder constants and anything else, including null, to
     * null. The match is case-sensitive, so a differently cased name also gives null.
     */
    public static String getLogType(String logType) {
        if (ARCHIVED_LOGS_FOLDER.equals(logType)) {
            return ARCHIVED_LOGS_FOLDER;
        } else if (SNAPSHOT_LOGS_FOLDER.equals(logType)) {
            return SNAPSHOT_LOGS_FOLDER;
        } else {
            return null;
        }
    }

    /**
     * Stops the SDK's shared background thread that closes idle HTTP connections; the result tells
     * whether a running thread was actually stopped.
     */
    public static boolean shutdownIdleConnection() {
        return IdleConnectionReaper.shutdown();
    }

    /**
     * Keeps the text after the last slash: a/b/app.log gives app.log, and a key without a slash is
     * returned whole because lastIndexOf gives -1.
     */
    public static String getS3FileName(String objKey) {
        return objKey.substring(objKey.lastIndexOf('/') + 1);
    }

    private static S3Object downloadLogFileFromS3(String region, String fileName, String amazonEnvironmentId,
            String accountId, String instanceId, String logType) {
        // Same prefix as the listing, so a name returned by getCloudLogs maps back to its key.
        String objectKey = getPrefix(instanceId, logType, amazonEnvironmentId) + fileName;
        return AWSUtils.getAmazonS3Client()
                .getObject(new GetObjectRequest(getS3BucketName(region, accountId), objectKey));
    }

    /**
     * Example: instance i-1, log type publish and environment e-1 give
     * resources/environments/logs/publish/e-1/i-1/. A null part is appended as the text null.
     */
    private static String getPrefix(String instanceId, String logType, String amazonEnvId) {
        StringBuilder sb = new StringBuilder();
        sb.append(CloudLogsUtil.CLOUDLOGS_S3_HOME);
        sb.append(logType);
        sb.append("/");
        sb.append(amazonEnvId);
        sb.append("/");
        sb.append(instanceId);
        sb.append("/");
        return sb.toString();
    }

    /**
     * Checks run in order and the first match rejects the name: any of the characters backslash,
     * slash, colon, asterisk, question mark, angle brackets or bar; then a ../ or ..\ sequence;
     * then a percent sign followed by two hex digits; then any character outside printable ASCII.
     */
    private static boolean isFilePathValid(String filePath) {
        LOGGER.debug("Validating file path - {}", filePath);
        Pattern fileBlacklistPath = Pattern.compile("([\\\\/:*?<>|])");
        Pattern percentsPath = Pattern.compile("(%)([0-9a-fA-F])([0-9a-fA-F])");
        Matcher m = fileBlacklistPath.matcher(filePath);
        if (m.find()) {
            LOGGER.debug("Invalid directory - contains illegal character: {}", m.group());
            return false;
        }
        if (filePath.contains("../") || filePath.contains("..\\")) {
            return false;
        }
        Matcher m1 = percentsPath.matcher(filePath);
        if (m1.find()) {
            return false;
        }
        int ch = -1;
        if ((ch = hasInvalidChars(filePath)) != -1) {
            LOGGER.debug("Invalid file path - contains unprintable character: {}", ch);
            return false;
        }
        return true;
    }

    /**
     * Builds tmpdir/instanceId_logType and rejects it unless its canonical path starts with the
     * canonical tmpdir plus a separator. With base /tmp the prefix is /tmp/, so /tmpx/a or a path
     * reached through ../ from instanceId fails. An existing directory is emptied; otherwise it is
     * created.
     */
    private static String getTempLogDirectory(String instanceId, String logType) throws MobileFabricRuntimeException {
        String tempDir = System.getProperty("java.io.tmpdir");
        String instanceDir = tempDir + File.separator + instanceId + "_" + logType;
        File instDirFile = new File(instanceDir);
        try {
            String basePath = new File(tempDir).getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!instDirFile.getCanonicalPath().startsWith(basePrefix)) {
                LOGGER.error("Invalid log directory for instance");
                throw new MobileFabricRuntimeException("Invalid log directory for instance");
            }
            if (instDirFile.exists()) {
                FileUtils.cleanDirectory(instDirFile);
            } else {
                instDirFile.mkdirs();
            }
        } catch (IOException e) {
            LOGGER.error("Error while creating temp files ", e);
            throw new MobileFabricRuntimeException("Error while creating temp files ", e);
        }
        return instanceDir;
    }

    /**
     * Returns the first control character (below 32) or character above 126, or -1 if there is
     * none.
     */
    private static int hasInvalidChars(String s) {
        // Printable ASCII runs from space (32) to tilde (126).
        final int min = 32;
        final int max = 126;
        char ch;
        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            if (ch < min || ch > max) {
                // Returns the character's code: a tab gives 9, and é gives 233.
                return ch;
            }
        }
        return -1;
    }

    private CloudLogsUtil() {
    }
}
