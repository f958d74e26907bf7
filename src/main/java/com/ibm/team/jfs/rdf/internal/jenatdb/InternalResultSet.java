package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.resultset.ResultSetMem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Jena ResultSet and copies bindings into allResults only when one of the retrieve methods
 * is called.
 */
public class InternalResultSet {
    
    protected final ResultSet   originalResults;

    private final List<Binding> allResults;

    private boolean             hasNext;

    private final JenaIndexQueryMonitor.QueryOperation queryOperation;

    public InternalResultSet(ResultSet results, JenaIndexQueryMonitor.QueryOperation queryOperation) {
        originalResults = results;
        this.queryOperation = queryOperation;

        // Bindings are only pulled in by the retrieve methods
        allResults = new ArrayList<Binding>(100);
        try {
            hasNext = results.hasNext();
        } catch (RuntimeException e) {
            endIfCancelled(e);
        }
    }
    
    // Constructor to use when we have no results
    public InternalResultSet() {
        originalResults = new ResultSetMem();
        queryOperation = null;
        hasNext = false;
        allResults = new ArrayList<Binding>(0);
    }

    public boolean hasNext() {
        return hasNext;
    }

    public List<Binding> retrieveAllBindings() {

        // Pull in all the bindings as quickly as possible
        try {
            while( hasNext ) {
                // Reads in batches of 100, checking hasNext again between batches. After
                // retrieveFirstPage, this appends the remaining rows to the first page's rows
                // already stored, so the full result is returned.
                for( int ii = 0; (ii < 100) && originalResults.hasNext(); ii++ ) {
                    final Binding binding = originalResults.nextBinding();
                    allResults.add(binding);
                }
                hasNext = originalResults.hasNext();
            }
        } catch (RuntimeException e) {
            endIfCancelled(e);
        }
        return allResults;
    }

    /**
     * A query time limit aborts the execution from the query monitor's thread, and the aborted
     * iterators may then fail while they are read here. For a cancelled query that ends the
     * results found so far; any other failure is passed on.
     */
    private void endIfCancelled(RuntimeException e) {
        if (queryOperation == null || !queryOperation.isCancelled()) {
            throw e;
        }
        hasNext = false;
    }

    
    public List<Binding> retrieveFirstPage(int pageSize) {

        // -1 means no paging: every binding is returned.
        if( pageSize == -1 ) {
            return retrieveAllBindings();
        }
        // Pull in the bindings of the first page, collecting into two lists
        final List<Binding> firstPage = new ArrayList<Binding> (pageSize);
        try {
            for( int ii = 0; (ii < pageSize) && originalResults.hasNext(); ii++ ) {
                final Binding binding = originalResults.nextBinding();
                firstPage.add(binding);
                allResults.add(binding);
            }
            // Records whether anything remains so that retrieveAllBindings can continue reading
            // from here.
            hasNext = originalResults.hasNext();
        } catch (RuntimeException e) {
            endIfCancelled(e);
        }
        return firstPage;
    }
}
