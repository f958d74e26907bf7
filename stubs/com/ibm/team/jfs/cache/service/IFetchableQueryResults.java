/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.jfs.cache.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFetchableQueryResults<P> {

    P fetchPage(int page) throws TeamRepositoryException;

    String getProviderName();
}
