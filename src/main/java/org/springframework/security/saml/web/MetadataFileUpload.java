/*
 * Accepts SAML identity provider metadata for a tenant, either as uploaded XML files or as
 * download URLs, and records it in a shared properties file. Each handler reads config.properties
 * fresh and parses every metadata document with the injected parser pool. It checks the root
 * entityID against the caller's comma-separated ids, registers the document through MetadataUtil
 * and confirms that the shared CustomCachingMetadataManager now knows that entity. Tenant settings
 * are then written both to the properties file and to JVM system properties, and the saved file is
 * pushed to cloud storage. Handlers return plain strings, and any exception becomes a failure
 * message rather than an HTTP error.
 */
package org.springframework.security.saml.web;

import com.dravozo.cloud.adaptor.CloudService;
import com.dravozo.enviroinment.utils.CommonConstant;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.IDPEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

/**
 * Each request builds its own configuration and MetadataUtil, so only the injected parser pool and
 * metadata manager are shared between requests.
 */
@Controller
@RequestMapping(value = "/exterrosso/saml/web/metadataupload")
public class MetadataFileUpload {

	protected final static Logger log = LoggerFactory.getLogger(MetadataFileUpload.class);

	/**
	 * Supplies DOM builders for incoming metadata and is also handed to every MetadataUtil that
	 * registers providers.
	 */
	@Autowired
	private StaticBasicParserPool parserPool;

	/**
	 * Shared manager: after each provider is added, its known IdP entity names are checked, and
	 * for an existing tenant its tenant-to-IdP map is pruned.
	 */
	@Autowired
	private CustomCachingMetadataManager metadata;

	/**
	 * Joins basePath and fileName by plain concatenation, so basePath must end with a separator.
	 * Throws IOException unless the canonical parent of the result equals the canonical parent of
	 * basePath + "metadata.xml". With basePath "/cfg/md/", "acme_1.xml" resolves under /cfg/md and
	 * passes, while "../acme_1.xml" resolves to /cfg and is rejected. The file is neither created
	 * nor checked for existence.
	 */
	private static File metadataFile(String basePath, String fileName) throws IOException {
		File target = new File(basePath + fileName);
		File targetParent = target.getCanonicalFile().getParentFile();
		File expectedParent = new File(basePath + "metadata.xml").getCanonicalFile().getParentFile();
		// The null branch covers a path that resolves to a filesystem root, which has no parent;
		// equal parents, including both null, pass.
		if (targetParent == null ? expectedParent != null : !targetParent.equals(expectedParent)) {
			throw new IOException("Invalid metadata file name: " + fileName);
		}
		return target;
	}

	/**
	 * Fixed-response liveness probe that touches no configuration or metadata.
	 */
	@RequestMapping(value = "/health", method = RequestMethod.GET)
	@ResponseBody
	public String healthCheck() {
		return "SUCCESS";
	}

