/*
 * Resolves deployment settings once, when each nested holder class first loads. Each value comes
 * from the environment variable named in EnviroinmentProperties or, when that is unset or empty,
 * from the JVM system property of the same name. Config holds server, SSL, protocol and SAML
 * settings; CommonConfig, GCPConfig and AWSConfig hold storage and cloud settings. Numbers are
 * parsed and some secrets go through SSOEncryptor.decrypt during that load, so a failure in any
 * field stops its whole holder class from loading, and later accesses to that class fail too.
 */
package com.dravozo.enviroinment.utils;

import org.springframework.security.saml.web.SSOEncryptor;

public class EnviroinmentVariables {

	/**
	 * Key names only. Each is looked up both as an environment variable and as a system property,
	 * so renaming a value here changes both lookups.
	 */
	private static final class EnviroinmentProperties {
		public static final String PROVIDER_SERVER_NAME = "SERVER_DNS_NAME";
		public static final String PROVIDER_CONTEXT_PATH = "SERVER_CONTEXTPATH";
		public static final String PROVIDER_SERVER_PORT = "SERVER_PORT";
		public static final String SSL_JKS_NAME = "SERVER_SSL_JKS_NAME";
		public static final String SSL_JKS_PASSWORD = "SERVER_SSL_JKS_PASSWORD";
		public static final String SSL_KEYSTORE_TYPE = "SERVER_SSL_KEYSTORETYPE";
		public static final String SSL_KEY_ALIAS = "SERVER_SSL_KEYALIAS";
		public static final String SSL_KEY_DEFAULT_ALIAS = "SSL_KEY_DEFAULT_ALIAS";
		public static final String METADATA_GEN = "METADATA_ENTITY_ID";
		public static final String CUSTOM_SAML_HOME_PATH = "SAML_HOME_PATH";

		/* AWS Details */
		public static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
		public static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
		public static final String AWS_BUCKET_NAME = "AWS_BUCKET_NAME";
		public static final String AWS_REGION = "REGION";
		public static final String S3_CONFIG_LOCATION = "S3_CONFIG_LOCATION";

		public static final String PROTOCAL = "PROTOCAL";
		public static final String AUTH_ALGORITHM_TYPE = "AUTH_ALGORITHM_TYPE";

		/* AWS CloudWatch */
		public static final String DRAVOZO_CLOUDWATCH_ACCESS = "DRAVOZO_CLOUDWATCH_ACCESS";
		public static final String DRAVOZO_CLOUDWATCH_SECRET = "DRAVOZO_CLOUDWATCH_SECRET";
		public static final String DRAVOZO_CLOUDWATCH_DROPLET = "DRAVOZO_CLOUDWATCH_DROPLET";
		public static final String DRAVOZO_CLOUDWATCH_REGION = "DRAVOZO_CLOUDWATCH_REGION";

		public static final String DRAVOZO_CERT_ISSUED_TO = "DRAVOZO_CERT_ISSUED_TO";

		public static final String CLOUD_TYPE = "CLOUD_TYPE";

		public static final String GCP_ACCESS_CREDENTIAL = "GCP_ACCESS_CREDENTIAL";

		public static final String GCP_BUCKET_NAME = "GCP_BUCKET_NAME";

		public static final String GCP_STORAGE_HOST = "GCP_STORAGE_HOST";

		public static final String APP_BASE_URL_PATH = "APP_BASE_URL_PATH";

		public static final String IS_ONPERM = "IS_ONPERM";

		public static final String TENANT_ID = "TENANT_ID";

		public static final String SAML_SECRET = "SAML_SECRET";

		public static final String MAX_AUTHENTICATION_AGE = "MAX_AUTHENTICATION_AGE";
		public static final String RESPONSE_SKEW = "RESPONSE_SKEW";

	}

