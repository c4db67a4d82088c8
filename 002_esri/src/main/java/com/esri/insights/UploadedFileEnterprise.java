/*
 * Exposes the file uploaded in the "file" part of a multipart request. It gives the file's
 * client-side name, its saved path on the server, and a format taken from the name's extension.
 */
package com.esri.insights;

import com.esri.insights.api.ImportFileFormat;
import com.esri.rf.RRequest;
import com.esri.rf.multipart.MultipartRequestHandler;

import org.apache.commons.io.FilenameUtils;

public class UploadedFileEnterprise implements UploadedFile {

    private String fileName;
    private String filePath;

    UploadedFileEnterprise(RRequest rrequest) {
        // For a request that is not multipart, or one with no "file" part, both fields stay null.
        if (rrequest.isMultipartRequest()) {
            MultipartRequestHandler multipartRequestHandler = rrequest.getMultipartRequestHandler();
            com.esri.rf.multipart.UploadedFile file = multipartRequestHandler.getUploadedFile("file");
            if (file != null) {
                fileName = file.getClientFileName();
                filePath = file.getUploadedFilePath();
            }
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public ImportFileFormat getFileFormat() {
        // The extension is the text after the last dot, so "data.csv" gives "csv". A null name
        // gives a null extension.
        return ImportFileFormat.fromExtension(FilenameUtils.getExtension(fileName));
    }
}
