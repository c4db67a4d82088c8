/*
 * Captures one uploaded file for import. It reads the file from a multipart request's "file" part
 * or, when the request is not multipart, downloads it from a "url" parameter through OneDriveUtils
 * with a size cap. Both paths record a file name, derive an import format from its extension and
 * leave the content in a temporary file whose absolute path the getters return. With neither
 * source present, all three fields stay null.
 */
package com.esri.insights.desktopagol;

import com.esri.insights.OneDriveUtils;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class UploadedFileImpl implements UploadedFile {

	/**
	 * The size cap passed to OneDriveUtils; the one-argument constructor uses Long.MAX_VALUE.
	 */
	private final long maxFileSizeForOneDrive;
	private String fileName;
	private String filePath;
	private ImportFileFormat fileFormat;

	public UploadedFileImpl(HttpServletRequest request) {
		this(request, Long.MAX_VALUE);
	}

	public UploadedFileImpl(HttpServletRequest request, long maxFileSizeForOneDrive) {
		this.maxFileSizeForOneDrive = maxFileSizeForOneDrive;
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				Part filePart = request.getPart("file");
				if (filePart != null) {
					fileName = getPartFileName(filePart);
					fileFormat = ImportFileFormat.fromExtension(FilenameUtils.getExtension(fileName));
					// A null suffix makes Files.createTempFile use ".tmp".
					Path tempFilePath = Files.createTempFile("insights_upload_", null);
					try (InputStream partStream = filePart.getInputStream()) {
						Files.copy(partStream, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
					}
					filePath = tempFilePath.toAbsolutePath().toString();
				}
			} catch (ServletException | IOException e) {
				throw InsightsException.propagate(e);
			}
		} else if (!Strings.isNullOrEmpty(request.getParameter("url"))) {
			streamFileFromUrl(request);
		}
	}

	private void streamFileFromUrl(HttpServletRequest request) {
		try {
			// The name comes from a separate "fileName" parameter, not from the URL, and it alone
			// sets the format.
			fileName = request.getParameter("fileName");
			fileFormat = ImportFileFormat.fromExtension(FilenameUtils.getExtension(fileName));
			File tmpFile = OneDriveUtils.saveFileFromUrl(request.getParameter("url"), maxFileSizeForOneDrive);
			filePath = tmpFile.getAbsolutePath();
		} catch (Exception e) {
			throw InsightsException.propagate(e);
		}
	}

	private static String getPartFileName(Part part) {
		String contentDisposition = part.getHeader("content-disposition");
		String[] items = contentDisposition.split(";");
		for (String item : items) {
			if (item.trim().startsWith("filename")) {
				// Expects a quoted value, e.g. ` filename="a.csv"`: the +2 skips `="` and length-1
				// drops the closing quote, giving a.csv.
				return item.substring(item.indexOf('=') + 2, item.length() - 1);
			}
		}
		// A Content-Disposition header with no filename item ends here.
		throw new IllegalStateException("filename missing");
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public ImportFileFormat getFileFormat() {
		return fileFormat;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}
}
