/*
 * Fetches a data store user's status, login and password by POSTing storeType and userType to the
 * getUserInfo path.
 */
package com.esri.insights.client;

import com.esri.insights.utils.Request;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

public class DataStoreAdmin extends Client {

    public DataStoreAdmin(ServiceEndPoint endPoint) {
        super(endPoint);
    }

    public UserInfo getUserInfo(String storeType, String userType) {
        return post("/getUserInfo", ImmutableMap.of("storeType", storeType, "userType", userType), UserInfo.class);
    }

    public static class UserInfo implements Request.Response {
        public String status, login, password;

        @Override
        public Optional<Request.Error> getError() {
            // The status is compared ignoring case, and a null status also counts as failure,
            // since equalsIgnoreCase(null) is false.
            return "success".equalsIgnoreCase(status) ? Optional.empty() : Optional.of(new Request.Error("failed to get data store user info"));
        }
    }
}
