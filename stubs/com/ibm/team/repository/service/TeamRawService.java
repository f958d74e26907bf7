/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service that answers raw HTTP requests. The host's servlet calls perform_GET, perform_HEAD
 * or perform_POST with the path below the service's URL; a method the service does not override
 * answers 405.
 */
public abstract class TeamRawService extends AbstractService {

    public String getRepositoryContextRoot() {
        return getService(IServerDescriptionService.class).getContextRoot();
    }

    public String getPublicRepositoryURL() {
        return getService(IServerDescriptionService.class).getPublicUriRoot();
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
