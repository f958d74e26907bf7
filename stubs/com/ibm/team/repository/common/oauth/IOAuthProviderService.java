/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.common.oauth;

public interface IOAuthProviderService {

    /** The OAuth consumer key of the current request, or null when there is none. */
    String getCurrentConsumer();
}
