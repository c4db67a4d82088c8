/*
 * Pairs a name with a ReferenceType; table() builds a TABLE reference from the given name.
 */
package com.esri.insights.workspace;

public class Reference {
  private final ReferenceType type;
  private final String name;

  public Reference(String name, ReferenceType type) {
    this.name = name;
    this.type = type;
  }

  public static Reference table(String fqTableName) {

    return new Reference(fqTableName, ReferenceType.TABLE);
  }

  public ReferenceType getType() {
    return type;
  }

  public String getName() {
    return name;
  }
}
