/*
 * Catches every request under the root path and sends both GET and POST to one shared
 * RequestHandler, which init creates once when the servlet starts.
 */
package com.esri.insights.desktop.rest;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that passes all GET and POST requests to the RequestHandler.
 */
@WebServlet(
    name = "InsightsServlet",
    urlPatterns = { "/" }
    )
public class InsightsServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  // Stays null until the container calls init, which runs before any doGet or doPost.
  protected RequestHandler requestHandler = null;

  @Override
  public void init() {
    requestHandler = new RequestHandler();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    requestHandler.handle(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    requestHandler.handle(req, resp);
  }
}
