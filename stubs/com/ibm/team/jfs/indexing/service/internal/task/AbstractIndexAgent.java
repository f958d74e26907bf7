/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.rdf.api.IRDFService;

/**
 * The indexing service's agent for one index: it knows the index number and the time up to
 * which the index has processed change events.
 */
public abstract class AbstractIndexAgent {

    public static float INDEX_VERSION = 1.0f;

    private final IRDFService rdfService;
    private final int index;
    private volatile long lastProcessedTimestamp;

    protected AbstractIndexAgent(IRDFService rdfService, int index) {
        this.rdfService = rdfService;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The host's own consumer shares its index with every request. */
    public boolean isConsumerPrivate() {
        return false;
    }

    public long lastProcessedTimestamp() {
        return lastProcessedTimestamp;
    }

    public void setLastProcessedTimestamp(long lastProcessedTimestamp) {
        this.lastProcessedTimestamp = lastProcessedTimestamp;
    }

    public boolean cannotConnect() {
        return rdfService.cannotConnect(index);
    }

    public boolean hasProcessedAllChangeEventsUpUntil(long time) {
        return time <= lastProcessedTimestamp;
    }

    public boolean isRecoveringIndex() {
        return false;
    }

    public boolean isMigrationInProgress() {
        return false;
    }

    public boolean isAborted() {
        return false;
    }
}
