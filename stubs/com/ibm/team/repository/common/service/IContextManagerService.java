/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.UUID;

public interface IContextManagerService {

    /** The contexts the current user is a member of. */
    UUID[] getAllUserContexts();

    UUID[] getPublicContexts();

    boolean isUserInContext(UUID contextId);
}
