/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service;

public class RdfRuleProperty {

    private final String predicate;
    private final String indexer;

    public RdfRuleProperty(String predicate, String indexer) {
        this.predicate = predicate;
        this.indexer = indexer;
    }

    public String getPredicate() {
        return predicate;
    }

    public String getIndexer() {
        return indexer;
    }
}
