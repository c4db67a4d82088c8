// Stand-in for the application-server host's ClientAppUtil, written for this project. The host
// asks its portal whether the signed-in user owns the requested service's item and, if so, adds
// the role "owner" to the request's UserRoles. This stand-in has no portal to ask: it confirms no
// ownership and grants no role, so ownership is left to the plug-in's own checks.
package com.esri.client.app.util;

import com.esri.rf.RRequest;

public final class ClientAppUtil {

    private ClientAppUtil() {
    }

    public static void verifyAndAddOwnerRole(RRequest request) {
        // no ownership can be confirmed here: nothing is granted
    }
}
