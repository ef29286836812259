package com.dravozo.cloud.adaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravozo.google.utils.GoogleUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.GcsStandIn;

/**
 * CloudService with CLOUD_TYPE=GCP: the GCS stand-in, reached through GCP_STORAGE_HOST and the
 * credential file it writes.
 */
class GcsCloudStoreTest {

	@Test
	void uploadThenDownloadIntoAFreshHome() throws Exception {
		File home = CloudStores.freshHome("gcs-home");
		File store = new File("target/gcs-standin").getAbsoluteFile();
		int port = CloudStores.freePort();
		File credential = new File(store, "credential.json");
		GcsStandIn.writeCredential(credential, port);
		new GcsStandIn(store).start(port);
		System.setProperty("CLOUD_TYPE", "GCP");
		System.setProperty("GCP_ACCESS_CREDENTIAL", credential.getPath());
		System.setProperty("GCP_BUCKET_NAME", "saml-bucket");
		System.setProperty("GCP_STORAGE_HOST", "http://localhost:" + port);

		assertTrue(CloudService.getInstance() instanceof GoogleUtils);
		CloudStores.uploadThenDownload(home, new File(store, "saml-bucket"));
		File idp = new File("sample-home/config/saml-config.properties");
		assertTrue(CloudService.getInstance().createFolderAndUpload(idp, "config/SSL/saml-config.properties"));
		assertArrayEquals(Files.readAllBytes(idp.toPath()), Files.readAllBytes(new File(store, "saml-bucket/config/SSL/saml-config.properties").toPath()));
	}
}
