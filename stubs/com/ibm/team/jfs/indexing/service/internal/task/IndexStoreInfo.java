/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal.task;

import java.util.List;

/**
 * What an index on disk says of itself at start: one of the named states, or its version, or
 * the time and URIs it last processed.
 */
public class IndexStoreInfo {

    public static final IndexStoreInfo CORRUPTED_DISK_INDEX = new IndexStoreInfo("CORRUPTED_DISK_INDEX");
    public static final IndexStoreInfo EMPTY_DISK_INDEX = new IndexStoreInfo("EMPTY_DISK_INDEX");
    public static final IndexStoreInfo TIMESTAMP_MISSING_IN_INDEX = new IndexStoreInfo("TIMESTAMP_MISSING_IN_INDEX");
    public static final IndexStoreInfo UNCONNECTABLE_INDEX = new IndexStoreInfo("UNCONNECTABLE_INDEX");

    private final String name;
    private String indexVersion;
    private long lastProcessedTimestamp = -1;
    private List<String> lastProcessedTimestampURIs;

    public IndexStoreInfo() {
        this(null);
    }

    private IndexStoreInfo(String name) {
        this.name = name;
    }

    public String getIndexVersion() {
        return indexVersion;
    }

    public void setIndexVersion(String indexVersion) {
        this.indexVersion = indexVersion;
    }

    public long getLastProcessedTimestamp() {
        return lastProcessedTimestamp;
    }

    public void setLastProcessedTimestamp(long lastProcessedTimestamp) {
        this.lastProcessedTimestamp = lastProcessedTimestamp;
    }

    public List<String> getLastProcessedTimestampURIs() {
        return lastProcessedTimestampURIs;
    }

    public void setLastProcessedTimestampURIs(List<String> uris) {
        this.lastProcessedTimestampURIs = uris;
    }

    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        return indexVersion != null ? "index version " + indexVersion
                : "last processed " + lastProcessedTimestamp + " " + lastProcessedTimestampURIs;
    }
}
