// Stand-in for the application-server host's MultipartRequestHandler, written for this project:
// parses a multipart/form-data body with commons-fileupload and stores each file part in a new
// temporary folder under the file name the client gave.
package com.esri.rf.multipart;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class MultipartRequestHandler {

    private final Map<String, UploadedFile> files = new HashMap<>();

    public MultipartRequestHandler(HttpServletRequest request) {
        try {
            File dir = Files.createTempDirectory("upload").toFile();
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (!item.isFormField()) {
                    File file = new File(dir, FilenameUtils.getName(item.getName()));
                    item.write(file);
                    files.put(item.getFieldName(), new UploadedFile(item.getName(), file.getPath(), item.getContentType(), item.getSize()));
                }
            }
        } catch (FileUploadException e) {
            throw new IllegalArgumentException("malformed multipart request", e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot store uploaded file", e);
        }
    }

    /**
     * Null when the request has no file part of that name.
     */
    public UploadedFile getUploadedFile(String name) {
        return files.get(name);
    }
}
