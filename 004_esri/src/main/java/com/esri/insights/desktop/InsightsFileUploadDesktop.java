/*
 * Adds file geodatabase handling to the shared upload analysis. Uploads that FgdbUtils accepts as
 * a valid geodatabase for their path and format are read by an UploadFgdbWriter, and every other
 * file falls back to the inherited analysis.
 */
package com.esri.insights.desktop;

import com.esri.insights.FeatureServicePublisherForFile;
import com.esri.insights.FgdbUtils;
import com.esri.insights.InsightsFileUpload;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryService;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.fgdbparser.upload.UploadFgdbWriter;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class InsightsFileUploadDesktop extends InsightsFileUpload {


    public InsightsFileUploadDesktop(UploadedFile uploadedFile) {
        super(uploadedFile);
    }

    @Override
    public List<FeatureServicePublisherForFile.DataFile> analyze(CancellationService cancellationService) {
        String filePath = uploadedFile.getFilePath();
        if (FgdbUtils.isValidFgdb(filePath, uploadedFile.getFileFormat())) {
            UploadFileWriter uploadFileWriter = new UploadFgdbWriter(new File(uploadedFile.getFilePath()),
                    this::handleProgress, this::handleError, cancellationService);
            return uploadFileWriter.getCommonTables().stream()
                    .map(table -> new FeatureServicePublisherForFile.DataFile(table,
                            QueryService.GeometryFormat.JAVA_GEOMETRY,
                            uploadFileWriter.openRecordStream(table)))
                    .collect(Collectors.toList());

        } else {
            return super.analyze(cancellationService);
        }
    }
}
