/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.service;

public interface IServerDescriptionService {

    String getPublicUriRoot();

    String getJazzTeamServerURI();

    /** The path the host serves the services under, ending in "/". */
    String getContextRoot();
}
