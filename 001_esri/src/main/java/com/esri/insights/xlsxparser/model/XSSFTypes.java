package com.esri.insights.xlsxparser.model;

import com.esri.insights.ParserFieldType;

/**
 * Override XSSFType SheetContentsHandler interface to relay what is expected for data attributes
 */
public class XSSFTypes {
    /**
     * Methods for parsing out cell contents from streaming worksheet parse
     */
    public interface SheetContentsHandlerOverride {
        /**
         * XLSXSheetHandler expects a row's cell calls to come before that row's endRow, which
         * writes the values and then clears them.
         */
        void startRow(int rowNum);

        void endRow(int rowNum);

        void cell(String cellReference, String formattedValue, ParserFieldType type);

        void headerFooter(String text, boolean isHeader, String tagName);
    }

}