	/**
	 * Stores each uploaded file as <tenant>_<n>.xml under basePath, registers it, then writes the
	 * tenant entry with metaType "F" and an empty httpURL. Processing stops at the first invalid,
	 * mismatched, empty or unloadable file and returns a message; files stored and registered
	 * before that point stay in place.
	 */
	@RequestMapping(value = "/fileupload", method = RequestMethod.POST)
	public @ResponseBody String handleFileUpload(
			@RequestParam("tenantIDPMetadata") MultipartFile[] files,
			@RequestParam("tenant") String tenant,
			@RequestParam("idpEntity") String idpEntity,
			@RequestParam("idpDiscoveryEnabled") String idpDiscoveryEnabled,
			@RequestParam("isFromdsarPortal") String isFromdsarPortal,
			@RequestParam("isWantAssertionSigned") String isWantAssertionSigned,
			@RequestParam("isRequestSigned") String isRequestSigned,
			@RequestParam("jsonObject") String object) {

		log.info("Entering into handleFileUpload");

		String name = null;

		try {

			// The configuration is reread from disk on every request, so changes saved by earlier
			// requests are picked up.
			String filePath = CommonConstant.CONFIG_PATH.concat(File.separator)
					.concat("config.properties");

			log.info("Entering into handleFileUpload filePath {}", filePath);

			PropertiesConfiguration prop = new PropertiesConfiguration(filePath);
			// With list splitting disabled, comma-joined values such as tenants and idpMetadata
			// stay single strings; refresh reloads the file so the values read by the constructor
			// are reparsed under this setting.
			prop.setDelimiterParsingDisabled(true);
			prop.refresh();

			// Trust and signature checks default to off when their keys are absent.
			MetadataUtil mdu = new MetadataUtil(parserPool, prop.getBoolean("metadataTrustCheck", false),
					prop.getBoolean("metadataRequireSignature", false), metadata);

			log.info("Entering into handleFileUpload...");

			// A case-insensitive "true" switches to a separate tenant id: "acme" becomes
			// "acme_dsar", which then names the stored files and the property keys. Any other
			// value leaves the tenant unchanged.
			if (isFromdsarPortal != null && !"".equalsIgnoreCase(isFromdsarPortal)
					&& "true".equalsIgnoreCase(isFromdsarPortal)) {
				tenant = tenant.concat("_").concat("dsar");
			}

			// count numbers the files from 1 in request order, tenantMDName collects their stored
			// names, and type is written as the tenant's metaType.
			int count = 0;
			String tenantMDName = "";
			String idpEntityDetails = "";
			String type = "F";

			// Caller ids are trimmed, blanks are dropped and duplicates are merged, so "a, b,,a"
			// gives {a, b}. An empty set turns off the entityID match check below.
			Set<String> idpEntitys = new HashSet<String>(
					Arrays.stream(idpEntity.split(",")).map(String::trim).filter(e -> !e.isEmpty())
							.collect(Collectors.toSet()));

			// name is still null here, so the message reads "Failed to upload null ...". An empty
			// array skips the loop and goes straight to the tenant update.
			if (files == null) {
				log.error("Failed to upload " + name + " because the file was empty in handleFileUpload");
				return "Failed to upload " + name + " because the file was empty.";
			}

			for (MultipartFile file : files) {

				// Set before any check, so later failure messages and the catch block name the
				// file being processed.
				name = file.getOriginalFilename();

				count++;

				if (!file.isEmpty()) {

					DocumentBuilder dBuilder = parserPool.getBuilder();

					// Malformed XML throws here and is reported through the catch block.
					Document doc = dBuilder.parse(file.getInputStream());

					doc.getDocumentElement().normalize();

					// DOM returns an empty string for a missing attribute, so a root element
					// without entityID fails here; only the root element is inspected.
					if (doc.getDocumentElement().getAttribute("entityID") == null
							|| "".equals(doc.getDocumentElement().getAttribute("entityID"))) {
						log.error("Not a valid IDP metadata found");
						return "Not a valid IDP metadata";
					} else {
						// Only the caller's side is trimmed, so the metadata entityID must match
						// an entered id exactly.
						if (doc.getDocumentElement().getAttribute("entityID") != null
								&& !idpEntitys.isEmpty() && !idpEntitys
										.contains(doc.getDocumentElement().getAttribute("entityID"))) {
							log.error("Found IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.");
							return "IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.";
						}
					}

					// For tenant "acme" the second file becomes "acme_2". A later upload for the
					// same tenant produces the same names, and transferTo replaces the existing
					// files.
					String newMetadataFileName = tenant.concat("_") + count;

					// toString on a missing basePath throws NullPointerException, which the catch
					// turns into a failure message.
					File newMetadata = metadataFile(prop.getProperty("basePath").toString(),
							newMetadataFileName + ".xml");

					// Written to disk before registration, because the provider below reads from
					// this same path.
					file.transferTo(newMetadata);

					log.info("Uploading Metada file to S3 bucket File name :  {}", newMetadata.getName());

					// The copy goes to the metadata folder under the config location before
					// loading is confirmed; the failure branch below deletes only the local file.
					CloudService.getInstance().uploadFilesTOCloud(newMetadata,
							EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION.concat("/")
									.concat("metadata"));

					// Builds a comma-separated list in upload order: "acme_1.xml", then
					// "acme_1.xml,acme_2.xml".
					if (tenantMDName != null && "".equals(tenantMDName)) {
						tenantMDName = newMetadataFileName.concat(".xml");
					} else {
						tenantMDName = tenantMDName.concat(",")
								.concat(newMetadataFileName.concat(".xml"));
					}

					// The tenant reaches MetadataUtil through this field, assigned before each
					// provider is added.
					mdu.tenantId = tenant;

					// Registers a file-backed provider on the path written above.
					MetadataProvider mp = mdu.addMetadataProvider("file",
							prop.getProperty("basePath") + newMetadataFileName + ".xml");

					// Loading is confirmed by looking up the entityID in the manager. If it is
					// absent, the provider is removed under this tenant, the manager is refreshed,
					// the local file is deleted and an error is returned.
					if (!metadata.getIDPEntityNames()
							.contains(doc.getDocumentElement().getAttribute("entityID"))) {
						metadata.setTenantId(tenant);
						metadata.removeMetadataProvider(mp);
						metadata.refreshMetadata();
						if (!new File(prop.getProperty("basePath") + newMetadataFileName + ".xml")
								.delete()) {
							log.error("File delete failed");
						}
						// Reports the caller-supplied id set, not the entityID read from the
						// metadata.
						return "Problem loading IDP metadata with entityID - " + idpEntitys;
					}
				} else {
					// An empty part aborts the whole request, even after earlier files were
					// stored.
					log.error("File Should not be empty or null " + name);
					return "File Should not be empty or null " + name;
				}
			}

			// Tenant settings are written only when the config already has a tenants key;
			// otherwise execution falls past this block to the final message.
			if (prop.getProperty("tenants") != null) {
				// Existing ids are deduplicated but not trimmed before the contains checks below,
				// while the rebuilt list is trimmed; set iteration decides the new order.
				Set<String> setofTenantIds = new HashSet<String>(Arrays
						.stream(prop.getProperty("tenants").toString().split(","))
						.collect(Collectors.toSet()));

				String tenantIDs = "";

				for (String tenantid : setofTenantIds) {
					if ("".equals(tenantIDs)) {
						tenantIDs = tenantid.trim();
					} else {
						tenantIDs = tenantIDs.concat(",").concat(tenantid.trim());
					}
				}

				// Joins the entity ids with commas; the order follows HashSet iteration, not input
				// order.
				for (String idp : idpEntitys) {
					if ("".equals(idpEntityDetails)) {
						idpEntityDetails = idp.trim();
					} else {
						idpEntityDetails = idpEntityDetails.concat(",").concat(idp.trim());
					}
				}

				// A new tenant is appended to the end of the rebuilt list.
				if (!setofTenantIds.contains(tenant)) {

					tenantIDs = tenantIDs.concat(",").concat(tenant);

					prop.setProperty("tenants", tenantIDs);

					// Mirrors the tenant list into a JVM-wide system property, visible to any code
					// in the same JVM.
					System.setProperty("tenant_details", tenantIDs);
					// Puts a blank line before this tenant's idpMetadata key when the file is
					// saved.
					prop.getLayout().setBlancLinesBefore(tenant + ".idpMetadata", 1);
					// addProperty appends a value to the key rather than replacing it.
					prop.addProperty(tenant + ".idpEntity",
							idpEntityDetails);
					prop.addProperty(tenant + ".idpMetadata", tenantMDName);
					prop.addProperty(tenant + ".metaType", type);
					prop.addProperty(tenant + ".httpURL",
							"");

					prop.addProperty(
							tenant + ".idpDiscoveryEnabled",
							idpDiscoveryEnabled);
					prop.addProperty(tenant + ".isdsarEnambled",
							isFromdsarPortal);
					prop.addProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);
					prop.addProperty(
							tenant + ".isRequestSigned",
							isRequestSigned);

					String userIdpToken = "";
					String custodianIdpToken = "";
					String additionalIdpToken = "";
					String idpLogoutURL = "";

					// jsonObject must be valid JSON text. A parse error is caught and returned
					// after the keys above were added in memory but before save, so the file on
					// disk is unchanged.
					JSONObject objectExtra = new JSONObject(object);
					if (objectExtra != null) {

						// Each optional key defaults to an empty string when absent; getString
						// converts the value to text.
						if (objectExtra.has("userIdpToken")
								&& objectExtra.get("userIdpToken") != null) {
							userIdpToken = objectExtra.getString("userIdpToken");
						}

						if (objectExtra.has("custodianIdpToken")
								&& objectExtra.get("custodianIdpToken") != null) {
							custodianIdpToken = objectExtra.getString("custodianIdpToken");
						}

						if (objectExtra.has("additionalIdpToken")
								&& objectExtra.get("additionalIdpToken") != null) {
							additionalIdpToken = objectExtra.getString("additionalIdpToken");
						}

						if (objectExtra.has("idpLogoutURL")
								&& objectExtra.get("idpLogoutURL") != null) {
							idpLogoutURL = objectExtra.getString("idpLogoutURL");
						}
					}

					// Each token is written both to the config and as a system property under the
					// same key.
					prop.addProperty(
							tenant + ".userIdpToken",
							userIdpToken);

					System.setProperty(
							tenant + ".userIdpToken",
							userIdpToken);

					prop.addProperty(
							tenant + ".custodianIdpToken",
							custodianIdpToken);

					System.setProperty(
							tenant + ".custodianIdpToken",
							custodianIdpToken);

					prop.addProperty(tenant + ".additionalIdpToken", additionalIdpToken);

					System.setProperty(tenant + ".additionalIdpToken", additionalIdpToken);

					prop.addProperty(
							tenant + ".idpLogoutURL",
							idpLogoutURL);

					System.setProperty(
							tenant + ".idpLogoutURL",
							idpLogoutURL);

					// The remaining settings are mirrored as system properties, so in-process
					// readers see them without rereading the file.
					System.setProperty(tenant + ".idpEntity",
							idpEntityDetails);
					System.setProperty(tenant + ".idpMetadata",
							tenantMDName);
					System.setProperty(tenant + ".metaType",
							type);
					System.setProperty(tenant + ".httpURL",
							"");

					System.setProperty(
							tenant + ".idpDiscoveryEnabled",
							idpDiscoveryEnabled);

					System.setProperty(
							tenant + ".isdsarEnambled",
							isFromdsarPortal);

					System.setProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);

					System.setProperty(
							tenant + ".isRequestSigned",
							isRequestSigned);

					// The properties file is written to disk only here, with every addition at
					// once.
					prop.save();
				} else if (setofTenantIds.contains(tenant)) {

					// An existing tenant keeps its place; only trimming and deduplication change
					// the published list.
					System.setProperty("tenant_details", tenantIDs);

					// Each key is cleared first because addProperty on a key that still exists
					// would add a second value instead of replacing it.
					prop.clearProperty(tenant + ".idpEntity");
					prop.clearProperty(tenant + ".idpMetadata");
					prop.clearProperty(tenant + ".metaType");
					prop.clearProperty(tenant + ".httpURL");
					prop.clearProperty(
							tenant + ".idpDiscoveryEnabled");
					prop.clearProperty(tenant + ".isdsarEnambled");
					prop.clearProperty(tenant + ".isWantAssertionSigned");
					prop.clearProperty(
							tenant + ".isRequestSigned");
					prop.clearProperty(tenant + ".userIdpToken");
					prop.clearProperty(
							tenant + ".custodianIdpToken");
					prop.clearProperty(
							tenant + ".additionalIdpToken");
					prop.clearProperty(
							tenant + ".idpLogoutURL");

					// Rewrites tenants with the trimmed, deduplicated list.
					prop.setProperty("tenants", tenantIDs);
					prop.getLayout().setBlancLinesBefore(tenant + ".idpMetadata", 1);

					prop.addProperty(tenant + ".idpEntity",
							idpEntityDetails);
					prop.addProperty(tenant + ".idpMetadata",
							tenantMDName);
					prop.addProperty(tenant + ".metaType", type);
					prop.addProperty(tenant + ".httpURL",
							"");

					prop.addProperty(
							tenant + ".idpDiscoveryEnabled",
							idpDiscoveryEnabled);
					prop.addProperty(tenant + ".isdsarEnambled",
							isFromdsarPortal);
					prop.addProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);
					prop.addProperty(
							tenant + ".isRequestSigned",
							isRequestSigned);

					String userIdpToken = "";
					String custodianIdpToken = "";
					String additionalIdpToken = "";
					String idpLogoutURL = "";

					// Same JSON handling as above; a parse failure returns before save, leaving
					// the file unchanged.
					JSONObject objectExtra = new JSONObject(object);
					if (objectExtra != null) {

						if (objectExtra.has("userIdpToken")
								&& objectExtra.get("userIdpToken") != null) {
							userIdpToken = objectExtra.getString("userIdpToken");
						}

						if (objectExtra.has("custodianIdpToken")
								&& objectExtra.get("custodianIdpToken") != null) {
							custodianIdpToken = objectExtra.getString("custodianIdpToken");
						}

						if (objectExtra.has("additionalIdpToken")
								&& objectExtra.get("additionalIdpToken") != null) {
							additionalIdpToken = objectExtra.getString("additionalIdpToken");
						}

						if (objectExtra.has("idpLogoutURL")
								&& objectExtra.get("idpLogoutURL") != null) {
							idpLogoutURL = objectExtra.getString("idpLogoutURL");
						}
					}

					prop.addProperty(
							tenant + ".userIdpToken",
							userIdpToken);

					System.setProperty(
							tenant + ".userIdpToken",
							userIdpToken);

					prop.addProperty(
							tenant + ".custodianIdpToken",
							custodianIdpToken);

					System.setProperty(
							tenant + ".custodianIdpToken",
							custodianIdpToken);

					prop.addProperty(tenant + ".additionalIdpToken", additionalIdpToken);

					System.setProperty(tenant + ".additionalIdpToken", additionalIdpToken);

					prop.addProperty(
							tenant + ".idpLogoutURL",
							idpLogoutURL);

					System.setProperty(
							tenant + ".idpLogoutURL",
							idpLogoutURL);

					System.setProperty(tenant + ".idpEntity",
							idpEntityDetails);
					System.setProperty(tenant + ".idpMetadata",
							tenantMDName);
					System.setProperty(tenant + ".metaType",
							type);
					System.setProperty(tenant + ".httpURL",
							"");

					System.setProperty(
							tenant + ".idpDiscoveryEnabled",
							idpDiscoveryEnabled);

					System.setProperty(
							tenant + ".isdsarEnambled",
							isFromdsarPortal);

					System.setProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);

