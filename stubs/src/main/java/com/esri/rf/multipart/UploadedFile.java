// Stand-in for the application-server host's uploaded file part, written for this project: a file
// part of a multipart request, stored on disk.
package com.esri.rf.multipart;

public class UploadedFile {

    private final String clientFileName;
    private final String uploadedFilePath;
    private final String contentType;
    private final long fileSize;

    UploadedFile(String clientFileName, String uploadedFilePath, String contentType, long fileSize) {
        this.clientFileName = clientFileName;
        this.uploadedFilePath = uploadedFilePath;
        this.contentType = contentType;
        this.fileSize = fileSize;
    }

    public String getClientFileName() {
        return clientFileName;
    }

    public String getUploadedFilePath() {
        return uploadedFilePath;
    }

    public String getContentType() {
        return contentType;
    }

    public long getFileSize() {
        return fileSize;
    }
}