	/**
	 * Fields initialize in declaration order when Config is first touched; RESPONSE_SKEW belongs
	 * here as well despite its indentation.
	 */
	public static class Config {
		/**
		 * An empty environment value counts as unset: SERVER_DNS_NAME="" in the environment with
		 * -DSERVER_DNS_NAME=idp.local gives "idp.local", and with neither source set the value is
		 * null.
		 */
		public static final String PROVIDERS_SERVER_NAME = (System
				.getenv(EnviroinmentProperties.PROVIDER_SERVER_NAME) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.PROVIDER_SERVER_NAME)))
						? System.getenv(EnviroinmentProperties.PROVIDER_SERVER_NAME)
						: System.getProperty(EnviroinmentProperties.PROVIDER_SERVER_NAME);
		public static final String PROVIDER_CONTEXT_PATH = (System
				.getenv(EnviroinmentProperties.PROVIDER_CONTEXT_PATH) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.PROVIDER_CONTEXT_PATH)))
						? System.getenv(EnviroinmentProperties.PROVIDER_CONTEXT_PATH)
						: System.getProperty(EnviroinmentProperties.PROVIDER_CONTEXT_PATH);
		/**
		 * Parsed at load. No value in either source makes Integer.parseInt(null) throw
		 * NumberFormatException, so Config fails to initialize; a non-numeric value fails the same
		 * way.
		 */
		public static final int PROVIDER_SERVER_PORT = (System
				.getenv(EnviroinmentProperties.PROVIDER_SERVER_PORT) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.PROVIDER_SERVER_PORT)))
						? Integer.parseInt(System.getenv(EnviroinmentProperties.PROVIDER_SERVER_PORT))
						: Integer.parseInt(System.getProperty(EnviroinmentProperties.PROVIDER_SERVER_PORT));
		/**
		 * A plain string that is null when neither source sets it; nothing here checks that the
		 * named file exists.
		 */
		public static final String SSL_JKS_NAME = (System.getenv(EnviroinmentProperties.SSL_JKS_NAME) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SSL_JKS_NAME)))
						? System.getenv(EnviroinmentProperties.SSL_JKS_NAME)
						: System.getProperty(EnviroinmentProperties.SSL_JKS_NAME);
		/**
		 * Read as plain text, unlike SAML_SECRET and the AWS key fields, which are decrypted.
		 */
		public static final String SSL_JKS_PASSWORD = (System.getenv(EnviroinmentProperties.SSL_JKS_PASSWORD) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SSL_JKS_PASSWORD)))
						? System.getenv(EnviroinmentProperties.SSL_JKS_PASSWORD)
						: System.getProperty(EnviroinmentProperties.SSL_JKS_PASSWORD);
		public static final String SSL_KEYSTORE_TYPE = (System.getenv(EnviroinmentProperties.SSL_KEYSTORE_TYPE) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SSL_KEYSTORE_TYPE)))
						? System.getenv(EnviroinmentProperties.SSL_KEYSTORE_TYPE)
						: System.getProperty(EnviroinmentProperties.SSL_KEYSTORE_TYPE);
		public static final String SSL_KEY_ALIAS = (System.getenv(EnviroinmentProperties.SSL_KEY_ALIAS) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SSL_KEY_ALIAS)))
						? System.getenv(EnviroinmentProperties.SSL_KEY_ALIAS)
						: System.getProperty(EnviroinmentProperties.SSL_KEY_ALIAS);
		/**
		 * A separate key; nothing here falls back from SSL_KEY_ALIAS to this value or the other
		 * way round.
		 */
		public static final String SSL_KEY_DEFAULT_ALIAS = (System
				.getenv(EnviroinmentProperties.SSL_KEY_DEFAULT_ALIAS) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SSL_KEY_DEFAULT_ALIAS)))
						? System.getenv(EnviroinmentProperties.SSL_KEY_DEFAULT_ALIAS)
						: System.getProperty(EnviroinmentProperties.SSL_KEY_DEFAULT_ALIAS);
		/**
		 * Reads the key METADATA_ENTITY_ID, not a key named like the field.
		 */
		public static final String METADATA_GEN = (System.getenv(EnviroinmentProperties.METADATA_GEN) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.METADATA_GEN)))
						? System.getenv(EnviroinmentProperties.METADATA_GEN)
						: System.getProperty(EnviroinmentProperties.METADATA_GEN);

		/**
		 * Scheme text that CommonUtils.getTenantID strips as "<value>://" from the request URL,
		 * e.g. "https".
		 */
		public static final String PROTOCAL = (System.getenv(EnviroinmentProperties.PROTOCAL) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.PROTOCAL)))
						? System.getenv(EnviroinmentProperties.PROTOCAL)
						: System.getProperty(EnviroinmentProperties.PROTOCAL);

		/**
		 * Kept as raw text; nothing here checks it against a list of algorithm names.
		 */
		public static final String AUTH_ALGORITHM_TYPE = (System
				.getenv(EnviroinmentProperties.AUTH_ALGORITHM_TYPE) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.AUTH_ALGORITHM_TYPE)))
						? System.getenv(EnviroinmentProperties.AUTH_ALGORITHM_TYPE)
						: System.getProperty(EnviroinmentProperties.AUTH_ALGORITHM_TYPE);

		/**
		 * Host suffix that getTenantID uses to cut the tenant off the host. A leading dot is added
		 * there when absent, so "example.com" and ".example.com" act alike.
		 */
		public static final String DRAVOZO_CERT_ISSUED_TO = (System
				.getenv(EnviroinmentProperties.DRAVOZO_CERT_ISSUED_TO) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.DRAVOZO_CERT_ISSUED_TO)))
						? System.getenv(EnviroinmentProperties.DRAVOZO_CERT_ISSUED_TO)
						: System.getProperty(EnviroinmentProperties.DRAVOZO_CERT_ISSUED_TO);

		/**
		 * The default applies only when both sources are unset: an empty environment value with no
		 * system property gives DEFAUTL_PATH_URL, "/fusion/ui/pages/login.htm".
		 */
		public static final String APP_BASE_URL_PATH = (System
				.getenv(EnviroinmentProperties.APP_BASE_URL_PATH) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.APP_BASE_URL_PATH)))
						? System.getenv(EnviroinmentProperties.APP_BASE_URL_PATH)
						: System.getProperty(EnviroinmentProperties.APP_BASE_URL_PATH, DEFAUTL_PATH_URL);

		/**
		 * Kept as a String, with the fallback "false" when neither source sets it.
		 */
		public static final String IS_ONPERM = (System.getenv(EnviroinmentProperties.IS_ONPERM) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.IS_ONPERM)))
						? System.getenv(EnviroinmentProperties.IS_ONPERM)
						: System.getProperty(EnviroinmentProperties.IS_ONPERM, "false");

		/**
		 * Read once per process, unlike the tenant ID that getTenantID derives from each request
		 * URL.
		 */
		public static final String TENANT_ID = (System.getenv(EnviroinmentProperties.TENANT_ID) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.TENANT_ID)))
						? System.getenv(EnviroinmentProperties.TENANT_ID)
						: System.getProperty(EnviroinmentProperties.TENANT_ID);

		/**
		 * The chosen value goes through SSOEncryptor.decrypt, so it must be in the form that
		 * method accepts; when neither source is set, decrypt receives null.
		 */
		public static final String SAML_SECRET = (System.getenv(EnviroinmentProperties.SAML_SECRET) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.SAML_SECRET)))
						? SSOEncryptor.decrypt(System.getenv(EnviroinmentProperties.SAML_SECRET))
						: SSOEncryptor.decrypt(System.getProperty(EnviroinmentProperties.SAML_SECRET));

		/**
		 * Parsed as a long. It falls back to "1036800" only when the system property is absent,
		 * while a set but non-numeric value throws and stops Config from loading.
		 */
		public static final long MAX_AUTHENTICATION_AGE = (System
				.getenv(EnviroinmentProperties.MAX_AUTHENTICATION_AGE) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.MAX_AUTHENTICATION_AGE)))
						? Long.parseLong(System.getenv(EnviroinmentProperties.MAX_AUTHENTICATION_AGE))
						: Long.parseLong(System.getProperty(EnviroinmentProperties.MAX_AUTHENTICATION_AGE,
								"1036800"));

	/**
	 * Same rule as above, with the fallback "600" and parsing as an int.
	 */
	public static final int RESPONSE_SKEW = (System
				.getenv(EnviroinmentProperties.RESPONSE_SKEW) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.RESPONSE_SKEW)))
						? Integer.parseInt(System.getenv(EnviroinmentProperties.RESPONSE_SKEW))
						: Integer.parseInt(System.getProperty(EnviroinmentProperties.RESPONSE_SKEW,
								"600"));
		
	}

	/**
	 * Read by CommonConstant as well as LogMetrics; the private constructor leaves only static
	 * access.
	 */
	public static class CommonConfig {
		private CommonConfig() {
		}

		/**
		 * Unlike APP_BASE_URL_PATH this has no default, so it is null when neither source sets it.
		 */
		public static final String CLOUD_TYPE = (System.getenv(EnviroinmentProperties.CLOUD_TYPE) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.CLOUD_TYPE)))
						? System.getenv(EnviroinmentProperties.CLOUD_TYPE)
						: System.getProperty(EnviroinmentProperties.CLOUD_TYPE);
		/**
		 * CommonConstant.CONFIG_PATH is built from this; if it resolves to null, calling endsWith
		 * there throws and CommonConstant cannot load.
		 */
		public static final String CUSTOM_SAML_HOME_PATH = (System
				.getenv(EnviroinmentProperties.CUSTOM_SAML_HOME_PATH) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.CUSTOM_SAML_HOME_PATH)))
						? System.getenv(EnviroinmentProperties.CUSTOM_SAML_HOME_PATH)
						: System.getProperty(EnviroinmentProperties.CUSTOM_SAML_HOME_PATH);
	}

	/**
	 * A compile-time constant, so Config can use it as a default whatever order the classes
	 * initialize in.
	 */
	public static final String DEFAUTL_PATH_URL = "/fusion/ui/pages/login.htm";

	/**
	 * Each field follows the same environment-then-property rule and is null when both sources are
	 * unset.
	 */
	public static class GCPConfig {
		public static final String GCP_ACCESS_CREDENTIAL = (System
				.getenv(EnviroinmentProperties.GCP_ACCESS_CREDENTIAL) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.GCP_ACCESS_CREDENTIAL)))
						? System.getenv(EnviroinmentProperties.GCP_ACCESS_CREDENTIAL)
						: System.getProperty(EnviroinmentProperties.GCP_ACCESS_CREDENTIAL);
		public static final String GCP_BUCKET_NAME = (System.getenv(EnviroinmentProperties.GCP_BUCKET_NAME) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.GCP_BUCKET_NAME)))
						? System.getenv(EnviroinmentProperties.GCP_BUCKET_NAME)
						: System.getProperty(EnviroinmentProperties.GCP_BUCKET_NAME);
		/**
		 * Storage host, e.g. http://localhost:4443; unset keeps the library's default host.
		 */
		public static final String GCP_STORAGE_HOST = (System.getenv(EnviroinmentProperties.GCP_STORAGE_HOST) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.GCP_STORAGE_HOST)))
						? System.getenv(EnviroinmentProperties.GCP_STORAGE_HOST)
						: System.getProperty(EnviroinmentProperties.GCP_STORAGE_HOST);
	}

	/**
	 * Loaded as one class, so the first access to any field, including the region that LogMetrics
	 * reads, also decrypts both access key fields.
	 */
	public static class AWSConfig {
		/**
		 * Decrypted at load through SSOEncryptor; the CloudWatch access and secret values below
		 * are not.
		 */
		public static final String AWS_ACCESS_KEY_ID = (System
				.getenv(EnviroinmentProperties.AWS_ACCESS_KEY_ID) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.AWS_ACCESS_KEY_ID)))
						? SSOEncryptor.decrypt(System.getenv(EnviroinmentProperties.AWS_ACCESS_KEY_ID))
						: SSOEncryptor.decrypt(System.getProperty(EnviroinmentProperties.AWS_ACCESS_KEY_ID));
		public static final String AWS_SECRET_ACCESS_KEY = (System
				.getenv(EnviroinmentProperties.AWS_SECRET_ACCESS_KEY) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.AWS_SECRET_ACCESS_KEY)))
						? SSOEncryptor.decrypt(System.getenv(EnviroinmentProperties.AWS_SECRET_ACCESS_KEY))
						: SSOEncryptor.decrypt(System.getProperty(EnviroinmentProperties.AWS_SECRET_ACCESS_KEY));
		public static final String AWS_BUCKET_NAME = (System.getenv(EnviroinmentProperties.AWS_BUCKET_NAME) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.AWS_BUCKET_NAME)))
						? System.getenv(EnviroinmentProperties.AWS_BUCKET_NAME)
						: System.getProperty(EnviroinmentProperties.AWS_BUCKET_NAME);
		/**
		 * Reads the key "REGION", not "AWS_REGION".
		 */
		public static final String AWS_REGION = (System.getenv(EnviroinmentProperties.AWS_REGION) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.AWS_REGION)))
						? System.getenv(EnviroinmentProperties.AWS_REGION)
						: System.getProperty(EnviroinmentProperties.AWS_REGION);
		public static final String S3_CONFIG_LOCATION = (System
				.getenv(EnviroinmentProperties.S3_CONFIG_LOCATION) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.S3_CONFIG_LOCATION)))
						? System.getenv(EnviroinmentProperties.S3_CONFIG_LOCATION)
						: System.getProperty(EnviroinmentProperties.S3_CONFIG_LOCATION);

		/* AWS CloudWatch */
		public static final String DRAVOZO_CLOUDWATCH_ACCESS = (System
				.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_ACCESS) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_ACCESS)))
						? System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_ACCESS)
						: System.getProperty(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_ACCESS);
		/**
		 * Unlike the two AWS key fields above, this CloudWatch secret is returned as read, with no
		 * decrypt step.
		 */
		public static final String DRAVOZO_CLOUDWATCH_SECRET = (System
				.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_SECRET) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_SECRET)))
						? System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_SECRET)
						: System.getProperty(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_SECRET);
		public static final String DRAVOZO_CLOUDWATCH_DROPLET = (System
				.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_DROPLET) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_DROPLET)))
						? System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_DROPLET)
						: System.getProperty(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_DROPLET);
		/**
		 * Kept apart from AWS_REGION, which reads the key "REGION"; each is resolved on its own.
		 */
		public static final String DRAVOZO_CLOUDWATCH_REGION = (System
				.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_REGION) != null
				&& !"".equals(System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_REGION)))
						? System.getenv(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_REGION)
						: System.getProperty(EnviroinmentProperties.DRAVOZO_CLOUDWATCH_REGION);
	}
}
