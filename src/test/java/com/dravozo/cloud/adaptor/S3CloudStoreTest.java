package com.dravozo.cloud.adaptor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravozo.aws.utils.AmazonUtils;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.saml.web.SSOEncryptor;

/**
 * CloudService on S3: S3Proxy started by stubs/s3/start, reached through the AWS SDK's settings.
 */
class S3CloudStoreTest {

	private static Process s3proxy;
	private static File home;
	private static File store;

	@BeforeAll
	static void start() throws Exception {
		home = CloudStores.freshHome("s3-home");
		store = new File("target/s3-standin").getAbsoluteFile();
		int port = CloudStores.freePort();
		new File(store, "regions.xml").delete();
		s3proxy = new ProcessBuilder("bash", "stubs/s3/start", String.valueOf(port), store.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/s3proxy.log")).start();
		long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue(s3proxy.isAlive() && System.currentTimeMillis() < deadline, "S3Proxy did not start, see target/s3proxy.log");
				Thread.sleep(500);
			}
		}
		System.setProperty("AWS_BUCKET_NAME", "saml-bucket");
		System.setProperty("REGION", "us-east-1");
		System.setProperty("AWS_ACCESS_KEY_ID", SSOEncryptor.encrypt("local-access"));
		System.setProperty("AWS_SECRET_ACCESS_KEY", SSOEncryptor.encrypt("local-secret"));
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", new File(store, "regions.xml").getPath());
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
	}

	@AfterAll
	static void stop() {
		s3proxy.destroy();
	}

	@Test
	void uploadThenDownloadIntoAFreshHome() throws Exception {
		assertTrue(CloudService.getInstance() instanceof AmazonUtils);
		CloudStores.uploadThenDownload(home, new File(store, "store/saml-bucket"));
		assertTrue(CloudService.getInstance().createFolderAndUpload(new File("sample-home/config/config.properties"), "config/copy.properties"));
		assertTrue(new File(store, "store/saml-bucket/config/copy.properties").isFile());
		long deadline = System.currentTimeMillis() + 5000;
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("s3-transfer-manager-worker"))) {
			assertTrue(System.currentTimeMillis() < deadline, "transfer manager threads left running");
			Thread.sleep(100);
		}
	}
}
