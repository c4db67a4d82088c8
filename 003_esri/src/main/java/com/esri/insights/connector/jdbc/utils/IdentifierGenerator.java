/*
 * Builds random identifiers by appending 16 random alphanumeric characters to a caller's prefix,
 * then passing the result through IdentifierUtils.trim with the maximum length fixed at
 * construction.
 */
package com.esri.insights.connector.jdbc.utils;

import com.esri.insights.api.utils.IdentifierUtils;

import org.apache.commons.lang3.RandomStringUtils;

public class IdentifierGenerator {
  private static final int ID_LENGTH = 16;
  private final int maxLength;

  public IdentifierGenerator(int maxLength) {
    this.maxLength = maxLength;
  }

  public String newRandomIdentifier(String prefix) {
    String name = prefix + RandomStringUtils.randomAlphanumeric(ID_LENGTH);
    return IdentifierUtils.trim(name, maxLength);
  }
}
