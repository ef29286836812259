/*
 * Writes a one-time dump of resolved settings to the log, and in doing so forces the Config,
 * CommonConfig and AWSConfig holder classes to load.
 */
package com.dravozo.enviroinment.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dravozo.enviroinment.utils.EnviroinmentVariables.AWSConfig;
import com.dravozo.enviroinment.utils.EnviroinmentVariables.CommonConfig;
import com.dravozo.enviroinment.utils.EnviroinmentVariables.Config;

public class LogMetrics {
	private static final Logger log = LoggerFactory.getLogger(LogMetrics.class);

	/**
	 * Reading these fields initializes their holder classes, so a missing port or an exception
	 * from decrypt shows up as an error from this call. Password, SAML secret and access key
	 * fields are left out of the output.
	 */
	public static void logEnviroinmentProperties() {
		log.info("********************PRINT ENVIROINMENT PROPERTIES********************");
		log.info("CUSTOM_SAML_HOME_PATH : {}", CommonConfig.CUSTOM_SAML_HOME_PATH);
		// First touch of Config, which resolves every Config field at once, not only the ones
		// logged.
		log.info("METADATA_GEN {}", Config.METADATA_GEN);
		log.info("PROTOCAL : {}", Config.PROTOCAL);
		log.info("AUTH_ALGORITHM_TYPE : {}", Config.AUTH_ALGORITHM_TYPE);
		log.info("PROVIDER_CONTEXT_PATH : {}", Config.PROVIDER_CONTEXT_PATH);
		log.info("SERVER_PORT : {}", Config.PROVIDER_SERVER_PORT);
		log.info("SERVER_DNS_NAME : {}", Config.PROVIDERS_SERVER_NAME);
		log.info("SERVER_SSL_JKS_NAME : {}", Config.SSL_JKS_NAME);
		log.info("SERVER_SSL_KEYALIAS : {}", Config.SSL_KEY_ALIAS);
		log.info("SERVER_SSL_KEYSTORETYPE : {}", Config.SSL_KEYSTORE_TYPE);
		log.info("CLOUD_TYPE : {}", CommonConfig.CLOUD_TYPE);
		log.info("APP_BASE_URL_PATH : {}", Config.APP_BASE_URL_PATH);
		log.info("IS_ONPERM : {}", Config.IS_ONPERM);
		log.info("TENANT_ID : {}", Config.TENANT_ID);
		log.info("********************PRINT ENVIROINMENT PROPERTIES AWS PROPERTIES********************");
		// First access to AWSConfig, which also decrypts both AWS key fields although neither is
		// logged.
		log.info("AWS_REGION : {}", AWSConfig.AWS_REGION);
		log.info("AWS_BUCKET_NAME : {}", AWSConfig.AWS_BUCKET_NAME);
		log.info("S3_CONFIG_LOCATION : {}", AWSConfig.S3_CONFIG_LOCATION);
		log.info("DRAVOZO_CLOUDWATCH_REGION : {} ", AWSConfig.DRAVOZO_CLOUDWATCH_REGION);
	}
}