					System.setProperty(
							tenant + ".isRequestSigned",
							isRequestSigned);

					// For an existing tenant with explicit ids, this drops from the manager's
					// tenant-to-IdP set any entity not listed and keeps the set's order: cached
					// {A, B, C} with ids {A, C} leaves {A, C}. With no ids the map is left
					// untouched.
					Map<String, Set<IDPEntity>> tenantMD = metadata.getTenantIDPName();

					if (tenantMD.containsKey(tenant) && !idpEntitys.isEmpty()) {
						Set<IDPEntity> lstTenantMD = tenantMD.get(tenant);
						Set<IDPEntity> emtTenantMD = new LinkedHashSet<IDPEntity>();
						for (IDPEntity idp : lstTenantMD) {
							if (idpEntitys.contains(idp.getEntityID())) {
								emtTenantMD.add(idp);
							}
						}

						// Replaces the entry in the map returned by the manager, then hands that
						// map back to it.
						tenantMD.put(tenant, emtTenantMD);
						metadata.setTenantIDPName(tenantMD);
					}
					prop.save();
				}
				log.info("Uploading Config file to S3 bucket File path {} ", filePath);

				// Uploads the saved config to the root of the config location, after the metadata
				// files went to its metadata folder.
				CloudService.getInstance().uploadFilesTOCloud(new File(filePath),
						EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION);

				return "SUCCESS";
			}

		} catch (Exception e) {
			// name is the last file started, or null if none was. e.getMessage() may be null,
			// which then appears as text.
			log.error("Failed to upload " + name + "handleFileUpload", e);
			return "Failed to upload " + name + " => " + e.getMessage();
		}
		// Also reached when the tenants key is missing, including after files were stored and
		// registered.
		log.error("Failed to upload " + name + " because the file was empty.");
		return "Failed to upload " + name + " because the file was empty.";
	}

	/**
	 * Same flow as the file upload, but each comma-separated URL is fetched and parsed, then
	 * registered as an HTTP-backed provider backed by <tenant>_<n>.xml. The tenant entry gets
	 * metaType "URL" and an httpURL listing the accepted URLs.
	 */
	@RequestMapping(value = "/urlupload", method = RequestMethod.POST)
	public @ResponseBody String handleURLUpload(
			@RequestParam("metadataDownloadURL") String metadataDownloadURL,
			@RequestParam("tenant") String tenant,
			@RequestParam("idpEntity") String idpEntity,
			@RequestParam("idpDiscoveryEnabled") String idpDiscoveryEnabled,
			@RequestParam("isFromdsarPortal") String isFromdsarPortal,
			@RequestParam("isWantAssertionSigned") String isWantAssertionSigned,
			@RequestParam("isRequestSigned") String isRequestSigned,
			@RequestParam("jsonObject") String object) {

		log.info("Entering into handleURLUpload");

		try {

			String type = "URL";

			String filePath = CommonConstant.CONFIG_PATH.concat(File.separator)
					.concat("config.properties");

			log.info("Entering into handleURLUpload filePath {} ", filePath);

			PropertiesConfiguration prop = new PropertiesConfiguration(filePath);
			prop.setDelimiterParsingDisabled(true);
			prop.refresh();

			// Same tenant switch as the file upload: "acme" becomes "acme_dsar".
			if (isFromdsarPortal != null && !"".equalsIgnoreCase(isFromdsarPortal)
					&& "true".equalsIgnoreCase(isFromdsarPortal)) {
				tenant = tenant.concat("_").concat("dsar");
			}

			MetadataUtil mdu = new MetadataUtil(parserPool, prop.getBoolean("metadataTrustCheck", false),
					prop.getBoolean("metadataRequireSignature", false), metadata);

			int count = 0;
			String tenantMDName = "";
			String idpEntityDetails = "";
			String metadataURLS = "";

			// Trimmed, non-blank, deduplicated ids; an empty set turns off the entityID match
			// check.
			Set<String> idpEntitys = new HashSet<String>(
					Arrays.stream(idpEntity.split(",")).map(String::trim).filter(e -> !e.isEmpty())
							.collect(Collectors.toSet()));

			if (metadataDownloadURL != null && !"".equals(metadataDownloadURL)) {
				Set<String> metadataDownloadURLS = new HashSet<String>(Arrays
						.stream(metadataDownloadURL.split(","))
						.collect(Collectors.toSet()));

				for (String url : metadataDownloadURLS) {
					count++;

					// Only http and https are accepted, with the scheme compared
					// case-insensitively.
					if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
						log.error("Not a valid IDP metadata URL");
						return "Not a valid IDP metadata";
					}

					DocumentBuilder dBuilder = parserPool.getBuilder();

					// Fetches and parses the URL directly; network and parse errors go to the
					// catch block.
					Document doc = dBuilder.parse(url);

					doc.getDocumentElement().normalize();

					// A missing or empty root entityID fails, as in the file upload.
					if (doc.getDocumentElement().getAttribute("entityID") == null
							|| "".equals(doc.getDocumentElement().getAttribute("entityID"))) {
						log.error("Not a valid IDP metadata found");
						return "Not a valid IDP metadata";
					} else {
						if (doc.getDocumentElement().getAttribute("entityID") != null
								&& !idpEntitys.isEmpty() && !idpEntitys
										.contains(doc.getDocumentElement().getAttribute("entityID"))) {
							log.error("Found IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.");
							return "IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.";
						}
					}

					String newMetadataFileName = tenant.concat("_") + count;

					// The result is discarded: the call is made only so an invalid name throws
					// before registration. String.valueOf turns a missing basePath into the text
					// "null" instead of throwing.
					metadataFile(String.valueOf(prop.getProperty("basePath")), newMetadataFileName + ".xml");

					if (tenantMDName != null && "".equals(tenantMDName)) {
						tenantMDName = newMetadataFileName.concat(".xml");
					} else {
						tenantMDName = tenantMDName.concat(",")
								.concat(newMetadataFileName.concat(".xml"));
					}

					// The tenant reaches MetadataUtil through this field before the provider is
					// added.
					mdu.tenantId = tenant;

					// The timeout comes from requestTimeout, or 5000 when blank, and the last
					// argument is the local backing file path. A non-numeric value throws
					// NumberFormatException, which the catch block reports.
					MetadataProvider mp = mdu.addMetadataProvider("httpfile", url,
							Integer.parseInt(StringUtils.isBlank(prop.getString("requestTimeout")) ? "5000"
									: prop.getString("requestTimeout")),
							prop.getProperty("basePath") + newMetadataFileName + ".xml");

					// If the manager does not know the entityID, the provider is removed, the
					// manager refreshed, the backing file deleted and the caller's ids reported.
					if (!metadata.getIDPEntityNames()
							.contains(doc.getDocumentElement().getAttribute("entityID"))) {
						metadata.setTenantId(tenant);
						metadata.removeMetadataProvider(mp);
						metadata.refreshMetadata();
						if (!new File(prop.getProperty("basePath") + newMetadataFileName + ".xml")
								.delete()) {
							log.info("File delete failed");
						}
						return "Problem loading IDP metadata with entityID - " + idpEntitys;
					}

					// Only URLs that passed every check are appended, in processing order.
					if ("".equals(metadataURLS)) {
						metadataURLS = url;
					} else {
						metadataURLS = metadataURLS.concat(",").concat(url);
					}
				}
				// When the tenants key is missing, the config update is skipped, but the config is
				// still uploaded and SUCCESS is returned.
				if (prop.getProperty("tenants") != null) {
					Set<String> setofTenantIds = new HashSet<String>(Arrays
							.stream(prop.getProperty("tenants").toString().split(","))
							.collect(Collectors.toSet()));

					String tenantIDs = "";

					for (String tenantid : setofTenantIds) {
						if ("".equals(tenantIDs)) {
							tenantIDs = tenantid.trim();
						} else {
							tenantIDs = tenantIDs.concat(",").concat(tenantid.trim());
						}
					}

					for (String idp : idpEntitys) {
						if ("".equals(idpEntityDetails)) {
							idpEntityDetails = idp.trim();
						} else {
							idpEntityDetails = idpEntityDetails.concat(",").concat(idp.trim());
						}
					}

					// A new tenant is appended; httpURL records the accepted URLs.
					if (!setofTenantIds.contains(tenant)) {
						tenantIDs = tenantIDs.concat(",").concat(tenant);

						System.setProperty("tenant_details", tenantIDs);

						prop.setProperty("tenants", tenantIDs);
						prop.getLayout().setBlancLinesBefore(
								tenant + ".idpMetadata", 1);
						prop.addProperty(
								tenant + ".idpEntity",
								idpEntityDetails);
						prop.addProperty(
								tenant + ".idpMetadata",
								tenantMDName);
						prop.addProperty(
								tenant + ".metaType",
								type);
						prop.addProperty(
								tenant + ".httpURL",
								metadataURLS);

						prop.addProperty(tenant + ".idpDiscoveryEnabled", idpDiscoveryEnabled);
						prop.addProperty(tenant + ".isdsarEnambled", isFromdsarPortal);
						prop.addProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);
						prop.addProperty(tenant + ".isRequestSigned", isRequestSigned);

						String userIdpToken = "";
						String custodianIdpToken = "";
						String additionalIdpToken = "";
						String idpLogoutURL = "";

						// Invalid JSON throws before save, leaving the file unchanged.
						JSONObject objectExtra = new JSONObject(object);
						if (objectExtra != null) {

							if (objectExtra.has("userIdpToken")
									&& objectExtra.get("userIdpToken") != null) {
								userIdpToken = objectExtra.getString("userIdpToken");
							}

							if (objectExtra.has("custodianIdpToken")
									&& objectExtra.get("custodianIdpToken") != null) {
								custodianIdpToken = objectExtra.getString("custodianIdpToken");
							}

							if (objectExtra.has("additionalIdpToken")
									&& objectExtra.get("additionalIdpToken") != null) {
								additionalIdpToken = objectExtra.getString("additionalIdpToken");
							}

							if (objectExtra.has("idpLogoutURL")
									&& objectExtra.get("idpLogoutURL") != null) {
								idpLogoutURL = objectExtra.getString("idpLogoutURL");
							}
						}

						prop.addProperty(tenant + ".userIdpToken", userIdpToken);

						System.setProperty(tenant + ".userIdpToken", userIdpToken);

						prop.addProperty(tenant + ".custodianIdpToken", custodianIdpToken);

						System.setProperty(tenant + ".custodianIdpToken", custodianIdpToken);

						prop.addProperty(tenant + ".additionalIdpToken", additionalIdpToken);

						System.setProperty(tenant + ".additionalIdpToken", additionalIdpToken);

						prop.addProperty(tenant + ".idpLogoutURL", idpLogoutURL);

						System.setProperty(tenant + ".idpLogoutURL", idpLogoutURL);

						System.setProperty(
								tenant + ".idpEntity",
								idpEntityDetails);
						System.setProperty(
								tenant + ".idpMetadata",
								tenantMDName);
						System.setProperty(
								tenant + ".metaType",
								type);
						System.setProperty(
								tenant + ".httpURL",
								metadataURLS);

						System.setProperty(tenant + ".idpDiscoveryEnabled", idpDiscoveryEnabled);

						System.setProperty(tenant + ".isdsarEnambled", isFromdsarPortal);

						System.setProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);

						System.setProperty(tenant + ".isRequestSigned", isRequestSigned);

						// The only disk write of the config on this branch.
						prop.save();

					} else if (setofTenantIds.contains(tenant)) {

						// Existing tenant: republishes the trimmed, deduplicated list.
						System.setProperty("tenant_details", tenantIDs);

						// Clearing first keeps addProperty from adding a second value to keys that
						// already exist.
						prop.clearProperty(
								tenant + ".idpEntity");
						prop.clearProperty(
								tenant + ".idpMetadata");
						prop.clearProperty(
								tenant + ".metaType");
						prop.clearProperty(
								tenant + ".httpURL");
						prop.clearProperty(tenant + ".idpDiscoveryEnabled");
						prop.clearProperty(tenant + ".isdsarEnambled");
						prop.clearProperty(tenant + ".isWantAssertionSigned");
						prop.clearProperty(tenant + ".isRequestSigned");
						prop.clearProperty(tenant + ".userIdpToken");
						prop.clearProperty(tenant + ".custodianIdpToken");
						prop.clearProperty(tenant + ".additionalIdpToken");
						prop.clearProperty(tenant + ".idpLogoutURL");

						prop.setProperty("tenants", tenantIDs);

						prop.getLayout().setBlancLinesBefore(
								tenant + ".idpMetadata", 1);

						prop.addProperty(
								tenant + ".idpEntity",
								idpEntityDetails);
						prop.addProperty(
								tenant + ".idpMetadata",
								tenantMDName);
						prop.addProperty(
								tenant + ".metaType",
								type);
						prop.addProperty(
								tenant + ".httpURL",
								metadataURLS);

						prop.addProperty(tenant + ".idpDiscoveryEnabled", idpDiscoveryEnabled);
						prop.addProperty(tenant + ".isdsarEnambled", isFromdsarPortal);
						prop.addProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);
						prop.addProperty(tenant + ".isRequestSigned", isRequestSigned);

						String userIdpToken = "";
						String custodianIdpToken = "";
						String additionalIdpToken = "";
						String idpLogoutURL = "";

						// Same optional-key handling: absent keys become empty strings.
						JSONObject objectExtra = new JSONObject(object);
						if (objectExtra != null) {

							if (objectExtra.has("userIdpToken")
									&& objectExtra.get("userIdpToken") != null) {
								userIdpToken = objectExtra.getString("userIdpToken");
							}

							if (objectExtra.has("custodianIdpToken")
									&& objectExtra.get("custodianIdpToken") != null) {
								custodianIdpToken = objectExtra.getString("custodianIdpToken");
							}

							if (objectExtra.has("additionalIdpToken")
									&& objectExtra.get("additionalIdpToken") != null) {
								additionalIdpToken = objectExtra.getString("additionalIdpToken");
							}

							if (objectExtra.has("idpLogoutURL")
									&& objectExtra.get("idpLogoutURL") != null) {
								idpLogoutURL = objectExtra.getString("idpLogoutURL");
							}
						}

						prop.addProperty(tenant + ".userIdpToken", userIdpToken);

						System.setProperty(tenant + ".userIdpToken", userIdpToken);

						prop.addProperty(tenant + ".custodianIdpToken", custodianIdpToken);

						System.setProperty(tenant + ".custodianIdpToken", custodianIdpToken);

						prop.addProperty(tenant + ".additionalIdpToken", additionalIdpToken);

						System.setProperty(tenant + ".additionalIdpToken", additionalIdpToken);

						prop.addProperty(tenant + ".idpLogoutURL", idpLogoutURL);

						System.setProperty(tenant + ".idpLogoutURL", idpLogoutURL);

						System.setProperty(
								tenant + ".idpEntity",
								idpEntityDetails);
						System.setProperty(
								tenant + ".idpMetadata",
								tenantMDName);
						System.setProperty(
								tenant + ".metaType",
								type);
						System.setProperty(
								tenant + ".httpURL",
								metadataURLS);

						System.setProperty(
								tenant + ".idpDiscoveryEnabled",
								idpDiscoveryEnabled);

						System.setProperty(
								tenant + ".isdsarEnambled",
								isFromdsarPortal);

						System.setProperty(tenant + ".isWantAssertionSigned", isWantAssertionSigned);

						System.setProperty(
								tenant + ".isRequestSigned",
								isRequestSigned);

						// Prunes the manager's tenant-to-IdP set to the listed entity ids, keeping
						// order; with no ids it is untouched.
						Map<String, Set<IDPEntity>> tenantMD = metadata.getTenantIDPName();

						if (tenantMD.containsKey(tenant) && !idpEntitys.isEmpty()) {
							Set<IDPEntity> lstTenantMD = tenantMD.get(tenant);
							Set<IDPEntity> emtTenantMD = new LinkedHashSet<IDPEntity>();
							for (IDPEntity idp : lstTenantMD) {
								if (idpEntitys.contains(idp.getEntityID())) {
									emtTenantMD.add(idp);
								}
							}

							tenantMD.put(tenant, emtTenantMD);
							metadata.setTenantIDPName(tenantMD);
						}
						// Writes all the replaced keys to disk in one save.
						prop.save();
					}
				}

				// Reached whether or not the tenants key existed.
				CloudService.getInstance().uploadFilesTOCloud(new File(filePath),
						EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION);

				log.info("Successfully exit handleURLUpload");
				return "SUCCESS";
			}
			// Returned for a null or empty URL list, before any parsing.
			log.error("Metadata Download URL should not be empty or null");
			return "Metadata Download URL should not be empty or null";

		} catch (Exception e) {
			log.error("exit handleURLUpload 2", e);
			// Any failure, including a mismatched or unreachable URL, returns its exception
			// message.
			return "Failed to upload metadata. Reason: " + e.getMessage();
		}
	}
}
