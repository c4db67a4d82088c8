package com.esri.insights.saphana;

import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Set;

public class IdentifierEnquoterHANA extends IdentifierEnquoter {
  
  public static final IdentifierEnquoter ENQUOTER = new IdentifierEnquoterHANA();

  private IdentifierEnquoterHANA() {
      super(Set.of('\u0000'), Set.of('"'), '"', '"', '"');
  }

}
