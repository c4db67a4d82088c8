/*
 * Turns the URI of an incoming Insights request into a list of path segments and hands it to a new
 * InsightsServiceEnterprise. Loading the class runs the enterprise initializer first.
 */
package com.esri.insights;

import com.esri.client.app.insights.InsightsHandler;
import com.esri.insights.enterprise.EnterpriseInitializer;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class InsightsRequestHandler implements InsightsHandler {

    static {
        EnterpriseInitializer.INSTANCE.init();
    }

    @Override
    public void service(RRequest rrequest) throws IOException {
        HttpServletRequest request = rrequest.getRequest();
        String cpath = request.getContextPath();
        // Each slash becomes the regex "/+", so a context path "/app" becomes "/+app" and also
        // matches "//app".
        cpath = cpath.replaceAll("/", "/+");        // just in case there are extra slashes    
        String uri = request.getRequestURI();
        // replaceFirst strips only the first match, which is the leading context path.
        uri = uri.replaceFirst(cpath, "");
        String[] tokens = RUtil.decodeUrl(uri).split("/+");
        // everything to the right of cpath is the path
        List<String> origList = Arrays.asList(tokens);
        List<String> path = new ArrayList<>(origList);
        // Empty segments and every "insights" segment are dropped, and each remove call drops the
        // first equal element. Example: "/insights/rest/x" splits into ["", "insights", "rest",
        // "x"] and leaves ["rest", "x"].
        for (String s : origList) {
            if (s.length() > 0 && !"insights".equals(s)) {
                continue;
            }
            path.remove(s);
        }
        new InsightsServiceEnterprise(rrequest).handle(path);
    }
}
