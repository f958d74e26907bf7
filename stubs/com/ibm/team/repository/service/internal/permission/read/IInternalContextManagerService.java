/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.UUID;

public interface IInternalContextManagerService {

    /** The id of the context with that URI, or null when no context has it. */
    UUID getContextIDFor(String contextURI);
}
