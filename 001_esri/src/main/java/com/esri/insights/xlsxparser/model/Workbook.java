package com.esri.insights.xlsxparser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Workbook contains sheet dom used to read cell information reference appropriate table in worksheet table
 */
public class Workbook {

   /**
    * sheets in the xlsx workbook file
    */
   private List<Sheet> sheets = new ArrayList<>();

   /**
    * get the sheets in this workbook
    * @return list of sheets
    */
   public List<Sheet> getSheets() {
      // This returns the live list, so adding to the result adds sheets to the workbook.
      return sheets;
   }
}
