/*
 * Stores files in a Google Cloud Storage bucket named by configuration. init builds the client
 * from a credentials file and creates the bucket if it is absent. Uploads write one file under a
 * folder-like object name, and downloads copy every object under the "config" prefix into the
 * local SAML home. The client is a static field shared by all instances, and the upload and
 * download methods call init when it is still null.
 */
package com.dravozo.google.utils;

import com.dravozo.cloud.adaptor.ICloudFileUtil;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Cloud Storage backed ICloudFileUtil, with the same object names as AmazonUtils.
 */
public class GoogleUtils implements ICloudFileUtil {

	private static final Logger log = LoggerFactory.getLogger(GoogleUtils.class);
	private static Storage storage = null;

	public GoogleUtils() {
	}

	@Override
	public void init() {
		log.info("Entering into GCP init ");
		// The credentials stream is closed by try-with-resources once the credentials are read.
		try (InputStream credential = new FileInputStream(EnviroinmentVariables.GCPConfig.GCP_ACCESS_CREDENTIAL)) {
			GoogleCredentials credentials = GoogleCredentials.fromStream(credential);
			StorageOptions.Builder builder = StorageOptions.newBuilder().setCredentials(credentials);
			// The storage host can be overridden from configuration; otherwise the library's
			// default endpoint is used.
			if (EnviroinmentVariables.GCPConfig.GCP_STORAGE_HOST != null) {
				builder.setHost(EnviroinmentVariables.GCPConfig.GCP_STORAGE_HOST);
			}
			if (credentials instanceof ServiceAccountCredentials) {
				// Only service-account credentials carry a project ID. For other credential types
				// the library picks the project itself.
				builder.setProjectId(((ServiceAccountCredentials) credentials).getProjectId());
			}
			storage = builder.build().getService();
			// The bucket-name check comes after the client is built, so a missing name leaves
			// storage set but aborts before any bucket check. init never throws to its caller;
			// every failure ends in the log below.
			if (EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME == null || "".equals(EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME)) {
				log.error("Bucket name missing ...");
				throw new Exception("Bucket name missing ...");
			}
			if (storage.get(EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME) == null) {
				log.info("Creating new bucket on GCS (Bucket Name) : {}", EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME);
				storage.create(BucketInfo.of(EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME));
			}
		} catch (Exception ex) {
			log.error("Error occurred while building GCS Object ", ex);
		}
	}

	@Override
	public boolean uploadFilesTOCloud(File uploadFile, String uploadingLocation) {
		log.info("Entering into uploadFilesTOCloud to upload files into GCS");
		// A location with a leading slash keeps only its first segment: "/logs/a/b" splits into
		// "", "logs", "a", "b", so file x.txt is stored as "logs/x.txt". A location without a
		// leading slash is used whole.
		uploadingLocation = uploadingLocation.startsWith("/") ? uploadingLocation.split("/")[1] : uploadingLocation;
		return createFolderAndUpload(uploadFile, uploadingLocation.concat("/").concat(uploadFile.getName()));
	}

	@Override
	public boolean createFolderAndUpload(File uploadFile, String uploadingLocation) {
		log.info("Entering into createFolderAndUpload ");
		if (storage == null) {
			// If init fails and storage stays null, the create call below throws, and the catch
			// turns that into false.
			init();
		}
		try {
			// The whole file is read into memory and written as one object. An object already at
			// that name is replaced.
			storage.create(BlobInfo.newBuilder(EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME, uploadingLocation).build(),
					Files.readAllBytes(uploadFile.toPath()));
		} catch (Exception ex) {
			log.error("Exception occurred while uploading to GCS :", ex);
			return false;
		}
		return true;
	}

	@Override
	public boolean downloadFilesFROMCloud() {
		log.info("Entering into downloadFilesFROMCloud...");
		if (storage == null) {
			init();
		}
		try {
			// The prefix matches any name starting with "config", so both "config/a.xml" and
			// "configs/b" are downloaded. iterateAll pages through every result.
			for (Blob blob : storage.list(EnviroinmentVariables.GCPConfig.GCP_BUCKET_NAME,
					Storage.BlobListOption.prefix("config")).iterateAll()) {
				// Names ending in "/" are folder placeholders with no content to write.
				if (blob.getName().endsWith("/")) {
					continue;
				}
				// The object name becomes a path under the SAML home, so "config/saml/idp.xml"
				// lands at <home>/config/saml/idp.xml. The parent folders are created first.
				File target = new File(EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH, blob.getName());
				target.getParentFile().mkdirs();
				blob.downloadTo(target.toPath());
			}
			log.info("Files got downloaded from GCS Successfully ...!");
			return true;
		} catch (Exception ex) {
			log.error("Exception (downloadFilesFROMCloud) occurred while downloading files from GCS...", ex);
		}
		return false;
	}
}
