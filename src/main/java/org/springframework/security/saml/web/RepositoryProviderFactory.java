/*
 * Maps a repository type, ignoring case, to its provider: file, httpfile, otherwise null.
 */
package org.springframework.security.saml.web;

public class RepositoryProviderFactory {

	public static IRepositoryProvider getProvider(String type) {
		if (type.equalsIgnoreCase("file")) {
			return new FilesystemRepositoryProvider();
		} else if (type.equalsIgnoreCase("httpfile")) {
			return new FileBackedHTTPRepositoryProvider();
		} else {
			return null;
		}
	}
}
