/*
 * Describes one parsed column. The name is trimmed while alias keeps the raw text, and fldType
 * stays null until setTypes runs.
 */
package com.esri.insights;

public class Field {

  public short col;
  public String name;
  public String alias;
  public ParserFieldType fldType;

  public Field(){}
  public Field(String name, short col) {
    this.name = name.trim();
    this.alias = name;
    this.col = col;
  }
  public Field(String name) {
    this.name = name.trim();
    this.alias = name;
  }

  public void setTypes(ParserFieldType newType) {
    this.fldType = newType;
  }
}
