/*
 * Kinds of index, with a case-insensitive lookup from text.
 */
package com.esri.ads.dialect.relationalcatalog;

public enum esriIndexType {

  SPATIAL,
  ATTRIBUTE;

  public static esriIndexType fromString(String s) {
    if( s != null ) {
      for( esriIndexType value : values() ) {
        if( s.equalsIgnoreCase(value.toString()) ) {
          return value;
        }
      }
    }
    // Both a null string and an unmatched name give null, so callers must check for it.
    return null;
  }

}
