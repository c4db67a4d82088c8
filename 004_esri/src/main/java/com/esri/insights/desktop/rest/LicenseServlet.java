/*
 * Activates the Insights license on any GET or POST and answers 200 with no body; request
 * parameters are ignored.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.desktop.InsightsLicense;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "LicenseServlet")
public class LicenseServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    // If activation throws, the 200 status is never set.
    InsightsLicense.activate();
    resp.setStatus(HttpServletResponse.SC_OK);

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    InsightsLicense.activate();
    resp.setStatus(HttpServletResponse.SC_OK);
  }

}
