/*
 * Accepts SAML IDP metadata for a tenant, either as an uploaded file or as an HTTP(S) URL, checks
 * that its root entityID matches the entered one, loads it into the shared metadata manager and
 * records the tenant in config.properties. Both endpoints re-read config.properties on every
 * request and build a MetadataUtil from its trust and signature flags. After loading, they check
 * the manager's IDP entity names to decide whether to keep or unload the new provider. On success
 * the properties file is saved and copied to cloud storage, and file uploads also copy the
 * metadata XML there. Tenant names pass through checkInsideBasePath before a metadata file path
 * built from them is used.
 */
package org.springframework.security.saml.web;

import com.dravozo.cloud.adaptor.CloudService;
import com.dravozo.enviroinment.utils.CommonConstant;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

@Controller
@RequestMapping(value = "/saml/web/tenantreload")
public class TenantReload {

	protected static final Logger log = LoggerFactory.getLogger(TenantReload.class);
	
	/**
	 * Shared with MetadataUtil; its builders parse the incoming metadata for the entityID check.
	 */
	@Autowired
	private StaticBasicParserPool parserPool;

	/**
	 * Holds the loaded metadata providers; its IDP entity names are the test for whether a newly
	 * added provider actually loaded.
	 */
	@Autowired
	private CustomCachingMetadataManager metadata;

