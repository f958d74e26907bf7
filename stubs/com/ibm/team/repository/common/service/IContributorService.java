/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;

public interface IContributorService {

    /** The contributor with that user id, or null when there is none. */
    IContributorHandle fetchContributorByUserId(String userId);
}
