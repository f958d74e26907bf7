package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.ibm.team.jfs.cache.service.IFetchableQueryResults;
import com.ibm.team.jfs.cache.service.internal.AbstractQueryResults;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Abstract class for fetchable query results.
 *
 */
public abstract class JenaQueryResults extends AbstractQueryResults implements IFetchableQueryResults<JenaQueryPage> {
    
    /**
     * Constructs the JenaQueryResults
     * 
     * @param pageSize the page size.
     * @param queryString the query string.
     */
    public JenaQueryResults(int pageSize, String queryString) {
        super(pageSize, queryString);
    }
    
    /**
     * Redeclared only to narrow the return type to JenaQueryPage.
     */
    @Override
	public abstract JenaQueryPage fetchPage(int pageOffset) throws TeamRepositoryException;
    
    @Override
	public String getProviderName() {
        // Every subclass reports the provider class name, whatever the concrete result type.
        return JenaTdbProvider.class.getCanonicalName();
    }
}
