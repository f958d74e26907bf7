/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;

public interface IIndexingService {

    /**
     * The live index agent (an AbstractIndexAgent) of the consumer; a null key means the host's
     * own "internal" consumer. Null when the consumer has no index.
     */
    Object getLiveIndexAgent(int kind, String consumerKey);

    IndexingContext getIndexingContext();

    boolean isSuspended();
}
