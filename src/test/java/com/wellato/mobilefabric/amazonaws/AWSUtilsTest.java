/*
 * Checks AWSUtils against the local endpoints. It covers access key and session token from the
 * provider chain, and environment resources for a known, an unknown and a blank environment ID. It
 * also covers folder listings over a small nested key layout, object reads and bucket existence
 * checks, and the instance ID served by the metadata endpoint.
 */
package com.wellato.mobilefabric.amazonaws;

import static com.wellato.mobilefabric.LocalAwsFixture.ENV;
import static com.wellato.mobilefabric.LocalAwsFixture.putObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.elasticbeanstalk.model.Instance;
import com.wellato.mobilefabric.LocalAwsFixture;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AWSUtilsTest {

    private static final String APPS_BUCKET = "apps-bucket";

    @BeforeAll
    static void startStandIns() throws Exception {
        LocalAwsFixture.start();
        // Two subfolders and one plain file under apps/, so folder listings must report alpha and
        // beta but never readme.txt.
        putObject(APPS_BUCKET, "apps/alpha/v1/app.zip", "alpha", 0);
        putObject(APPS_BUCKET, "apps/beta/app.zip", "beta", 0);
        putObject(APPS_BUCKET, "apps/readme.txt", "readme", 0);
    }

    @Test
    void credentialsComeFromTheProviderChain() {
        assertEquals("local-access-key", AWSUtils.getAwsAccessKeyId());
        assertEquals("local-secret-key", AWSUtils.getAwsSecretKey());
        // No session token is present until the system property is set. It is cleared in finally
        // so later tests see none again.
        assertNull(AWSUtils.getAwsSessionToken());
        System.setProperty("aws.sessionToken", "session-token");
        try {
            assertEquals("session-token", AWSUtils.getAwsSessionToken());
        } finally {
            System.clearProperty("aws.sessionToken");
        }
    }

    @Test
    void environmentResourcesOfKnownUnknownAndBlankEnvironments() {
        List<Instance> instances = AWSUtils.getCloudInstanceList(ENV);
        // The order follows env.e-test.instances as the fixture wrote it.
        assertEquals(List.of("i-test1", "i-test2"),
                instances.stream().map(Instance::getId).collect(Collectors.toList()));
        assertEquals(2, AWSUtils.getNumberOfCloudInstances(ENV));
        assertTrue(AWSUtils.isLoadBalancerExists(ENV));
        // The local Beanstalk endpoint answers e-unknown with an InvalidParameterValue error. For
        // that ID and for a blank one, these calls must give null or false rather than throw.
        for (String environmentId : new String[] { "e-unknown", " " }) {
            assertNull(AWSUtils.getCloudInstanceList(environmentId));
            assertNull(AWSUtils.getNumberOfCloudInstances(environmentId));
            assertFalse(AWSUtils.isLoadBalancerExists(environmentId));
        }
    }

    @Test
    void folderListingsOfNestedKeys() throws Exception {
        // With delimiter / the listing returns the folders one level below apps/. A null prefix
        // lists from the bucket root and yields only apps/.
        assertEquals(List.of("apps/alpha/", "apps/beta/"), AWSUtils.listFoldersWithPrefix(APPS_BUCKET, "apps/", "/"));
        assertEquals(List.of("apps/"), AWSUtils.listFoldersWithPrefix(APPS_BUCKET, null, "/"));
        // getFoldersList returns bare folder names without prefix or trailing slash. Passing
        // apps/alpha/ as the third argument leaves only beta.
        assertEquals(List.of("alpha", "beta"), AWSUtils.getFoldersList(APPS_BUCKET, "apps/", null, "/"));
        assertEquals(List.of("beta"), AWSUtils.getFoldersList(APPS_BUCKET, "apps/", "apps/alpha/", "/"));
        assertEquals(List.of("apps/alpha/", "apps/beta/"), AWSUtils.getAppFolders(APPS_BUCKET, "apps/", null, "/"));
    }

    @Test
    void objectReadsAndBucketChecks() throws Exception {
        try (InputStream in = AWSUtils.getS3ObjectIfExist(APPS_BUCKET, "apps/readme.txt")) {
            assertEquals("readme", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A missing key gives null rather than an exception.
        assertNull(AWSUtils.getS3ObjectIfExist(APPS_BUCKET, "apps/missing.txt"));
        assertTrue(AWSUtils.doesBucketExist(APPS_BUCKET, 1, 2000, 2000));
        // A missing bucket must give false, not an exception.
        assertFalse(AWSUtils.doesBucketExist("no-such-bucket", 0, 0, 0));
    }

    @Test
    void instanceIdComesFromTheMetadataService() {
        // i-test1 is the fixture's this.instance.id, returned by the metadata endpoint.
        assertEquals("i-test1", AWSUtils.getInstanceId());
    }
}
