/*
 * Builds OpenSAML providers that read metadata from a local file with the given parser pool; the
 * URL variant is not served and returns null.
 */
package org.springframework.security.saml.web;

import java.io.File;

import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemRepositoryProvider implements IRepositoryProvider {

	protected static final Logger logger = LoggerFactory.getLogger(FilesystemRepositoryProvider.class);

	@Override
	public MetadataProvider getMetaDataProvider(String path, StaticBasicParserPool parser) {
		FilesystemMetadataProvider fmp = null;
		try {
			// If the file cannot be loaded, the exception is logged and null is returned instead
			// of a provider.
			fmp = new FilesystemMetadataProvider(new File(path));
			fmp.setParserPool(parser);
		} catch (MetadataProviderException e) {
			logger.error("Error occurred (getMetaDataProvider) ", e);
		}
		return fmp;
	}

	@Override
	public MetadataProvider getMetaDataProvider(String metadataURL, int requestTimeout, String backupFilePath,
			StaticBasicParserPool parser) {
		return null;
	}
}
