/*
 * Provides one shared PostgreSQL identifier enquoter, built with a set holding the NUL character
 * and with double-quote characters; the private constructor leaves ENQUOTER as the only instance.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Set;

public class IdentifierEnquoterPostgres extends IdentifierEnquoter {

  public static final IdentifierEnquoter ENQUOTER = new IdentifierEnquoterPostgres();

  private IdentifierEnquoterPostgres() {
    super(
        Set.of((char) 0),
        Set.of('"'),
        '"',
        '"',
        '"');
  }
}
