/*
 * Builds OpenSAML providers that fetch metadata over HTTP and keep a local backup file; only the
 * URL variant yields a provider.
 */
package org.springframework.security.saml.web;

import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBackedHTTPRepositoryProvider implements IRepositoryProvider {

	protected static final Logger logger = LoggerFactory.getLogger(FileBackedHTTPRepositoryProvider.class);

	@Override
	public MetadataProvider getMetaDataProvider(String path, StaticBasicParserPool parser) {
		// The path-only variant is not served here and returns null.
		return null;
	}

	@Override
	public MetadataProvider getMetaDataProvider(String metadataURL, int requestTimeout, String backupFilePath,
			StaticBasicParserPool parser) {

		FileBackedHTTPMetadataProvider fbhmp = null;
		try {
			fbhmp = new FileBackedHTTPMetadataProvider(metadataURL, requestTimeout, backupFilePath);
			fbhmp.setParserPool(parser);
		} catch (MetadataProviderException e) {
			// On a constructor failure the error is logged and null is returned, so callers get a
			// null provider.
			logger.error("Error occurred ( getMetaDataProvider )", e);
		}
		return fbhmp;
	}
}
