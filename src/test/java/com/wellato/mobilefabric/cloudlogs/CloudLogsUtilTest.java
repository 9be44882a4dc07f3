/*
 * Exercises CloudLogsUtil against the local endpoints, which all tests share. Setup writes three
 * published logs for i-test1, one minute apart; tests that count files use their own instance
 * folders (i-many, i-all), or count relative to a starting value. It checks static helpers for
 * bucket names, log types and file names, then instance listing and tail snapshots. It also checks
 * newest-first listing across several pages, single-file streams, selected and full downloads with
 * their failure messages, and removal of download folders.
 */
package com.wellato.mobilefabric.cloudlogs;

import static com.wellato.mobilefabric.LocalAwsFixture.BUCKET;
import static com.wellato.mobilefabric.LocalAwsFixture.ENV;
import static com.wellato.mobilefabric.LocalAwsFixture.PUBLISH_PREFIX;
import static com.wellato.mobilefabric.LocalAwsFixture.REGION;
import static com.wellato.mobilefabric.LocalAwsFixture.putObject;
import static com.wellato.mobilefabric.cloudlogs.CloudLogsUtil.ARCHIVED_LOGS_FOLDER;
import static com.wellato.mobilefabric.cloudlogs.CloudLogsUtil.SNAPSHOT_LOGS_FOLDER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.mobilefabric.LocalAwsFixture;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudLogsUtilTest {

    /** The account as users give it, with dashes. */
    private static final String ACCOUNT = "1234-5678-9012";
    /**
     * Base modification time in milliseconds. Later objects are offset from it so their order is
     * fixed.
     */
    private static final long T0 = 1_780_000_000_000L;

    @BeforeAll
    static void startStandIns() throws Exception {
        LocalAwsFixture.start();
        // Written in the order 1, 3, 2, so a newest-first listing must come from the modification
        // times, not from key order or write order.
        putObject(BUCKET, PUBLISH_PREFIX + "i-test1/app-1.log", "first\n", T0);
        putObject(BUCKET, PUBLISH_PREFIX + "i-test1/app-3.log", "third\n", T0 + 120_000);
        putObject(BUCKET, PUBLISH_PREFIX + "i-test1/app-2.log", "second\n", T0 + 60_000);
    }

    private static List<String> logNames(String instanceId, String logType) {
        // Uses the dashed account. Stripped to 123456789012 with region local, it names
        // elasticbeanstalk-local-123456789012, the fixture's BUCKET.
        return CloudLogsUtil.getCloudLogs(REGION, ENV, ACCOUNT, instanceId, logType).stream()
                .map(LogFilesBean::getFileName).toList();
    }

    @Test
    void bucketNameStripsDashesAndNeedsRegionAndAccount() {
        // The name is elasticbeanstalk-, the region, a dash, then the account without dashes. A
        // blank region or a null account gives null instead of a name.
        assertEquals("elasticbeanstalk-us-east-1-123456789012",
                CloudLogsUtil.getS3BucketName("us-east-1", "1234-5678-9012"));
        assertNull(CloudLogsUtil.getS3BucketName(" ", "123456789012"));
        assertNull(CloudLogsUtil.getS3BucketName("us-east-1", null));
    }

    @Test
    void logTypeKnowsOnlyTheTwoFolders() {
        // Only publish and tail are recognised; any other type, such as bundle, maps to null.
        assertEquals("publish", CloudLogsUtil.getLogType("publish"));
        assertEquals("tail", CloudLogsUtil.getLogType("tail"));
        assertNull(CloudLogsUtil.getLogType("bundle"));
    }

    @Test
    void fileNameIsTheLastKeySegment() {
        assertEquals("app.log", CloudLogsUtil.getS3FileName("resources/environments/logs/publish/e/i/app.log"));
        // A key with no slash is returned whole.
        assertEquals("app.log", CloudLogsUtil.getS3FileName("app.log"));
    }

    @Test
    void downloadsWithoutSelectionEnvironmentOrPrintableNameFail() {
        // A null selection, a null environment and a name containing é each fail with their own
        // message. A null environment reports No log files found.
        assertEquals("No log files selected to download", assertThrows(MobileFabricRuntimeException.class,
                () -> CloudLogsUtil.downloadSelected(REGION, null, ENV, ACCOUNT, "i-test1", "publish")).getMessage());
        assertEquals("No log files found", assertThrows(MobileFabricRuntimeException.class,
                () -> CloudLogsUtil.downloadAll(REGION, null, ACCOUNT, "i-test1", "publish")).getMessage());
        assertEquals("Invalid log files selected to download", assertThrows(MobileFabricRuntimeException.class,
                () -> CloudLogsUtil.downloadSelected(REGION, new String[] { "app-\u00e9.log" }, ENV, ACCOUNT,
                        "i-test1", "publish")).getMessage());
    }

    @Test
    void cloudInstancesHaveTheirPublicIps() {
        List<CloudInstance> instances = CloudLogsUtil.getCloudInstances(ENV);
        // Each ID is paired with the instance.<id>.publicIp value from the fixture. An empty
        // environment ID gives null, not an empty list.
        assertEquals(List.of("i-test1=198.51.100.1", "i-test2=198.51.100.2"), instances.stream()
                .map(instance -> instance.getInstanceID() + "=" + instance.getPublicIPAddress()).toList());
        assertNull(CloudLogsUtil.getCloudInstances(""));
    }

    @Test
    void snapshotPublishesATailLogPerInstance() {
        // Counts relative to the starting value because other tests in this JVM may already have
        // added snapshots. Each snapshot adds one file per instance.
        int before = logNames("i-test1", SNAPSHOT_LOGS_FOLDER).size();
        CloudLogsUtil.snapshotLogs(ENV);
        assertEquals(before + 1, logNames("i-test1", SNAPSHOT_LOGS_FOLDER).size());
        // i-test2 has published nothing, yet a tail file (empty) is still written for it, so its
        // folder is not empty.
        assertFalse(logNames("i-test2", SNAPSHOT_LOGS_FOLDER).isEmpty());
    }

    @Test
    void publishedLogsAreListedNewestFirst() {
        // The modification times are T0+120 s, T0+60 s and T0, which gives the order app-3, app-2,
        // app-1.
        assertEquals(List.of("app-3.log", "app-2.log", "app-1.log"), logNames("i-test1", ARCHIVED_LOGS_FOLDER));
    }

    @Test
    void listingFollowsEveryPage() throws Exception {
        // 2150 keys exceed two listing pages of 1000, the S3 page maximum, so the count proves
        // every page is followed. Times rise one second per index, so log-2149.log is the newest
        // and comes first.
        for (int i = 0; i < 2150; i++) {
            putObject(BUCKET, PUBLISH_PREFIX + "i-many/log-" + i + ".log", "x", T0 + i * 1000L);
        }
        List<String> names = logNames("i-many", ARCHIVED_LOGS_FOLDER);
        assertEquals(2150, names.size());
        assertEquals("log-2149.log", names.get(0));
    }

    @Test
    void downloadLogFileGivesContentAndLength() throws Exception {
        // app-2.log holds second plus a newline, which is seven UTF-8 bytes, so the content length
        // must be 7.
        S3File file = CloudLogsUtil.downloadLogFile(REGION, "app-2.log", ENV, ACCOUNT, "i-test1", "publish");
        try (InputStream in = file.getContent()) {
            assertEquals("second\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(7, file.getContentLength());
    }

    @Test
    void downloadSelectedWritesTheChosenFilesAndRejectsPaths() throws Exception {
        // Only the two chosen names are written; app-2.log must not appear in the folder.
        String folder = CloudLogsUtil.downloadSelected(REGION, new String[] { "app-1.log", "app-3.log" }, ENV,
                ACCOUNT, "i-test1", "publish");
        assertEquals("third\n", Files.readString(Paths.get(folder, "app-3.log")));
        String[] downloaded = new File(folder).list();
        Arrays.sort(downloaded);
        assertArrayEquals(new String[] { "app-1.log", "app-3.log" }, downloaded);
        // Selected names must be bare file names. Both a ../ prefix and a folder part are refused
        // with MobileFabricRuntimeException.
        for (String name : new String[] { "../app-1.log", "i-test1/app-1.log" }) {
            assertThrows(MobileFabricRuntimeException.class, () -> CloudLogsUtil.downloadSelected(REGION,
                    new String[] { name }, ENV, ACCOUNT, "i-test1", "publish"));
        }
    }

    @Test
    void downloadAllWritesEveryFileAndFailsWithoutLogs() throws Exception {
        // A separate instance, i-all, keeps the file count at exactly the two objects written
        // here.
        putObject(BUCKET, PUBLISH_PREFIX + "i-all/a.log", "a", T0);
        putObject(BUCKET, PUBLISH_PREFIX + "i-all/b.log", "bb", T0);
        String folder = CloudLogsUtil.downloadAll(REGION, ENV, ACCOUNT, "i-all", "publish");
        assertEquals("bb", Files.readString(Paths.get(folder, "b.log")));
        assertEquals(2, new File(folder).list().length);
        // i-none has no published objects, so downloadAll fails with the same message as a null
        // environment.
        assertEquals("No log files found", assertThrows(MobileFabricRuntimeException.class,
                () -> CloudLogsUtil.downloadAll(REGION, ENV, ACCOUNT, "i-none", "publish")).getMessage());
    }

    @Test
    void cleanupRemovesTheZipAndTheFolder() throws Exception {
        Path folder = Files.createTempDirectory("i-test1_publish");
        Files.writeString(folder.resolve("app-1.log"), "first\n");
        Path zip = Files.createTempFile("logs", ".zip");
        // Takes the folder and zip paths as strings, and must remove the folder even while it
        // still holds a file.
        CloudLogsUtil.cleanupTempDir(folder.toString(), zip.toString());
        assertFalse(Files.exists(zip));
        assertFalse(Files.exists(folder));
    }
}
