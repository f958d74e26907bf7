/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's indexing service: it knows the live index agent of each consumer.
 */
public class IndexingService implements IIndexingService {

    public static boolean RESTRICT_QUERIES_DURING_MIGRATION = false;

    public static final String INTERNAL = "internal";

    private final Map<String, LiveIndexAgent> agents = new ConcurrentHashMap<String, LiveIndexAgent>();
    private final IndexingContext indexingContext = new IndexingContext();

    public void addLiveIndexAgent(String consumerKey, LiveIndexAgent agent) {
        agents.put(consumerKey, agent);
    }

    @Override
    public Object getLiveIndexAgent(int kind, String consumerKey) {
        return agents.get(consumerKey == null ? INTERNAL : consumerKey);
    }

    @Override
    public IndexingContext getIndexingContext() {
        return indexingContext;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }
}
