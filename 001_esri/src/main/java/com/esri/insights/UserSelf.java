/*
 * Holds the signed-in user's name, admin flag, organisation id and token expiry limit, where a
 * limit of -1 means use the default.
 */
package com.esri.insights;

public class UserSelf
{

  /**
   * 14 * 24 * 60 = 20160 minutes, that is 14 days. It is used only when -1 is passed; any other
   * value, including 0, is kept as given.
   */
  private static final int DEFAULT_MAX_TOKEN_EXPIRATION_MINUTES =
      14 * 24 * 60;
  private final String userName;
  private final boolean isAdmin;
  private final String orgId;
  private final int maxTokenExpirationMinutes;

  public UserSelf(
      String userName,
      boolean isAdmin,
      String orgId,
      int maxTokenExpirationMinutes)
  {
    this.userName = userName;
    this.isAdmin = isAdmin;
    this.orgId = orgId;
    this.maxTokenExpirationMinutes =
        maxTokenExpirationMinutes == -1
            ? DEFAULT_MAX_TOKEN_EXPIRATION_MINUTES
            : maxTokenExpirationMinutes;
  }

  public String getUserName()
  {
    return userName;
  }

  public boolean isAdminUser()
  {
    return isAdmin;
  }

  public String getOrgId()
  {
    return orgId;
  }

  public int getMaxTokenExpirationMinutes()
  {
    return maxTokenExpirationMinutes;
  }
}
