/*
 * Holds all bindings of a query in one list. Pages are views created on demand at offset index
 * times page size, so no page data is built in advance.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Iterator;
import java.util.List;

public class InMemoryQueryResults extends JenaQueryResults {

    public List<Binding> allBindings;

    public InMemoryQueryResults(List<Binding> allResults, int pageSize, String queryStr) {
        super(pageSize, queryStr);
        allBindings = allResults;
    }

    @Override
    public void close() {
        super.close();
        if (allBindings != null) {
            // Clearing the list empties every page made from it, since those pages read this same
            // list.
            allBindings.clear();
        }
    }

    @Override
    public JenaQueryPage fetchPage(int theIndex) throws TeamRepositoryException {
        int pageSize = getPageSize();
        return new InMemoryQueryPage(this, theIndex*pageSize, pageSize);
    }

    public Iterator<?> iterator() {
        return allBindings.iterator();
    }

    @Override
    public int length() {
        return allBindings.size();
    }

}
