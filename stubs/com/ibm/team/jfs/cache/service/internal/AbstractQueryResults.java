/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.cache.service.internal;

/**
 * Query results kept in the cache between page requests, with the user and consumer they
 * belong to.
 */
public abstract class AbstractQueryResults {

    private final int pageSize;
    private String uuid;
    private String user;
    private String consumerKey;

    public AbstractQueryResults(int pageSize, String queryString) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** Releases what the results hold; the cache calls it when it drops them. */
    public void close() {
    }

    public String uuid() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public abstract int length();
}
