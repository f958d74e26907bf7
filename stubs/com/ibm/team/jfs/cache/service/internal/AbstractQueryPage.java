/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.cache.service.internal;

import java.io.IOException;

/**
 * One page of cached query results: pageSize rows from offset on, rendered through a W.
 */
public abstract class AbstractQueryPage<W> {

    protected int offset;
    protected int pageSize;

    public AbstractQueryPage(int offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
    }

    public abstract int getResultSize();

    /** True when a later page exists. */
    public boolean hasNext() {
        return offset + pageSize < getResultSize();
    }

    public abstract void render(int page, int size, W writer) throws IOException;
}
