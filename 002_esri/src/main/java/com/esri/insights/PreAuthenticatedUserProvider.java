/*
 * Builds a RequestContext user for a request from a token and a UserRoles object that an earlier
 * stage has placed on the request. Each of the two public getUser overloads, one for RRequest and
 * one for AGSRequest, pulls these two values with its own extractors. It then passes them to one
 * private getUser, which decides the kind of user. A request with neither value yields the
 * anonymous user, and one with both yields a named user, or an admin when the roles include
 * org_admin. A request with only one of the two throws IllegalStateException.
 */
package com.esri.insights;

import com.esri.client.AGSRequest;
import com.esri.client.UserRoles;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.json.JsonUtils;
import com.esri.rf.RRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class PreAuthenticatedUserProvider {

    private PreAuthenticatedUserProvider() {
    }

    /**
     * Returns the user built from the token and webgis username of the request
     * @return the user of the request
     */
    public static RequestContext.User getUser(RRequest request) {
        RequestContext.Token token = extractToken(request);
        UserRoles userRoles = extractUserRoles(request);
        return getUser(token, userRoles);
    }

    public static RequestContext.User getUser(AGSRequest request) {
        RequestContext.Token token = extractToken(request);
        UserRoles userRoles = extractUserRoles(request);
        return getUser(token, userRoles);
    }

    private static RequestContext.User getUser(RequestContext.Token token, UserRoles userRoles) {
        String username = userRoles != null ? userRoles.getUserName() : null;
        // Username and token must be both present or both absent, so a request that carries a
        // token is never silently treated as anonymous.
        if (username == null) {
            if (token != null) {
                throw new IllegalStateException("Unexpected empty username");
            }
            return RequestContext.Anonymous.INSTANCE;
        }

        if (token == null) {
            throw new IllegalStateException("Unexpected missing token");
        }

        // An admin is checked for before a plain named user, so any user holding org_admin gets
        // the Admin type.
        if (isAdmin(userRoles.getRoles())) {
            return new RequestContext.Admin(username, token);
        }

        return new RequestContext.NamedUser(username, token);
    }

    private static RequestContext.Token extractToken(final AGSRequest agsRequest) {
        // The environment properties are a JSON string; the token comes from its top-level "token"
        // field and the referer from "referer", and a missing field gives null.
        String envProperties = agsRequest.getEnvProperties();
        if (envProperties == null) {
            return null;
        }
        JsonNode props = JsonUtils.toJsonNode(envProperties);
        String token = props.at("/token").asText(null);
        // A blank token such as "   " counts as absent, so getUser then requires the username to
        // be absent too.
        if (StringUtils.isBlank(token)) {
            return null;
        }
        return new RequestContext.Token(
                token, props.at("/referer").asText(null));
    }

    /**
     * Try to extract the security token from HttpServlet request: the authorization header first,
     * then the query parameters, then the "requestProperties" request attribute.
     *
     * @return the token, or null if none was found
     */
    private static RequestContext.Token extractToken(RRequest rrequest) {
        HttpServletRequest request = rrequest.getRequest();
        String authHeader = request.getHeader("X-Esri-Authorization");
        String token;
        // A header that is present but not a Bearer value is ignored in favour of the query
        // parameter; for example "Bearer abc" gives "abc".
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            token = authHeader.substring("Bearer ".length());
        } else {
            token = request.getParameter("token");
        }
        if (token == null) {
            Object requestProperties = request.getAttribute("requestProperties");
            if (requestProperties instanceof Map) {
                Object t = ((Map<?, ?>)requestProperties).get("token");
                if (t instanceof String) {
                    token = (String)t;
                }
            }
        }
        // An empty token, for example from "Bearer " with nothing after it or from "?token=",
        // becomes null here, but a whitespace-only value passes, unlike in the AGS path.
        return StringUtils.isEmpty(token) ? null : new RequestContext.Token(token, request.getHeader("referer"));
    }

    /**
     * Get the UserRoles object from the request
     *
     * @return the UserRoles object stored on the request
     */
    private static UserRoles extractUserRoles(RRequest request) {
        // A missing value, or one under "userRoles" that is not a UserRoles, counts as no roles,
        // which makes getUser return anonymous or throw if a token was found.
        final Object o = request.get("userRoles");
        if (o instanceof UserRoles) {
            return (UserRoles)o;
        }
        return null;
    }

    private static UserRoles extractUserRoles(AGSRequest request) {
        return request.getUserRoles();
    }

    private static boolean isAdmin(String[] roles) {
        // A null roles array means not an admin, and the match against "org_admin" is exact and
        // case-sensitive.
        if (roles != null) {
            for (String role : roles) {
                if ("org_admin".equals(role)) {
                    return true;
                }
            }
        }
        return false;
    }

}
