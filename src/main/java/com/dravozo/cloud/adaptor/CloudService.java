package com.dravozo.cloud.adaptor;

import com.dravozo.aws.utils.AmazonUtils;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;
import com.dravozo.google.utils.GoogleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudService is responsible to create a cloud object either Amazon or Google
 */
public class CloudService {

	private static final Logger log = LoggerFactory.getLogger(CloudService.class);
	/**
	 * volatile is required for the double-checked lock, so other threads never see a partly
	 * constructed instance.
	 */
	public static volatile ICloudFileUtil cloud = null;

	public static ICloudFileUtil getInstance() {
		try {
			if (cloud == null) {
				//Double Check Lock
				synchronized (CloudService.class) {
					// This is re-checked under the lock so concurrent first callers create only
					// one instance. CLOUD_TYPE "GCP" in any case selects Google, and any other
					// value, including null, selects AWS.
					if (cloud == null) {
						//default Cloud type is AWS
						if("GCP".equalsIgnoreCase(EnviroinmentVariables.CommonConfig.CLOUD_TYPE))
							cloud = new GoogleUtils();
						else
							cloud = new AmazonUtils();
					}
				}
			}
		} catch (Exception ex) {
            log.error("Exception error occured while creating instance ", ex);
		}
		// This can still be null if the constructor threw.
		return cloud;
	}
}
