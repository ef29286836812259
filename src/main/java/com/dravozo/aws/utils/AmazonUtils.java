/*
 * Stores files in, and fetches files from, one S3 bucket whose name, region and keys come from
 * EnviroinmentVariables.AWSConfig. Each transfer method first calls init while the shared static
 * client is still null, so callers need not call init themselves. Uploads and the directory
 * download use a short-lived TransferManager over that client and block until they finish.
 * createFolderAndUpload instead writes one object directly with a private ACL.
 */
package com.dravozo.aws.utils;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.dravozo.cloud.adaptor.ICloudFileUtil;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonUtils implements ICloudFileUtil {

	private static final Logger log = LoggerFactory.getLogger(AmazonUtils.class);
    /**
     * Shared by all instances and null until init builds it; each transfer method's null check
     * relies on this.
     */
    private static AmazonS3 s3Client = null;

    public AmazonUtils() {
    }

    @Override
    public void init() {
        log.info("Entering into AWS init ");
        try {
            BasicAWSCredentials creds = new BasicAWSCredentials(EnviroinmentVariables.AWSConfig.AWS_ACCESS_KEY_ID, EnviroinmentVariables.AWSConfig.AWS_SECRET_ACCESS_KEY);
            s3Client = AmazonS3Client.builder().withRegion(EnviroinmentVariables.AWSConfig.AWS_REGION).withCredentials(new AWSStaticCredentialsProvider(creds)).build();
            // The client is assigned before this check, so an empty bucket name only logs an
            // error: s3Client stays non-null and later calls will not retry init.
            if (EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME == null || "".equals(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME)) {
                log.error("Bucket name missing ...");
                throw new Exception("Bucket name missing ...");
            }
            // Creates the bucket only when it is absent, so repeated init calls leave an existing
            // bucket untouched.
            if (!s3Client.doesBucketExistV2(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME)) {
                log.info("Creating new bucket on S3 (Bucket Name) : {}", EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME);
                s3Client.createBucket(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME);
            }
        } catch (Exception ex) {
            // Failures are logged, not rethrown; if the build itself fails, s3Client stays null
            // and the next transfer call runs init again.
            log.error("Error occurred while building S3 Object ", ex);
        }
    }

    @Override
    public boolean uploadFilesTOCloud(File uploadFile, String uploadingLocation) {
        log.info("Entering into uploadFilesTOS3 to upload files into S3");
        if (s3Client == null) {
            init();
        }
        // A new TransferManager for each call, backed by the shared client and shut down in the
        // finally block.
        TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();
        try {
            // With a leading slash only the first path segment is kept: "/docs/2021" splits into
            // "", "docs", "2021", so a.txt lands at docs/a.txt. "docs/2021" is used whole, giving
            // docs/2021/a.txt.
            uploadingLocation = uploadingLocation.startsWith("/") ? uploadingLocation.split("/")[1] : uploadingLocation;
            Upload upload = tm.upload(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME, uploadingLocation.concat("/").concat(uploadFile.getName()), uploadFile);
            // Blocks until the upload ends; a failure surfaces as an exception, caught below,
            // which returns false.
            upload.waitForCompletion();
            boolean progress = true;
            // wait until the transfer reports 100 percent
            do {
                if (upload.getProgress().getPercentTransfered() == 100) {
                    log.info("Processed {} percentage completed ...!", upload.getProgress().getPercentTransfered());
                    progress = false;
                }
            } while (progress);
            if (upload.isDone() == false) {
                return true;
            }
            log.info("Uploading (uploadFilesTOS3) completed sucessfully..!");
        } catch (Exception ex) {
            log.error("Exception (uploadFilesTOS3) occurred while uploading files to S3...", ex);
            return false;
        } finally {
            // The false argument stops the TransferManager without shutting down the shared
            // s3Client, which later calls still need.
            tm.shutdownNow(false);
        }
        return true;
    }

    @Override
    public boolean createFolderAndUpload(File uploadFile, String uploadingLocation) {
        log.info("Entering into createFolderAndUpload ");
        if (s3Client == null) {
            init();
        }

        try {
            // The key is used exactly as passed, with no leading-slash handling, unlike
            // uploadFilesTOCloud. The object is readable by the bucket owner only.
            s3Client.putObject(new PutObjectRequest(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME, uploadingLocation, uploadFile).withCannedAcl(CannedAccessControlList.Private));

        } catch (Exception ex) {
            log.error("Exception occurred while create/upload folder :", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean downloadFilesFROMCloud() {
        log.info("Entering into downloadFilesFROMS3...");
        if (s3Client == null) {
            init();
        }
        TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();
        File f = new File(EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH);
        log.info("EnviroinmentVariables.Config.CUSTOM_SAML_HOME_PATH ...: {}", EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH);
        try {
            // Copies the objects under the "config" key prefix into the local directory named by
            // CUSTOM_SAML_HOME_PATH.
            MultipleFileDownload xfer = tm.downloadDirectory(EnviroinmentVariables.AWSConfig.AWS_BUCKET_NAME, "config", f, true);
            xfer.waitForCompletion();
            boolean progress = true;
            // wait until the transfer reports 100 percent
            do {
                if (xfer.getProgress().getPercentTransfered() == 100) {
                    progress = false;
                    log.info("Processed {} percentage completed ...!", xfer.getProgress().getPercentTransfered());
                }
            } while (progress);
            if (xfer.isDone() == false) {
                log.error("Not able to download file from S3  ...! {}", xfer.getBucketName());
            } else {
                log.info("Files got downloaded from S3 Successfully ...!");
                return true;
            }
        } catch (Exception ex) {
            log.error("Exception (downloadFilesFROMS3) occurred while downloading files from S3...", ex);
        } finally {
            tm.shutdownNow(false);
        }
        // Reached after an exception or an unfinished transfer, so only a completed download
        // returns true.
        return false;
    }
}
