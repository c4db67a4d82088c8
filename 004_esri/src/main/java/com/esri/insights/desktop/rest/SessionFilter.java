/*
 * Admits HTTP requests only when their X-Session header equals the session value read from the
 * environment when the filter starts.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.desktop.EnvVariables;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionFilter implements Filter {
  /**
   * Set once in init; since the check calls equals on the header value, a null here never matches
   * and a missing header is rejected by the null check.
   */
  private String currentSession;

  @Override
  public void init(FilterConfig filterConfig) {
    currentSession = EnvVariables.SESSION.get();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest req = (HttpServletRequest) request;
      String session = req.getHeader("X-Session");

      if (session != null && session.equals(currentSession)) {
        // If the session id matches carry on
        chain.doFilter(request, response);
      } else if (response instanceof HttpServletResponse) {
        // A mismatched or missing header is not passed down the chain.
        HttpServletResponse resp = (HttpServletResponse) response;

        // Send http 403 if we can
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
    }
  }

  @Override
  public void destroy() {}
}
