/*
 * Creates a metadata provider either from a file path or from a URL with a request timeout and
 * backup file.
 */
package org.springframework.security.saml.web;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;

public interface IRepositoryProvider {

	MetadataProvider getMetaDataProvider(String path, StaticBasicParserPool parser);

	MetadataProvider getMetaDataProvider(String metadataURL, int requestTimeout, String backupFilePath,
			StaticBasicParserPool parser);
}
