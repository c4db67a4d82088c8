// Stand-in for the application-server host's UserRoles, written for this project: the signed-in
// user of a request and the roles the host granted.
package com.esri.client;

public class UserRoles {

    private final String userName;
    private final String[] roles;

    public UserRoles(String userName, String[] roles) {
        this.userName = userName;
        this.roles = roles;
    }

    public String getUserName() {
        return userName;
    }

    public String[] getRoles() {
        return roles;
    }
}
