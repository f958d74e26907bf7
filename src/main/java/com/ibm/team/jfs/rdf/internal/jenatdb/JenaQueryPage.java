package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.jfs.cache.service.internal.AbstractQueryPage;

/**
 * Abstract page of query results.
 * 
 */
public abstract class JenaQueryPage extends AbstractQueryPage<SelectResultFeedWriter> implements Iterable<Binding> {

    /**
     * Constructs the query page.
     * @param offset the page offset
     * @param pageSize the page size
     */
    public JenaQueryPage(int offset, int pageSize) {
        // The superclass keeps the offset and size. Subclasses supply the Binding iterator for
        // this page.
        super(offset, pageSize);
    }
}
