/*
 * Presents files from the request's multipart handler as servlet Part objects, so code that calls
 * getPart on a standard request can read them. The adapted request looks each name up in the
 * handler and wraps any match with that name. Reading and deleting both work on the file's stored
 * path on disk, while size, content type and client file name come from the uploaded-file record.
 * Writing, listing all parts and header listing throw UnsupportedOperationException.
 */
package com.esri.insights;

import com.esri.rf.RRequest;
import com.esri.rf.multipart.MultipartRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

class UploadedFilePartAdapter implements Part {
    private final String partName;
    private final com.esri.rf.multipart.UploadedFile file;

    UploadedFilePartAdapter(String partName, com.esri.rf.multipart.UploadedFile file) {
        this.partName = partName;
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream on the stored file, which the caller must close.
        return Files.newInputStream(Paths.get(file.getUploadedFilePath()));
    }

    @Override
    public String getContentType() {
        return file.getContentType();
    }

    @Override
    public String getName() {
        return partName;
    }

    @Override
    public String getSubmittedFileName() {
        return file.getClientFileName();
    }

    @Override
    public long getSize() {
        return file.getFileSize();
    }

    @Override
    public void write(String fileName) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete() throws IOException {
        // Deleting a file that is already gone raises no error, so repeated calls are harmless.
        Files.deleteIfExists(Paths.get(file.getUploadedFilePath()));
    }

    @Override
    public String getHeader(String name) {
        // Returns null for any name, as if the part had no headers.
        return null;
    }

    @Override
    public Collection<String> getHeaders(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getHeaderNames() {
        throw new UnsupportedOperationException();
    }

    static HttpServletRequest adaptMultipart(RRequest rrequest) {
        HttpServletRequest request = rrequest.getRequest();
        MultipartRequestHandler multiparts = rrequest.getMultipartRequestHandler();
        // Every call not overridden here passes through to the original request.
        return new HttpServletRequestWrapper(request) {
            @Override
            public Part getPart(String name) throws IOException, ServletException {
                com.esri.rf.multipart.UploadedFile part = multiparts.getUploadedFile(name);
                // A name the handler does not know yields null, not an exception.
                return part == null ? null : new UploadedFilePartAdapter(
                        name,
                        part);
            }

            @Override
            public Collection<Part> getParts() throws IOException, ServletException {
                throw new UnsupportedOperationException();
            }
        };
    }
}
