/*
 * Renders every binding of a query up front into cached content entries, one per page, and then
 * hands out pages by index. All the writing happens in the constructor, so fetchPage only wraps
 * the stored entry with its offset and the total count. Closing marks each entry expired, and the
 * constructor does the same when writing fails partway.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class CachedQueryResults extends JenaQueryResults {

    /**
     * The total number of bindings is fixed at construction, and every page reports it as its
     * result size.
     */
    private int length;
    private CachedContent[] cachedContents;
    private ICachedContentService cachedContentService;

    public CachedQueryResults(List<Binding> allBindings, int pageSize, String queryStr, String uuid, ICachedContentService theCachedContentService) throws IOException {
        super(pageSize, queryStr);
        length = allBindings.size();
        cachedContentService = theCachedContentService;
        try {
            initialize(allBindings, pageSize, uuid);
        } catch (IOException e) {
            // the pages written before the failure are released
            close();
            throw e;
        }
    }

    @Override
    public void close() {
        super.close();
        if (cachedContents != null) {
            for (int idx = 0; idx < cachedContents.length; idx++) {
                // Each page's cached content is marked expired; after a failed construction the
                // later pages have none. Setting the array to null turns a second close into a
                // no-op.
                if (cachedContents[idx] != null) {
                    cachedContents[idx].expired();
                }
            }
            cachedContents = null;
        }
    }

    @Override
    public CachedQueryPage fetchPage(int theIndex) throws TeamRepositoryException {
        int pageSize = getPageSize();
        // The page reuses the content rendered for this index, and its offset is index times page
        // size, so index 2 with page size 10 gives offset 20.
        return new CachedQueryPage(cachedContents[theIndex], theIndex*pageSize, pageSize, length);
    }
    
    private void initialize(List<Binding> allBindings, int pageSize, String uuid) throws IOException {
        // Ceiling division: 25 results with page size 10 give (25+9)/10 = 3 pages, and no results
        // no page.
        int maxIdx = (length+pageSize-1)/pageSize;
        cachedContents = new CachedContent[maxIdx];
        int pageIdx = 0;
        int curIdx = 0;
        OutputStream outputStream = null;
        SelectResultFeedWriter writer = null;
        try {
            // A new cached entry, stream and writer start at the first row of each page. Row
            // numbers and the uuid suffix keep counting across pages, so with page size 10 the
            // first row of the second page is rendered as row 10 with id uuid+10.
            for (int idx = 0; idx < length; idx++) {
                if (curIdx == 0) {
                    cachedContents[pageIdx] = cachedContentService.createCachedContent(-1L);
                    outputStream = new BufferedOutputStream(cachedContents[pageIdx].getOutputStream());
                    writer = new SelectResultFeedWriter(outputStream, null, null);
                }
                writer.render(allBindings.get(idx), idx, uuid+idx);
                curIdx++;
                // A full page closes its stream at once, and nulling the stream keeps the finally
                // block from closing it a second time.
                if (curIdx == pageSize) {
                    outputStream.close();
                    outputStream = null;
                    writer = null;
                    pageIdx++;
                    curIdx = 0;
                }
            }
        }
        finally {
            // This closes the stream of a last, partial page, and also the stream in use when
            // rendering throws. For example, 25 rows at page size 10 leave 5 rows still open here.
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
    
    public Iterator<?> iterator() {
        throw new RuntimeException("Unsupported operation, please use fetchPage()");
    }

    public int length() {
        return length;
    }
}
