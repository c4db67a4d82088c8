package com.esri.insights.xlsxparser.model;

import com.esri.insights.xlsxparser.XLSXQuickParse;

/**
 * Interface for processing once extent information was found via quick parse
 */
public interface IXLSXExtentFound {

   /**
    * finish the extent search after the extent of the excel has been found
    * @param parser the parser that found the extent information
    */
   void finishSearchExtent(XLSXQuickParse parser);

}