	/**
	 * Returns a plain-text status: "SUCCESS", a validation message, or a failure message carrying
	 * the exception text, since every exception is caught below. A new tenant gets a metadata file
	 * and config entries, and an already registered tenant whose IDP is currently loaded has its
	 * file and entries replaced.
	 */
	@RequestMapping(value = "/fileupload", method = RequestMethod.POST)
	@ResponseBody
	public String handleFileUpload(@RequestParam("fileField1") MultipartFile file,
			@RequestParam("tenant") String tenant,
			@RequestParam("type") String type,
			@RequestParam("typevalue") String typevalue,
			@RequestParam("idpEntity") String idpEntity) {

		log.info("Entering into handleFileUpload");
		
		String name = null;

		try {
			String filePath = CommonConstant.CONFIG_PATH.concat(File.separator)
					.concat("config.properties");
			log.info("Entering into  handleFileUpload filePath {} ", filePath);
			name = file.getOriginalFilename();

			PropertiesConfiguration prop = new PropertiesConfiguration(filePath);
			// Delimiter parsing is turned off before refresh so comma lists such as tenants come
			// back as one string, which the code splits itself; refresh then loads the file's
			// current contents.
			prop.setDelimiterParsingDisabled(true);
			prop.refresh();

			// The trust-check and signature flags default to false when their keys are absent.
			MetadataUtil mdu = new MetadataUtil(parserPool, prop.getBoolean("metadataTrustCheck", false),
					prop.getBoolean("metadataRequireSignature", false), metadata);
			mdu.tenantId = tenant;
			log.info("Entering into handleFileUpload getOriginalFilename {}", name);
			if (!file.isEmpty()) {

				DocumentBuilder dBuilder = parserPool.getBuilder();
				Document doc = dBuilder.parse(file.getInputStream());
				doc.getDocumentElement().normalize();
				// Only the root element's entityID is checked; an absent attribute yields an empty
				// string, which is rejected.
				if (doc.getDocumentElement().getAttribute("entityID").isEmpty()) {
					log.error(" Found Not a valid IDP metadata");
					return "Not a valid IDP metadata";
				} else if (!doc.getDocumentElement().getAttribute("entityID").equals(idpEntity.trim())) {
					log.error(
							"Found IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.");
					return "IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.";
				}

				if (prop.getProperty("tenants") != null) {

					// Tenants are matched as exact entries: "a,b" splits to [a, b], so tenant "a"
					// counts as registered and "ab" does not.
					List<String> list = Arrays.asList(prop.getProperty("tenants").toString().split(","));
					// Throws IOException, turned into a failure message by the catch, if the
					// tenant would place its .xml outside basePath.
					checkInsideBasePath(prop.getProperty("basePath"), tenant);
					if (!(list.contains(tenant))) {// tenant not registered yet
					
						File newMetadata = new File(prop.getProperty("basePath") + tenant + ".xml");
						// The upload is saved as basePath + tenant + ".xml" before loading,
						// because the provider below is added from that file path.
						file.transferTo(newMetadata);
						log.info( "Uploading Metada file to S3 bucket File name : {} ", newMetadata.getName());
						CloudService.getInstance().uploadFilesTOCloud(newMetadata,
								EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION.concat("/")
										.concat("metadata"));
						
						MetadataProvider mp = mdu.addMetadataProvider("file",
								prop.getProperty("basePath") + tenant + ".xml");

						// Entity names are read after adding the provider, so a missing entityID
						// means the file did not load as that IDP; the provider is then removed
						// and the file deleted so no partial registration remains.
						if (!metadata.getIDPEntityNames().contains(idpEntity.trim())) {
							// unloads metadata if invalid IDP.
							metadata.removeMetadataProvider(mp);
							metadata.refreshMetadata();
							if(!new File(prop.getProperty("basePath") + tenant + ".xml").delete())//to delete invalid metadata file
								log.error("File deletion failed");
							return "Problem loading IDP metadata with entityID - " + idpEntity;
						}
						String tenantIDs = "";
						// A comma is added only when the list is not empty: "" becomes "acme", and
						// "a,b" becomes "a,b,acme".
						if (!"".equals(prop.getString("tenants"))) {
							tenantIDs = prop.getString("tenants").concat(",");
						}
						tenantIDs = tenantIDs.concat(tenant);
						prop.setProperty("tenants", tenantIDs);
						// Asks the layout for one blank line before this tenant's idpMetadata
						// entry when the file is saved.
						prop.getLayout().setBlancLinesBefore(tenant + ".idpMetadata", 1);
						prop.addProperty(tenant + ".idpEntity", idpEntity.trim());
						prop.addProperty(tenant + ".idpMetadata", tenant + ".xml");
						prop.addProperty(tenant + ".metaType", type);
						// httpURL is stored empty because file-based metadata has no source URL.
						prop.addProperty(tenant + ".httpURL", "");
						// The properties are saved locally first, then that saved file is copied
						// to cloud storage.
						prop.save();
						log.info("Uploading Config file to S3 bucket File path {}", filePath);
						CloudService.getInstance().uploadFilesTOCloud(new File(filePath),
								EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION);
						return "SUCCESS";

					} 
					else if(list.contains(tenant)) {// update existing tenant's metadata as the newly uploaded one

						// A provider for the existing file path is created first so the same
						// object can be removed, and then re-added once the file is overwritten.
						MetadataProvider mp = mdu.addMetadataProvider("file",
								prop.getProperty("basePath") + tenant + ".xml");
						
						if(metadata.getIDPEntityNames().contains(idpEntity.trim())) {// IDP already loaded: replace its metadata with the uploaded file
							metadata.removeMetadataProvider(mp);
							metadata.refreshMetadata();
							if(!new File(prop.getProperty("basePath") + tenant + ".xml").delete())
								log.error("File Deletion failed");
							
							// All four keys are cleared before re-adding, because addProperty on
							// an existing key appends another value instead of replacing it.
							prop.clearProperty(tenant + ".idpEntity");//cleaning for previous ID
							prop.clearProperty(tenant + ".idpMetadata");
							prop.clearProperty(tenant + ".metaType");
							prop.clearProperty(tenant + ".httpURL");
							
							File updatedMetadada = new File(prop.getProperty("basePath") + tenant + ".xml"); 
							file.transferTo(updatedMetadada);
							log.info( "Uploading Metada file to S3 bucket File name : {} ", updatedMetadada.getName());
							CloudService.getInstance().uploadFilesTOCloud(updatedMetadada,
									EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION.concat("/")
											.concat("metadata"));
							
							// Re-adding the same provider after the new file is in place, then
							// refreshing, makes the manager read the uploaded metadata.
							metadata.addMetadataProvider(mp);
							metadata.refreshMetadata();
							prop.getLayout().setBlancLinesBefore(tenant + ".idpMetadata", 1);
							prop.addProperty(tenant + ".idpEntity", idpEntity.trim());
							prop.addProperty(tenant + ".idpMetadata", tenant + ".xml");
							prop.addProperty(tenant + ".metaType", type);
							prop.addProperty(tenant + ".httpURL", "");
							prop.save();
							log.info("Uploading updated Config file to S3 bucket File path {} ", filePath);
							CloudService.getInstance().uploadFilesTOCloud(new File(filePath),
									EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION);
							return "SUCCESS";
						} 
					}

				} 
				// Reached when the config has no tenants key, or when the tenant is registered but
				// the entered entityID is not among the loaded IDP names.
				return "Failed to upload " + name + " because the file was empty.";
			} else {
				log.error("Failed to upload " + name + " because the file was empty.");
				return "Failed to upload " + name + " because the file was empty.";
			}
		} catch (Exception e) {
			log.error("Failed to upload " + name + " => ",e);
			return "Failed to upload " + name + " => " + e.getMessage();
		}

	}
	
