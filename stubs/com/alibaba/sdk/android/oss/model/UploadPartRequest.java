/* Stand-in for the OSS client SDK (not served): one part of a multipart upload. */
package com.alibaba.sdk.android.oss.model;

public class UploadPartRequest {
    /**
     * Fields here start as empty strings and an empty array; in the OSS SDK they stay null until
     * set.
     */
    private String bucketName = "";
    private String uploadId = "";
    private String objectKey = "";
    private int partNumber;
    private byte[] partContent = new byte[0];

    public String getBucketName() { return bucketName; }
    public void setBucketName(String bucketName) { this.bucketName = bucketName; }
    public String getUploadId() { return uploadId; }
    public void setUploadId(String uploadId) { this.uploadId = uploadId; }
    public String getObjectKey() { return objectKey; }
    public void setObjectKey(String objectKey) { this.objectKey = objectKey; }
    public int getPartNumber() { return partNumber; }
    public void setPartNumber(int partNumber) { this.partNumber = partNumber; }
    public byte[] getPartContent() { return partContent; }
    public void setPartContent(byte[] partContent) { this.partContent = partContent; }
}
