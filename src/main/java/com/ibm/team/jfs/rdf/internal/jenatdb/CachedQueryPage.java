/*
 * Serves one page of query results that was already written into cached content. The page holds no
 * bindings, so it reports a result count given by its creator and can only be rendered, not
 * iterated.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.jfs.cache.service.CachedContent;

import java.io.IOException;
import java.util.Iterator;

public class CachedQueryPage extends JenaQueryPage {

    private CachedContent	cachedContent;
    private int				resultsSize;

    public CachedQueryPage(CachedContent theCachedContent, int theOffset, int theSize, int theResultsSize) {
        super(theOffset, theSize);
        cachedContent = theCachedContent;
        resultsSize = theResultsSize;
    }

    @Override
    public int getResultSize() {
        return resultsSize;
    }

    public Iterator<Binding> iterator() {
        throw new RuntimeException("Unsupported operation, use render() instead");
    }

    /**
     * pageNum and size go unused, because the cached content already holds this page's rendered
     * rows.
     */
    public void render(int pageNum, int size, SelectResultFeedWriter writer) throws IOException {
        writer.render(cachedContent);
    }
}
