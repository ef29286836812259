/*
 * Contract for cloud storage helpers: setup, configuration download, and file uploads to a
 * location.
 */
package com.dravozo.cloud.adaptor;

import java.io.File;

public interface ICloudFileUtil {
	
	public void init();
	public boolean downloadFilesFROMCloud();
	public boolean createFolderAndUpload(File uploadFile, String uploadingLocation);
	public boolean uploadFilesTOCloud(File uploadFile, String uploadingLocation);

}
