/*
 * Provides a desktop variant of WorkspaceResource. It passes all of its dependencies unchanged to
 * the parent and overrides only the owner check.
 */
package com.esri.insights.desktop;

import com.esri.insights.Insert;
import com.esri.insights.Query;
import com.esri.insights.UploadedFile;
import com.esri.insights.WorkspaceResource;
import com.esri.insights.WorkspaceService;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.http.RequestService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkspaceResourceDesktop extends WorkspaceResource {

    public WorkspaceResourceDesktop(
            WorkspaceService workspaceService,
            Query query,
            Insert insert,
            HttpServletRequest request,
            HttpServletResponse response,
            UploadedFile uploadedFile,
            RequestService requestService,
            RequestContext requestContext) {
        super(workspaceService, query, insert, request, response,
                uploadedFile, requestService, requestContext);
    }

    /**
     * Returns DesktopUser.INSTANCE without examining the request, so the parent class sees that
     * single user as the owner of the workspace.
     */
    @Override
    protected RequestContext.NamedUser verifyRequestMadeByOwner() {
        return DesktopUser.INSTANCE;
    }
}
