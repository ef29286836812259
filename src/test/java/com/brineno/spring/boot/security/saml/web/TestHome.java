package com.brineno.spring.boot.security.saml.web;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.StandInIdp;

/**
 * A SAML home made from sample-home/ under target/test-home, with its key store, and the stand-in
 * IdP running with its metadata in the home, as bin/start prepares them; then the settings that
 * Application.main sets before the program starts.
 */
public final class TestHome {

	public static final File HOME = new File("target/test-home").getAbsoluteFile();
	public static final StandInIdp IDP;

	static {
		try {
			if (HOME.exists()) {
				try (Stream<Path> files = Files.walk(HOME.toPath())) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			try (Stream<Path> files = Files.walk(new File("sample-home").toPath())) {
				for (Path source : (Iterable<Path>) files::iterator) {
					Path target = HOME.toPath().resolve(new File("sample-home").toPath().relativize(source));
					Files.createDirectories(target.getParent());
					if (!Files.isDirectory(source)) {
						Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			Path config = HOME.toPath().resolve("config/config.properties");
			Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
					.replace("basePath=\n", "basePath=" + HOME + "/config/metadata/\n").getBytes(StandardCharsets.UTF_8));
			new File(HOME, "config/SSL").mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "saml", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname",
					"CN=localhost", "-keystore", HOME + "/config/SSL/saml-keystore.jks", "-storetype", "JKS",
					"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			int port = freePort();
			IDP = new StandInIdp(port, new File(HOME, "stubs"));
			Files.write(HOME.toPath().resolve("config/metadata/standin-idp.xml"), IDP.metadata().getBytes(StandardCharsets.UTF_8));
			IDP.start(port);
			System.setProperty("SAML_HOME_PATH", HOME.getPath());
			System.setProperty("service.mode", "local");
			Application.setPropertis();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private TestHome() {
	}

	public static void init() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
