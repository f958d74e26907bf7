/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.repository.service.IServerDescriptionService;

public class HttpResourceUtil {

    /** Answers 503 while the server's public URI root is not set. */
    public static void assertPublicUrlIsSet(IServerDescriptionService serverDescription) throws JfsHttpException {
        String root = serverDescription.getPublicUriRoot();
        if (root == null || root.isEmpty()) {
            throw new HttpServiceUnavailableException("The public URI root of the server is not set");
        }
    }
}
