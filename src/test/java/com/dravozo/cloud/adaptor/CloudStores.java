package com.dravozo.cloud.adaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * What the store tests share: a fresh, empty SAML home, and the round trip through CloudService.
 */
final class CloudStores {

	private CloudStores() {
	}

	static File freshHome(String name) throws Exception {
		File home = new File("target/" + name).getAbsoluteFile();
		if (home.exists()) {
			try (Stream<Path> files = Files.walk(home.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		home.mkdirs();
		System.setProperty("SAML_HOME_PATH", home.getPath());
		System.setProperty("S3_CONFIG_LOCATION", "config");
		return home;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Uploads the sample config and a metadata file as the upload jobs do, checks the objects in
	 * the store's folder, then downloads the config folder into the empty home.
	 */
	static void uploadThenDownload(File home, File bucketDir) throws Exception {
		File config = new File("sample-home/config/config.properties");
		File metadata = new File("sample-home/config/saml-redis.properties");
		assertTrue(CloudService.getInstance().uploadFilesTOCloud(config, "config"));
		assertTrue(CloudService.getInstance().uploadFilesTOCloud(metadata, "config/metadata"));
		assertArrayEquals(Files.readAllBytes(config.toPath()), Files.readAllBytes(new File(bucketDir, "config/config.properties").toPath()));
		assertTrue(new File(bucketDir, "config/metadata/saml-redis.properties").isFile());
		assertTrue(CloudService.getInstance().downloadFilesFROMCloud());
		assertArrayEquals(Files.readAllBytes(config.toPath()), Files.readAllBytes(new File(home, "config/config.properties").toPath()));
		assertArrayEquals(Files.readAllBytes(metadata.toPath()), Files.readAllBytes(new File(home, "config/metadata/saml-redis.properties").toPath()));
	}
}
