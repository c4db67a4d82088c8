/*
 * Creates one shared admin request context at class load. It is named from the USER variable, or
 * "desktop_user" when that is null, and carries a fixed token.
 */
package com.esri.insights.desktop;

import com.esri.insights.api.RequestContext;
import com.google.common.base.MoreObjects;

public class DesktopUser {
  public static final RequestContext.Admin INSTANCE;

  static {
    String username = MoreObjects.firstNonNull(EnvVariables.USER.get(), "desktop_user");
    INSTANCE = new RequestContext.Admin(username, new RequestContext.Token("dummytoken", null));
  }

  private DesktopUser() {
  }
}