	/**
	 * Registers or refreshes an IDP whose metadata comes from an HTTP(S) URL, with a local copy at
	 * basePath + tenant + ".xml". The branch taken depends on whether the entered entityID is
	 * already loaded, not on the tenant parameter.
	 */
	@RequestMapping(value = "/urlupload", method = RequestMethod.POST)
	@ResponseBody
	public String handleURLUpload(
			@RequestParam("tenant") String tenant,
			@RequestParam("type") String type,
			@RequestParam("typevalue") String typevalue,
			@RequestParam("idpEntity") String idpEntity) {

		log.info("Entering into handleURLUpload");
		try {
			String filePath = CommonConstant.CONFIG_PATH.concat(File.separator).concat("config.properties");
			log.info("Entering into handleURLUpload filePath {}", filePath);

			PropertiesConfiguration prop = new PropertiesConfiguration(filePath);
			prop.setDelimiterParsingDisabled(true);
			prop.refresh();
			MetadataUtil mdu = new MetadataUtil(parserPool, prop.getBoolean("metadataTrustCheck", false),
					prop.getBoolean("metadataRequireSignature", false), metadata);

			if (!typevalue.toLowerCase().startsWith("http://") && !typevalue.toLowerCase().startsWith("https://")) {
				return "Not a valid IDP metadata";
			}
			DocumentBuilder dBuilder = parserPool.getBuilder();
			// The URL is parsed here only to compare its root entityID with the entered one.
			Document doc = dBuilder.parse(typevalue);
			doc.getDocumentElement().normalize();
			if (doc.getDocumentElement().getAttribute("entityID").isEmpty()) {
				return "Not a valid IDP metadata";
			} else if (!doc.getDocumentElement().getAttribute("entityID").equals(idpEntity.trim())) {
				return "IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.";
			}

			// Existing IDP: its provider is removed through MetadataUtil, and the owning tenant is
			// then taken from the config in place of the request value.
			if (metadata.getIDPEntityNames().contains(idpEntity.trim())) {
				mdu.removeMetadataProvider(idpEntity.trim());

				// The first key whose value equals the entityID, such as "acme.idpEntity",
				// supplies the tenant as the text before its first dot, here "acme"; if no key
				// matches, the request's tenant is kept.
				Iterator<String> keys = prop.getKeys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (prop.getString(key).equals(idpEntity.trim())) {
						tenant = key.split("\\.")[0];
						break;
					}
				}

				checkInsideBasePath(prop.getProperty("basePath"), tenant);
				if(!(new File(prop.getProperty("basePath") + tenant + ".xml").delete()))
					log.error("File Deletion Failed");
				
				mdu.tenantId = tenant;
				// The timeout comes from requestTimeout, or 5000 when that key is blank or absent;
				// a non-numeric value throws NumberFormatException, which the catch reports.
				MetadataProvider mp = mdu.addMetadataProvider("httpfile", typevalue,
						Integer.parseInt(
								StringUtils.isBlank(prop.getString("requestTimeout")) ? "5000" : prop.getString("requestTimeout")),
						prop.getProperty("basePath") + tenant + ".xml");

				if (!metadata.getIDPEntityNames().contains(idpEntity.trim())) {
					// unloads metadata if invalid idp.
					metadata.removeMetadataProvider(mp);
					metadata.refreshMetadata();
					if(!(new File(prop.getProperty("basePath") + tenant + ".xml").delete()))
						log.error("File Deletion Failed");
					
					// Only "tenant," is removed from the list, e.g. "a,acme,b," becomes "a,b,".
					prop.setProperty("tenants", prop.getString("tenants").replace(tenant + ",", ""));
					prop.clearProperty(tenant + ".idpEntity");
					prop.clearProperty(tenant + ".idpMetadata");
					prop.clearProperty(tenant + ".metaType");
					prop.clearProperty(tenant + ".httpURL");
					prop.save();
					return "Problem loading IDP metadata with entityID - " + idpEntity
							+ ". Metadata removed from system, please load a valid one.";
				}
				// setProperty replaces the stored values, so the existing entries are overwritten
				// rather than appended.
				prop.setProperty(tenant + ".metaType", type);
				prop.setProperty(tenant + ".httpURL", typevalue);
			} else {
				// A tenant name already in the list gets the current time in milliseconds
				// appended, keeping the new file and keys apart from the existing tenant's.
				if(Arrays.asList(prop.getString("tenants").split(",")).contains(tenant))
					tenant = tenant+new Date().getTime();
				checkInsideBasePath(prop.getProperty("basePath"), tenant);
				
				mdu.tenantId = tenant;
				MetadataProvider mp = mdu.addMetadataProvider("httpfile", typevalue,
						Integer.parseInt(
								StringUtils.isBlank(prop.getString("requestTimeout")) ? "5000" : prop.getString("requestTimeout")),
						prop.getProperty("basePath") + tenant + ".xml");

				if (!metadata.getIDPEntityNames().contains(idpEntity.trim())) {
					// unloads metadata if invalid idp.
					metadata.removeMetadataProvider(mp);
					metadata.refreshMetadata();
					if(!(new File(prop.getProperty("basePath") + tenant + ".xml").delete()))
						log.error("File Deletion get failed");
					
					return "Problem loading IDP metadata with entityID - " + idpEntity;
				}
				// One trailing comma is stripped and ",tenant," appended, so the list keeps a
				// trailing comma: "a,b," becomes "a,b,c,", and an empty list becomes ",c,".
				prop.setProperty("tenants", prop.getString("tenants").replaceAll(",$", "") + "," + tenant + ",");
				prop.getLayout().setBlancLinesBefore(tenant + ".idpMetadata", 1);
				prop.addProperty(tenant + ".idpMetadata", tenant + ".xml");
				prop.addProperty(tenant + ".metaType", type);
				prop.addProperty(tenant + ".httpURL", typevalue);
				prop.addProperty(tenant + ".idpEntity", idpEntity.trim());

			}
			// Both URL branches that reach here save and upload only the config; no metadata file
			// is copied to cloud storage on this path.
			prop.save();
			CloudService.getInstance().uploadFilesTOCloud(new File(filePath), EnviroinmentVariables.AWSConfig.S3_CONFIG_LOCATION);
			log.info("exit handleURLUpload 1");
			return "SUCCESS";    
		} catch (Exception e) {
			log.error("exit handleURLUpload 2",e);
			return "Failed to upload metadata. Reason: " + e.getMessage();
		}

	}

	/**
	 * basePath is used as a string prefix, so its directory is found by appending a dummy name and
	 * taking the parent: "/data/md/" gives "/data/md", and "/data/md" gives "/data". The target is
	 * canonicalised, resolving ".." and links, and must lie under that directory without equalling
	 * it. For example, tenant "../x" with "/data/md/" resolves to "/data/x.xml" and throws. A null
	 * basePath becomes the text "null".
	 */
	private static void checkInsideBasePath(Object basePath, String tenant) throws IOException {
		String base = String.valueOf(basePath);
		File baseDir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = new File(base + tenant + ".xml").getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
			throw new IOException("Invalid tenant: " + tenant);
		}
	}
	
	
}
