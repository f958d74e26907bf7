/*
 * Provides the shared base for a Jena triple-store index that keeps two datasets, a live index and
 * a history index, each guarded by its own fair read/write lock chosen by a boolean flag on every
 * operation. Write paths (insert, replace, delete, tag, untag) connect lazily when isConnected is
 * false, take the write lock, change named models obtained through the abstract
 * fetchOrCreateNamedModel, and call commit before releasing the lock. Queries take the read lock,
 * pick a dataset, and run SELECT or DESCRIBE, optionally under a configured mutex. Results are
 * rendered as SPARQL XML, as an Atom feed with cached paging, or as RDF/XML. Lock waits and query
 * times are fed into counters created lazily from the owning service's counter service.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.DescribeStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.FullClosureStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.NDepthStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.ReducedDescribeHandler;
import com.ibm.team.jfs.resource.service.internal.util.Properties;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Subclasses supply the storage side: connecting, committing, choosing datasets, looking up named
 * models and creating query executions. This class adds locking, timing, query text building and
 * result rendering on top of those hooks.
 */
public abstract class BaseJenaProvider {

    // index collection/update lock statistics
    private IIntegralRangeCounter liveReadLockWaitCounter = null;
    private IIntegralRangeCounter liveWriteLockWaitCounter = null;
    private IIntegralRangeCounter historyReadLockWaitCounter = null;
    private IIntegralRangeCounter historyWriteLockWaitCounter = null;



    /**
     * Creates the counter on the first call and keeps it, as do the other three lock-wait getters,
     * so owningService must already be set before the first lock is taken.
     */
    private IIntegralRangeCounter getLiveReadLockWaitCounter() {
        if (liveReadLockWaitCounter == null)
            liveReadLockWaitCounter = getCounterService().createIntegralRangeCounter("Lock wait times", "Live Triple Index", "Read lock wait time (ms)");
        return liveReadLockWaitCounter;
    }

    private IIntegralRangeCounter getLiveWriteLockWaitCounter() {
        if (liveWriteLockWaitCounter == null)
            liveWriteLockWaitCounter = getCounterService().createIntegralRangeCounter("Lock wait times", "Live Triple Index", "Write lock wait time (ms)");
        return liveWriteLockWaitCounter;
    }
    private IIntegralRangeCounter getHistoryReadLockWaitCounter() {
        if (historyReadLockWaitCounter == null)
            historyReadLockWaitCounter = getCounterService().createIntegralRangeCounter("Lock wait times", "History Triple Index", "Read lock wait time (ms)");
        return historyReadLockWaitCounter;
    }

    private IIntegralRangeCounter getHistoryWriteLockWaitCounter() {
        if (historyWriteLockWaitCounter == null)
            historyWriteLockWaitCounter = getCounterService().createIntegralRangeCounter("Lock wait times", "History Triple Index", "Write lock wait time (ms)");
        return historyWriteLockWaitCounter;
    }

    /**
     * Thrown by connect(), and passed on to callers by the public write paths that connect lazily.
     * It is an inner class, so an instance is created through a provider instance.
     */
    public class TripleStoreConnectionException extends Exception {

        private static final long serialVersionUID = 1825521166979751L;

        public TripleStoreConnectionException() { super() ; }
        public TripleStoreConnectionException(String message) { super(message) ; }
        public TripleStoreConnectionException(String message, Throwable cause) { super(message, cause) ; }
        public TripleStoreConnectionException(Throwable cause) { super(cause) ; }
    }

    /**
     * query() wraps any Exception it meets in this type, including its own refusal of an
     * unsupported query form, and puts the query text in the message.
     */
    public class TripleStoreQueryException extends Exception {

        private static final long serialVersionUID = -5204634935438430464L;

        public TripleStoreQueryException() { super() ; }
        public TripleStoreQueryException(String message) { super(message) ; }
        public TripleStoreQueryException(String message, Throwable cause) { super(message, cause) ; }
        public TripleStoreQueryException(Throwable cause) { super(cause) ; }
    }

    /**
     * Declared by the write paths and by create(), persist() and optimize(); this base class never
     * throws it directly.
     */
    public class TripleStoreWriteException extends Exception {

        private static final long serialVersionUID = 8481315212214095817L;

        public TripleStoreWriteException() { super() ; }
        public TripleStoreWriteException(String message) { super(message) ; }
        public TripleStoreWriteException(String message, Throwable cause) { super(message, cause) ; }
        public TripleStoreWriteException(Throwable cause) { super(cause) ; }
    }

    /**
     * Name of the named graph, and of the subject inside it, that holds the indexer bookkeeping:
     * the last processed timestamp, the URIs processed at that timestamp and the index version.
     * saveLastProcessedTimestamp writes these and getLastProcessedTimestamp reads them.
     */
    public static String INDEX_INFO_SUBJECT = Properties.NAMESPACE_JFS.namespacedName("JFS-Triple-Indexer");
    public static String TIMESTAMP_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("lastProcessedTimestamp");
    public static String URI_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("lastProcessedUri");
    public static String VERSION_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("indexVersion");

    /**
     * Configuration key for a boolean that doQueryMutex reads once; an absent value means false.
     */
    public static String CFG_DO_QUERY_MUTEX = "jena.tdb.query.mutex";

    /**
     * Configuration key for an integer describe depth; -1 selects full closure, and any other
     * value is passed to NDepthStrategy.
     */
    public static String CFG_DESCRIBE_STRATEGY = "jena.tdb.query.describe.strategy";
    /**
     * Configuration key for the largest number of SELECT bindings kept in memory for paging;
     * larger result sets go to the cached content service.
     */
    public static String CFG_IN_MEMORY_QUERY_RESULTS = "jena.tdb.in.memory.results";

    /**
     * Display names for describe strategies; none of them is read in this class, which takes the
     * strategy from the integer setting instead.
     */
    public static String DESCRIBE_NO_BLANK_NODES = "No Blank Nodes";
    public static String DESCRIBE_DEPTH_ONE = "Depth One";
    public static String DESCRIBE_DEPTH_TWO = "Depth Two";
    public static String DESCRIBE_FULL_CLOSURE = "Full Closure";

    /*
     * Special meaning/value for the limit results returned from a SPARQL
     * select query. When this is set no limit is placed on the number of
     * results returned.
     */
    public static final int LIMIT_UNLIMITED = -1;

    /**
     * Supplies configuration, the service log, counters and cached content. getInstance sets it,
     * and every lazily read setting and counter depends on it being non-null.
     */
    protected ICallbackService owningService = null;

    /**
     * Fair lock for the live index: queries share it and writers hold it exclusively. The fair
     * policy grants it in roughly arrival order, so a steady stream of readers cannot hold off a
     * waiting writer indefinitely.
     */
    private final ReadWriteLock indexLock = new ReentrantReadWriteLock(true);

    /**
     * Plays the same role as indexLock for the history index, so work on one index never waits on
     * the other.
     */
    private final ReadWriteLock historyIndexLock = new ReentrantReadWriteLock(true);

    /**
     * Each public entry point except query() calls connect() when this is false; nothing in this
     * class sets it to true.
     */
    protected boolean isConnected = false;

    /**
     * When the query mutex setting is on, its write side makes query execution exclusive across
     * threads, and performSelect hands the lock itself to InternalResultSet; otherwise
     * InternalResultSet gets null.
     */
    private final ReadWriteLock resultDrainingLock = new ReentrantReadWriteLock(true);

    /**
     * A value of -1 marks the setting as not yet read; the first call to
     * getNumberOfInMemoryResults replaces it.
     */
    private int numberOfInMemoryResults = -1;

    /**
     * All three are created together by createCounters, on the first use of any of their getters.
     */
    private IIntegralRangeCounter queryWaitCounter;
    private IIntegralRangeCounter selectExecutionCounter;
    private IIntegralRangeCounter describeExecutionCounter;

    /**
     * Shared boxed zero used to reset the per-thread timing totals at the start of each SELECT.
     */
    private static final Long ZERO_LONG = Long.valueOf(0L);
    /**
     * Per-thread running totals for the current SELECT: wait time in milliseconds and execution
     * time in nanoseconds. They are ThreadLocal so that concurrent queries on one provider keep
     * separate totals, and both are handed to InternalResultSet.
     */
    private ThreadLocal<Long> selectWaitCount = new ThreadLocal<Long>();
    private ThreadLocal<Long> selectExecuteCount = new ThreadLocal<Long>();

    // whether to add additional control logic to ensure single-threaded access to the TDB
    private Boolean doQueryMutex;

    /**
     * Return the appropriate provider implementation to use.
     *
     * @param owningService reference to the owning callback service
     * @return the provider instance
     */
    public static BaseJenaProvider getInstance(final ICallbackService owningService) {
        // Always builds the TDB subclass. The owning service is assigned only after construction,
        // so any code run by the constructor sees it as null.
        BaseJenaProvider instance = new JenaTdbProvider();

        instance.owningService = owningService;

        return instance;
    }

    /**
     * Commit the current operation
     *
     * @param historyIndex
     */
    protected abstract void commit(boolean historyIndex);

    /**
     * compute the dataset to retrieve (regardless of what was in the query.
     * @param query
     * @return
     */
    protected abstract Dataset computeQueryDataset(Query query, boolean historyIndex);

    /**
     * @throws TripleStoreConnectionException
     */
    public abstract void connect() throws TripleStoreConnectionException;

    /**
     * Returns <code>true</code> if the named graph exists in the index.
     *
     * @param graphName the name of the graph
     * @return true of the graph exists or false otherwise
     */
    protected abstract boolean containsNamedModel(String graphName, boolean historyIndex);

    /**
     * Create the underlying jena infrastructure.
     *
     * @throws TripleStoreWriteException
     */
    public void create() throws TripleStoreWriteException {
        // no-op by default
    }

    /**
     * Creates all three query counters at once. Each getter calls this when its own field is null,
     * so whichever getter is used first also sets up the other two.
     */
    private void createCounters() {
        queryWaitCounter = getCounterService().createIntegralRangeCounter("TDB Stats", "Wait Time", "Query Mutex");
        selectExecutionCounter = getCounterService().createIntegralRangeCounter("TDB Stats", "SELECT execution", "Query Mutex");
        describeExecutionCounter = getCounterService().createIntegralRangeCounter("TDB Stats", "DESCRIBE execution", "Query Mutex");
    }

    /**
     * Prepare the query builder for the datasetOrModel.  If the query, or constraint parameters, specify a graph/object
     * to use then the datasetOrModel will be a model.  Otherwise, the datasetOrModel is assumed to be the union of ALL
     * graphs in the index.
     *
     * @param query
     * @param queryContext the query context information
     * @param datasetOrModel the thing to query against
     */
    protected abstract QueryExecution createQueryExecution(Query query, QueryContext queryContext, Dataset datasetOrModel);

    /**
     * Create an unsecure query execution
     * @param query
     * @return
     */
    protected abstract QueryExecution createUnsecuredQueryExecution(Query query, boolean historyIndex);

    /**
     * Delete the entire graph.
     *
     * @param graphName
     * @param historyIndex
     * @return the number of triples deleted
     * @throws TripleStoreConnectionException
     * @throws TripleStoreWriteException
     */
    public long delete(String graphName, boolean historyIndex) throws TripleStoreWriteException, TripleStoreConnectionException {
        // Takes no index lock itself; deleteAllPrefixedBy calls it while already holding the write
        // lock.
        if (!isConnected) {
            connect();
        }

        long size = 0;

        // A missing graph is left alone, with no commit, and the method returns 0.
        if (containsNamedModel(graphName, historyIndex)) {
            Model model = fetchOrCreateNamedModel(graphName, historyIndex, true);

            // The size is read before removeAll so that it counts the triples removed; e.g. a
            // graph of 42 triples returns 42.
            size = model.size();

            model.removeAll();

            // commit the changes
            commit(historyIndex);
        }

        return size;
    }

    /**
     * Delete all data stores in the dataset.
     *
     * @throws TripleStoreWriteException if an error occurs deleting the data.
     * @throws TripleStoreConnectionException if an error occurs during reconnection.
     */
    protected abstract void deleteAllGraphs(boolean historyIndex) throws TripleStoreWriteException, TripleStoreConnectionException;

    /**
     * Remove all graphs preceded by the provided prefix
     *
     * @param graphNamePrefix the graphName prefix OR null to remove all graphs in the dataset
     * @throws TripleStoreWriteException an error occurred during processing
     * @throws TripleStoreConnectionException a connection issues occurred.
     */
    public void deleteAllPrefixedBy(String graphNamePrefix, boolean historyIndex) throws TripleStoreWriteException, TripleStoreConnectionException {
        // Start time for the log entry. The null branch passes 0 as the lock time, which
        // logStatement replaces with this timestamp, so that entry shows no wait.
        long requestTimeStamp = System.currentTimeMillis();

        // A null prefix wipes every graph in the chosen index through the subclass; this branch
        // neither connects nor locks here, leaving both to deleteAllGraphs.
        if (graphNamePrefix == null) {
            deleteAllGraphs(historyIndex);

            logStatement("deleteAll", graphNamePrefix, 0, requestTimeStamp, 0, 0);
        } else {
            if (!isConnected) {
                connect();
            }

            // The write lock is held across the first delete, the location query and each
            // per-graph delete, so no query in this provider sees a partly removed set.
            enterLock(BaseJenaProvider.WRITE, historyIndex);
            long timeAquiredLock = System.currentTimeMillis();
            try {
                // Removes the graph named exactly by the prefix before the graphs found beneath
                // it.
                delete(graphNamePrefix, historyIndex);
    
                // get the distinct set of graphs that contain location information specific to the provided graphNamePrefix
                final String queryStr =
                    new StringBuilder("PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n")
                        .append("PREFIX fn: <http://www.w3.org/2005/xpath-functions#> \n")
                        .append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n")
                    .append("SELECT DISTINCT ?loc \n")
                    .append("WHERE { \n")
                    .append("  ?s jazz:resourceLocation ?loc . ")
                    .append(" FILTER (fn:starts-with( xsd:string(?loc), \"").append(escapeLiteral(graphNamePrefix)).append("/\")) . \n")
                    .append("} ORDER BY ?loc \n")
                    .toString();
    
                // The query finds every jazz:resourceLocation value whose string starts with the
                // prefix plus a slash; e.g. prefix r/a matches r/a/b but not r/ab. escapeLiteral
                // stops a quote or backslash in the prefix from ending the literal early.
                final Query query = QueryFactory.create(queryStr);
                final QueryExecution qe = createUnsecuredQueryExecution(query, historyIndex);
                try {
                    // Each matched graph is deleted and committed on its own by delete, so a
                    // failure partway through leaves the earlier deletions committed.
                    final ResultSet rs = qe.execSelect();
                    while (rs.hasNext()) {
                        final Binding binding = rs.nextBinding();
    
                        // The query projects only ?loc, so the first variable of each binding is
                        // the location, which is read as a URI and used as a graph name.
                        Node graphNode = binding.get(((Var) binding.vars().next()));
                        String graphName = graphNode.getURI();
    
                        delete(graphName, historyIndex);
                    }
                } finally {
                    // Closed in finally, so the execution is released even when a delete throws.
                    qe.close();
                }
                
                logStatement("deleteAll", graphNamePrefix, 0, requestTimeStamp, timeAquiredLock, 0);
            } finally {
                // Released in finally, so a failed delete cannot leave the index write-locked.
                exitLock(BaseJenaProvider.WRITE, historyIndex);
            }
        }
    }

    /**
     * Disconnect from the datastore
     * @throws TripleStoreConnectionException
     */
    public abstract void disconnect() throws TripleStoreConnectionException;

    /**
     * Reads the setting once and caches it in the Boolean field, where null means not yet read. A
     * missing setting becomes false, and a true value logs a warning when first read.
     */
    protected boolean doQueryMutex() {
        if (doQueryMutex == null) {
            doQueryMutex = owningService.getBooleanCfgProperty(CFG_DO_QUERY_MUTEX);
            if (doQueryMutex == null) {
                // default
                doQueryMutex = Boolean.FALSE;
            } else if (doQueryMutex.booleanValue()) {
                owningService.getServiceLog().warn("Running queries with protecting mutex.");
            }
        }

        return doQueryMutex.booleanValue();
    }

    /**
     * Lock kinds for enterLock and exitLock; any other value makes both methods do nothing.
     */
    protected static final int READ = 0;
    protected static final int WRITE = 1;
    /**
     * Blocks until the chosen lock is held, with idx true meaning the history index, and then
     * records the wait in the matching counter. Each call must be paired with exitLock using the
     * same type and flag, normally in a finally block. A thread holding only the read lock must
     * not request the write lock of the same index, because ReentrantReadWriteLock does not
     * upgrade and the call would block.
     */
    protected void enterLock(int type, boolean idx) {
        switch (type) {
        case READ:
            if (idx) {
                // The timestamp is taken before lock(), so the recorded value is pure waiting time
                // in milliseconds; e.g. a lock granted after 15 ms records 15.
                long waitTimeStamp = System.currentTimeMillis();
                historyIndexLock.readLock().lock();
                getCounterService().updateIntegralRangeCounter(getHistoryReadLockWaitCounter(), System.currentTimeMillis() - waitTimeStamp);
            } else {
                long waitTimeStamp = System.currentTimeMillis();
                indexLock.readLock().lock();
                getCounterService().updateIntegralRangeCounter(getLiveReadLockWaitCounter(), System.currentTimeMillis() - waitTimeStamp);
            }
            break;

        case WRITE:
            if (idx) {
                long waitTimeStamp = System.currentTimeMillis();
                historyIndexLock.writeLock().lock();
                getCounterService().updateIntegralRangeCounter(getHistoryWriteLockWaitCounter(), System.currentTimeMillis() - waitTimeStamp);
            } else {
                long waitTimeStamp = System.currentTimeMillis();
                indexLock.writeLock().lock();
                getCounterService().updateIntegralRangeCounter(getLiveWriteLockWaitCounter(), System.currentTimeMillis() - waitTimeStamp);
            }
            break;
        }
    }

    /**
     * Releases without any ownership check; unlocking a lock this thread does not hold throws
     * IllegalMonitorStateException.
     */
    protected void exitLock(int type, boolean idx) {
        switch (type) {
        case READ:
            if (idx)
                historyIndexLock.readLock().unlock();
            else
                indexLock.readLock().unlock();
            break;

        case WRITE:
            if (idx)
                historyIndexLock.writeLock().unlock();
            else
                indexLock.writeLock().unlock();
            break;
        }
    }

    /**
     * retrieve an existing named model from a dataset or create a new one if it cannot be found
     *
     * @param graphName the name of the named model to retrieve
     * @param create <code>true</code> to create
     * @return the named model
     */
    protected abstract Model fetchOrCreateNamedModel(String graphName, boolean historyIndex, boolean create);

    /**
     * Returns the counter service of the owning service.
     * @return the counter service.
     */
    protected ICounterService getCounterService() {
        // Resolved through owningService on every call rather than cached.
        return this.owningService.getCounterService();
    }

    /**
     * When this counter is missing, all three query counters are created through createCounters.
     */
    private IIntegralRangeCounter getDescribeExecutionCounter() {
        if (describeExecutionCounter == null)
            createCounters();

        return describeExecutionCounter;
    }

    /**
     * Reads the integer setting on every call. A value of -1 gives FullClosureStrategy, and any
     * other value gives NDepthStrategy with that depth, e.g. 2 gives a depth of two.
     */
    private DescribeStrategy getDescribeStrategy() {
        Integer strategy = owningService.getIntegerCfgProperty(CFG_DESCRIBE_STRATEGY);
        if (strategy.intValue() == -1) {
            return new FullClosureStrategy();
        } else {
            return new NDepthStrategy(strategy);
        }
    }

    /**
     * Reports the indexer's saved progress from the live index only and maps every outcome to an
     * IndexStoreInfo. The outcome is either the saved timestamp and URIs, a version-only result
     * when the stored version differs from the agent's, or one of the empty, missing-timestamp and
     * corrupted markers.
     */
    public IndexStoreInfo getLastProcessedTimestamp() {
        if (!isConnected) {
            try {
                connect();
            } catch (TripleStoreConnectionException e) {
                // A failed connection is reported as a corrupted index instead of being thrown.
                return IndexStoreInfo.CORRUPTED_DISK_INDEX;
            }
        }

        // Holds the live read lock for the whole read, including the emptiness check, which takes
        // the same read lock again reentrantly.
        enterLock(READ, false);
        try {
            if (containsNamedModel(INDEX_INFO_SUBJECT, false)) {
                Model timestampModel = fetchOrCreateNamedModel(INDEX_INFO_SUBJECT, false, false);
                StmtIterator statements = timestampModel.listStatements();
                /*
                 * The following closes 'statements"
                 */
                try {
                    // A value of -1 marks that no timestamp was found. The loop keeps the last
                    // timestamp and version it sees and collects every URI object.
                    long timestamp = -1;
                    float indexVersion = 0;
                    List<String> uris = new ArrayList<String>(2);
                    while (statements.hasNext()) {
                        Statement statement = statements.next();
                        // Only statements whose subject is the bookkeeping resource count; any
                        // other statement in the graph is skipped.
                        if (INDEX_INFO_SUBJECT.equals(statement.getSubject().getURI())) {
                            String predicate = statement.getPredicate().getURI();
                            if (TIMESTAMP_PREDICATE.equals(predicate)) {
                                timestamp = statement.getLong();
                                continue;
                            }
                            if (VERSION_PREDICATE.equals(predicate)) {
                                indexVersion = statement.getFloat();
                                continue;
                            }
                            if (URI_PREDICATE.equals(predicate)) {
                                RDFNode object = statement.getObject();
                                // Literal objects of the URI predicate are dropped; only resource
                                // URIs are collected.
                                if (object.isURIResource()) {
                                    uris.add(((Resource)object).getURI());
                                }
                                continue;
                            }
                        }
                    }

                    // Without a timestamp the bookkeeping counts as unusable, and control falls
                    // through to the emptiness check.
                    if (timestamp != -1) {
                        // A version mismatch returns only the stored version, with no timestamp;
                        // e.g. a graph with no version statement leaves indexVersion at 0, which
                        // is reported as "0.0" whenever the current version differs.
                        if (indexVersion != AbstractIndexAgent.INDEX_VERSION) {
                            IndexStoreInfo info = new IndexStoreInfo();
                            info.setIndexVersion(String.valueOf(indexVersion));
                            return info;
                        }
                        IndexStoreInfo info = new IndexStoreInfo();
                        info.setLastProcessedTimestamp(timestamp);
                        info.setLastProcessedTimestampURIs(uris);
                        return info;
                    }
                } finally {
                    // Closed in finally, which also covers the early returns above.
                    statements.close();
                }
            }

            // When no usable bookkeeping exists, an index with no triples at all is reported as
            // empty; otherwise data exists but its progress marker is missing.
            if (isEmpty(false)) {
                return IndexStoreInfo.EMPTY_DISK_INDEX;
            } else {
                return IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX;
            }
        } catch (Exception e) {
            // any failure reading the index is treated as a corrupted index
            return IndexStoreInfo.CORRUPTED_DISK_INDEX;
        } finally {
            // Released on every path, including the returns and the caught failure.
            exitLock(READ, false);
        }
    }

    /**
     * Reads the setting on the first call and keeps it; because -1 is also the unread marker, a
     * configured -1 is read again on every call.
     */
    private int getNumberOfInMemoryResults() {
        if (this.numberOfInMemoryResults == -1) {

            this.numberOfInMemoryResults = owningService.getIntegerCfgProperty(CFG_IN_MEMORY_QUERY_RESULTS);
        }

        return this.numberOfInMemoryResults;
    }

    private IIntegralRangeCounter getQueryWaitCounter() {
        if (queryWaitCounter == null)
            createCounters();

        return queryWaitCounter;
    }

    /**
     * Finds the indexer rule properties declared for a namespace and application id in any named
     * graph, returning one RdfRuleProperty per solution with the predicate URI and the indexer
     * literal. The pattern links ?predicate and ?frontSideUri only by sharing a graph, so it
     * matches any predicate with that namespace in a graph that also holds some resource with the
     * appId. Returns null when the store cannot be connected.
     */
    public RdfRuleProperty[] getRdfRulePropertieByNS(String namespace, String appId, boolean historyIndex){
        if (!isConnected) {
            try {
                connect();
            } catch (TripleStoreConnectionException e) {
                return null;
            }
        }

        // Holds the exclusive write lock while reading, so no other query or update of this index
        // runs meanwhile.
        enterLock(WRITE, historyIndex);

        try {
            final StringBuilder strBuffer = new StringBuilder();
            strBuffer.append("PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n");
            strBuffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
            strBuffer.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
            strBuffer.append("SELECT ?predicate ?object \n");
            strBuffer.append("WHERE { \n");
            strBuffer.append("\tGRAPH ?storageURI { \n");
            // escapeLiteral stops a quote, backslash or line break in the namespace or appId from
            // ending the string literal early; e.g. a"b is written as a\"b.
            strBuffer.append("\t  ?predicate jazz:namespace \"").append(escapeLiteral(namespace)).append("\" . \n");
            strBuffer.append("\t  ?predicate jazz:indexer ?object . \n");
            strBuffer.append("\t  ?frontSideUri jazz:appId \"").append(escapeLiteral(appId)).append("\" \n");
            strBuffer.append("  } \n");
            strBuffer.append("}\t\n");

            final String queryStr = strBuffer.toString();

            final Query query = QueryFactory.create(queryStr);
            final QueryExecution qe = createUnsecuredQueryExecution(query, historyIndex);
            try {
                final ResultSet rs = qe.execSelect();

                ArrayList<RdfRuleProperty> properties = new ArrayList<RdfRuleProperty>();

                // Variables are matched by name rather than by position within each binding.
                while (rs.hasNext()) {
                    final Binding binding = rs.nextBinding();
                    final Iterator<Var> vars = binding.vars();
                    String predicate = null;
                    String object = null;

                    while (vars.hasNext()) {
                        final Var var = vars.next();
                        final String varName = var.getName();

                        if ("predicate".equals(varName)) {
                            predicate = binding.get(var).getURI();
                            continue;
                        }

                        if ("object".equals(varName)) {
                            // The indexer value is taken as the literal's lexical form, so any
                            // language tag or datatype is dropped.
                            object = binding.get(var).getLiteralLexicalForm();
                            continue;
                        }
                    }

                    properties.add(new RdfRuleProperty(predicate, object));
                }
                // An empty result gives an empty array, not null; null comes only from a failed
                // connection.
                return properties.toArray(new RdfRuleProperty[properties.size()]);
            } finally {
                qe.close();
            }
        } finally {

            exitLock(WRITE, historyIndex);
        }
    }

    private IIntegralRangeCounter getSelectExecutionCounter() {
        if (selectExecutionCounter == null)
            createCounters();

        return selectExecutionCounter;
    }

    /**
     * Retrieve the union of the default graphs.
     * @param historyIndex
     * @return
     */
    public abstract Dataset getUnionDataset(boolean historyIndex);

    /**
     * Builds one XmlIndexDescription for each storage location of the index specifications that
     * match the namespace and appId, grouping consecutive result rows by storage URI. Returns null
     * if the store cannot be connected.
     */
    public XmlIndexDescription[] getXmlIndexDescriptions(String namespace, String appId, boolean historyIndex, String repositoryURL) {
        if (!isConnected) {
            try {
                connect();
            } catch (TripleStoreConnectionException e) {
                return null;
            }
        }

        // The exclusive write lock is held while the query runs and its rows are grouped.
        enterLock(WRITE, historyIndex);
        try {
            final StringBuilder strBuffer = new StringBuilder();
            strBuffer.append("PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n");
            strBuffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
            strBuffer.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
            strBuffer.append("SELECT ?anchor ?appId  ?predicate ?object ?objectType ?onlyForType ?storageURI \n");
            strBuffer.append("WHERE { \n");
            strBuffer.append("\t?frontSideUri \n");
            strBuffer.append("\t\trdf:type jazz:IndexSpecification ; \n");
            strBuffer.append("\t\tjazz:namespace \"").append(escapeLiteral(namespace)).append("\" ; \n");
            strBuffer.append("\t\tjazz:resourceLocation ?storageURI ; \n");
            strBuffer.append("\t\tjazz:appId \"").append(escapeLiteral(appId)).append("\" ; \n");
            strBuffer.append("\t\tjazz:index ?index . \n");
            strBuffer.append("\t?index jazz:anchor ?anchor . \n");
            // OPTIONAL parts may be left unbound; such variables are absent from the binding, and
            // their fields below stay null.
            strBuffer.append("\tOPTIONAL { ?index jazz:predicate ?predicate } . \n");
            strBuffer.append("\tOPTIONAL { ?index jazz:object ?object } . \n");
            strBuffer.append("\tOPTIONAL { ?index jazz:objectType ?objectType } . \n");
            strBuffer.append("\tOPTIONAL { ?frontSideUri jazz:onlyForType ?onlyForType } . \n");
            strBuffer.append("}\t\n");
            // ORDER BY ?storageURI places the rows of one location next to each other, which the
            // grouping loop needs; if the rows of a location were split, that location would yield
            // two descriptions.
            strBuffer.append("ORDER BY ?storageURI \n");

            final String queryStr = strBuffer.toString();

            final Query query = QueryFactory.create(queryStr);
            final QueryExecution qe = createUnsecuredQueryExecution(query, historyIndex);
            try {
                final ResultSet rs = qe.execSelect();

                ArrayList<XmlIndexDescription> descriptionList = new ArrayList<XmlIndexDescription>();

                // State of the group being built: its storage URI, its onlyForType taken from the
                // group's first row, and the rule properties gathered so far.
                String currentStorageURI = null;
                String currentOnlyForType = null;
                ArrayList<XmlRuleProperty> properties = new ArrayList<XmlRuleProperty>();

                while (rs.hasNext()) {
                    final Binding binding = rs.nextBinding();
                    final Iterator<Var> vars = binding.vars();
                    // The first variable of the binding is read as the anchor without a name
                    // check, so ?anchor must come first in the binding's variable order.
                    Var var = vars.next();
                    String anchor = binding.get(var).getLiteralLexicalForm();
                    String predicate = null;
                    String object = null;
                    String objectType = null;
                    String onlyForType = null;
                    String storageURI = null;

                    while (vars.hasNext()) {
                        var = vars.next();
                        final String varName = var.getName();

                        if ("predicate".equals(varName)) {
                            // Here the predicate is read as a literal, whereas the RDF rule query
                            // reads its predicate as a URI.
                            predicate = binding.get(var).getLiteralLexicalForm();
                            continue;
                        }

                        if ("object".equals(varName)) {
                            object = binding.get(var).getLiteralLexicalForm();
                            continue;
                        }

                        if ("objectType".equals(varName)) {
                            objectType = binding.get(var).getLiteralLexicalForm();
                            continue;
                        }

                        if ("onlyForType".equals(varName)) {
                            onlyForType = binding.get(var).getLiteralLexicalForm();
                            continue;
                        }

                        if ("storageURI".equals(varName)) {
                            storageURI = binding.get(var).getURI();
                            continue;
                        }
                    }

                    // Rows without a storage URI are skipped entirely and add no property.
                    if (storageURI != null) {
                        // make the storage URI relative to the repository
                        if (storageURI.startsWith(repositoryURL)) {
                            // Strips the repository prefix so the location becomes relative; e.g.
                            // repositoryURL r/ and storage URI r/idx/1 give idx/1, while URIs
                            // outside the repository are kept whole.
                            storageURI = storageURI.substring(repositoryURL.length());
                        }

                        // The first row opens the first group. A later row with a different URI
                        // closes the current group into a description and opens a new one, and a
                        // row with a matching URI just adds to the current group.
                        if (currentStorageURI == null) {
                            currentStorageURI = storageURI;
                            currentOnlyForType = onlyForType;
                        } else {
                            if (!currentStorageURI.equals(storageURI)) {
                                descriptionList.add(new XmlIndexDescription(namespace, currentOnlyForType, currentStorageURI, (properties.toArray(new XmlRuleProperty[properties.size()]))));
                                properties.clear();

                                currentStorageURI = storageURI;
                                currentOnlyForType = onlyForType;
                            }
                        }
                    } else {
                        // ignore this record since there is no storageURI for the record
                        continue;
                    }

                    // The row's property is added after any group switch, so it lands in its own
                    // location's group. Example: rows for A, A and B give description A with two
                    // properties here, and B with one is added after the loop.
                    properties.add(new XmlRuleProperty(anchor, predicate, object, objectType));
                }

                /*
                 * Catch the very last record in this result set
                 */
                if (currentStorageURI != null) {
                    // The loop emits a group only when the next one starts, so the last group is
                    // added here. With no rows nothing is added, and an empty array is returned.
                    descriptionList.add(new XmlIndexDescription(namespace, currentOnlyForType, currentStorageURI, (properties.toArray(new XmlRuleProperty[properties.size()]))));
                }

                return descriptionList.toArray(new XmlIndexDescription[descriptionList.size()]);
            } finally {
                qe.close();
            }
        } finally {

            exitLock(WRITE, historyIndex);
        }
    }

    /**
     * Escapes a value for use inside a double-quoted SPARQL string literal.
     */
    private static String escapeLiteral(String value) {
        // Null passes through, and the query builders then append the text null inside the
        // literal.
        if (value == null) {
            return null;
        }
        // The backslash is escaped first so that the backslashes added for quotes and line breaks
        // are not doubled again; e.g. a"b becomes a\"b, and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Writes a value as a SPARQL IRI reference, rejecting characters that the
     * SPARQL grammar does not allow inside an IRI reference.
     */
    private static String iriRef(String iri) {
        // Rejects any character with code 0x20 or below and each of < > " { } | ^ ` and backslash,
        // so the value cannot close the IRI reference early; a null IRI throws
        // NullPointerException.
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid IRI: " + iri);
            }
        }
        // Wrapped without escaping, since every remaining character is allowed inside a SPARQL IRI
        // reference.
        return "<" + iri + ">";
    }

    private void increment(ThreadLocal<Long> localCounter, long total) {
        // Adds to this thread's total. The ThreadLocal must already hold a value, which
        // performSelect ensures by resetting both totals to zero; otherwise get() returns null and
        // unboxing throws.
        localCounter.set(Long.valueOf(localCounter.get().longValue() + total));
    }
    /**
     * Insert a named graph.
     *
     * @param graphName
     * @param triples
     * @param historyIndex
     * @param requestTimeStamp
     * @throws TripleStoreWriteException
     * @throws TripleStoreConnectionException
     */
    public void insert(String graphName, Model triples, boolean historyIndex, long requestTimeStamp) throws TripleStoreWriteException, TripleStoreConnectionException {
        // Adds the triples to the named graph, creating the graph when it is absent, and commits;
        // unlike replace, it keeps the triples already there.
        if (!isConnected) {
            connect();
        }

        // Marks the end of extraction for the log, so the time from requestTimeStamp to here
        // counts as extraction and the time to take the lock counts as wait.
        long extractionCompleteTimeStamp = System.currentTimeMillis();

        enterLock(WRITE, historyIndex);
        try {
            long timeAquiredLock = System.currentTimeMillis();

            Model modelToAddTo = fetchOrCreateNamedModel(graphName, historyIndex, true);

            modelToAddTo.add(triples);

            // commit the changes
            commit(historyIndex);

            // log this request for later evaluation
            logStatement("insert", graphName, requestTimeStamp, extractionCompleteTimeStamp, timeAquiredLock, modelToAddTo.size());
        } finally {
            exitLock(WRITE, historyIndex);
        }
    }

    /**
     * Returns true when a single-row query finds no triple in the dataset that
     * createUnsecuredQueryExecution queries; LIMIT 1 stops at the first match. It takes the read
     * lock itself, and reentrancy lets it run inside a read or write lock of the same index that
     * this thread already holds.
     */
    private boolean isEmpty(boolean historyIndex) throws TripleStoreConnectionException {
        if (!isConnected) {
            connect();
        }

        enterLock(READ, historyIndex);
        try {
            final String queryStr = "SELECT ?s \nWHERE { \n  ?s ?p ?o .} LIMIT 1 \n";

            final Query query = QueryFactory.create(queryStr);
            final QueryExecution qe = createUnsecuredQueryExecution(query, historyIndex);
            try {
                final ResultSet rs = qe.execSelect();

                return !rs.hasNext();
            } finally {
                qe.close();
            }
        } finally {
            exitLock(READ, historyIndex);
        }
    }

    /**
     * Writes a timing breakdown to the service log as a warning, but only when the configured
     * threshold is at least 0 and the total time exceeds it. A missing or failing setting leaves
     * the threshold at -1, and then nothing is logged.
     */
    protected void logStatement(String action, String graphName, long requestTimeStamp, long extractionCompleteTimeStamp, long timeAquiredLock,
            long triples) {
        long finishedTimeStamp = System.currentTimeMillis();

        // A zero request or lock time means it was not measured and is replaced by the extraction
        // time, which makes the extract part or the wait part zero.
        if (requestTimeStamp == 0) {
            requestTimeStamp = extractionCompleteTimeStamp;
        }

        if (timeAquiredLock == 0) {
            timeAquiredLock = extractionCompleteTimeStamp;
        }

        long totalTime = finishedTimeStamp - requestTimeStamp;

        /*
         * If the property isn't set (we throw an exception), or we're under the configured
         * time frame don't display anything to the log,
         */
        long timeThreshold = -1;
        try {
            timeThreshold = owningService.getLongCfgProperty("jena.tdb.index.log.time.threshold");
        } catch (Exception e){
            // no-op
        }
        // Example: with a threshold of 500, a total of 750 ms is logged, but a total of exactly
        // 500 ms is not, because the comparison is strict.
        boolean doLogIt = timeThreshold >= 0 && timeThreshold < totalTime;

        if (doLogIt) {

            StringBuilder b = new StringBuilder();
            b.append("\n     index => ");
            b.append(action).append(' ').append(graphName);
            b.append("\n     execution time => ");
            b.append(Timer.toTimeString(finishedTimeStamp - requestTimeStamp));

            // The extract part appears only when the request time and the extraction time differ.
            if (requestTimeStamp != extractionCompleteTimeStamp) {
                b.append(" (extract: ");
                b.append(Timer.toTimeString(extractionCompleteTimeStamp - requestTimeStamp));
            }

            b.append(" (wait: ");
            // Wait is the lock acquisition time after extraction, and triplestore is the rest;
            // e.g. request 1000, extraction 1200, lock 1250 and finish 1400 give total 400,
            // extract 200, wait 50 and triplestore 150.
            b.append(Timer.toTimeString(timeAquiredLock - extractionCompleteTimeStamp));
            b.append(", triplestore: ");
            b.append(Timer.toTimeString(finishedTimeStamp - timeAquiredLock));

            // Graph size appears only when it is positive; the delete paths pass 0.
            if (triples > 0) {
                b.append(", graph size: ");
                b.append(triples);
            }

            b.append(")");

            owningService.getServiceLog().warn(b.toString());
        }
    }

    /**
     * Optimize the index persistence.
     */
    public abstract void optimize() throws TripleStoreWriteException, TripleStoreConnectionException;

    /**
     * Runs a DESCRIBE against the given dataset, or against the union of all graphs in the chosen
     * index, and writes the resulting model as RDF/XML; it always returns 0.
     */
    private int performDescribe(Query query, QueryContext queryContext, Dataset datasetOrModel) throws Exception {
        QueryExecution qe = null;

        boolean useHistoryIndex = queryContext.useHistoryIndex();

        try {
            // When computeQueryDataset gave null, the union dataset is used and recorded on the
            // context.
            if (datasetOrModel == null) {
                datasetOrModel = getUnionDataset(useHistoryIndex);
                queryContext.setDataset(datasetOrModel);
            }

            qe = createQueryExecution(query, queryContext, datasetOrModel);

            // when no strategy is provided use the default view
            if (queryContext.getDescribeStrategy() == null) {
                // With no per-query strategy, the configured one is used, where -1 means full
                // closure.
                DescribeStrategy strategy = getDescribeStrategy();

                // The strategy is stored in the execution context under ReducedDescribeHandler's
                // key.
                qe.getContext().set(ReducedDescribeHandler.DESCRIBE_STRATEGY, strategy);
            // when we should use N Depth
            } else {
                // A value on the query context always builds an NDepthStrategy with that depth;
                // the -1 check applied to the configured value is not applied here.
                NDepthStrategy strategy = new NDepthStrategy(queryContext.getDescribeStrategy());

                qe.getContext().set(ReducedDescribeHandler.DESCRIBE_STRATEGY, strategy);
            }

            Model describeResults = null;

            // The time from start to queryStart is the wait for the mutex, and from queryStart to
            // queryStop is the describe itself; both go to counters in milliseconds.
            long start = System.currentTimeMillis();
            long queryStart = 0;
            long queryStop = 0;

            // Start the query protection
            queryMutexLock();
            try {
                queryStart = System.currentTimeMillis();
                // Only the describe runs under the mutex; rendering happens after the mutex is
                // released.
                describeResults = qe.execDescribe();
            } finally {
                // stop the query protection
                queryMutexUnlock();
            }
            queryStop = System.currentTimeMillis();

            updateQueryWaiting(queryStart - start);
            updateDescribeExecutionCounter(queryStop - queryStart);

            // Rendering still runs under the caller's index read lock, because query() releases
            // that lock only after this method returns.
            renderDescribe(describeResults, queryContext);

        } finally {
            if (qe != null) {
                qe.close();
            }
        }

        return 0;
    }

    /**
     * Executes a SELECT, wraps its results together with a first-row check made under the mutex,
     * and renders them. The per-thread totals are reset first, so this query's figures leave out
     * earlier queries on the same thread.
     */
    private int performSelect(String queryString, Query query, QueryContext queryContext, Dataset datasetOrModel) throws Exception {
        selectWaitCount.set(ZERO_LONG);
        selectExecuteCount.set(ZERO_LONG);

        QueryExecution qe = null;

        InternalResultSet internalResults = null;

        boolean useHistoryIndex = queryContext.useHistoryIndex();

        try {
            if (datasetOrModel == null) {
                datasetOrModel = getUnionDataset(useHistoryIndex);
                queryContext.setDataset(datasetOrModel);
            }

            qe = createQueryExecution(query, queryContext, datasetOrModel);

            ResultSet results = null;

            long start = System.currentTimeMillis();
            long middle = 0;
            long executionStart = 0;
            long stop = 0;
            // Start the query protection
            queryMutexLock();
            try {
                // The draining lock is passed to the result wrapper only when the mutex is on;
                // otherwise the wrapper receives null.
                ReadWriteLock lock = doQueryMutex() ? resultDrainingLock : null;
                middle = System.currentTimeMillis();
                executionStart = System.nanoTime();
                results = qe.execSelect();

                // hasNext() is called here, inside the mutex, so the first row is fetched under
                // that protection, and its result travels with the wrapper.
                internalResults = new InternalResultSet(results, results.hasNext(), lock, selectWaitCount, selectExecuteCount);
            } finally {
                // stop the query protection
                queryMutexUnlock();
            }
            // executionStart and stop come from nanoTime, so the execution total is in nanoseconds
            // and is divided by 1000000 when reported; the wait uses currentTimeMillis.
            stop = System.nanoTime();
            // The wait runs from before the mutex to just after acquiring it; e.g. start 100 and
            // middle 130 add 30 ms.
            increment(selectWaitCount, middle-start);
            increment(selectExecuteCount, stop-executionStart);

            // Rendering runs before the finally block closes the execution, so every row it needs
            // is read while the execution is still open.
            return renderSelect(internalResults, queryString, queryContext);

        } finally {
            if (qe != null) {
                qe.close();
            }
        }
    }

    /**
     * @throws TripleStoreConnectionException
     * @throws TripleStoreWriteException
     *
     */
    public abstract void persist(long lastProcessTimestamp, List<String> lastProcessTimestampURI) throws TripleStoreWriteException, TripleStoreConnectionException;

    /**
     * Perform a query against the named graphs
     *
     * @param query the query to perform
     * @param queryString the original query string
     * @param queryContext the context for the query
     *
     * @return the number of results rendered
     * @throws TripleStoreQueryException
     */
    public int query(Query query, String queryString, QueryContext queryContext) throws TripleStoreQueryException {
        // Entry point for reads. It holds the index read lock through dataset selection, execution
        // and rendering, records wait and execution times on the context, and accepts only SELECT
        // and DESCRIBE. Unlike the write paths, it does not check isConnected.
        boolean useHistoryIndex = queryContext.useHistoryIndex();

        long beginWaitTimeStamp = System.currentTimeMillis();

        enterLock(READ, useHistoryIndex);
        try {
            long beginQueryTimeStamp = System.currentTimeMillis();

            // The time spent waiting for the read lock, in milliseconds.
            queryContext.setWaitTime(beginQueryTimeStamp - beginWaitTimeStamp);

            Dataset datasetOrModel = computeQueryDataset(query, useHistoryIndex);

            queryContext.setDataset(datasetOrModel);

            int resultSize = 0;

            // a SELECT query
            if (query.isSelectType()) {
                resultSize = performSelect(queryString, query, queryContext, datasetOrModel);
            } else {
                if (query.isDescribeType()) {
                    resultSize = performDescribe(query, queryContext, datasetOrModel);
                } else {
                    // Other query forms, such as ASK and CONSTRUCT, are refused; this exception is
                    // caught below and wrapped again with the query text.
                    throw new TripleStoreQueryException("unsupported query:" + queryString);
                }
            }

            // The execution time covers running and rendering the query, but not the lock wait.
            queryContext.setExecTime(System.currentTimeMillis() - beginQueryTimeStamp);

            return resultSize;
        } catch (Exception e) {
            // Every Exception, checked or unchecked, reaches the caller as a
            // TripleStoreQueryException with the cause attached.
            throw new TripleStoreQueryException("an error occured running query:" + queryString, e);
        } finally {
            exitLock(READ, useHistoryIndex);
        }
    }

    /**
     * Protect against multiple threads from draining results at the same time.
     */
    protected void queryMutexLock() {
        // Lock and unlock both consult doQueryMutex; since the setting is cached after its first
        // read, each pair of calls agrees.
        if (doQueryMutex()) {
            resultDrainingLock.writeLock().lock();
        }
    }

    /**
     * Unlock access to draining results at the same time.
     */
    protected void queryMutexUnlock() {
        if (doQueryMutex()) {
            resultDrainingLock.writeLock().unlock();
        }
    }

    /**
     * Replace the named graph.
     *
     * @param graphName
     * @param triples
     * @param historyIndex
     * @param requestTimeStamp
     * @throws TripleStoreWriteException
     * @throws TripleStoreConnectionException
     */
    public void replace(String graphName, Model triples, boolean historyIndex, long requestTimeStamp) throws TripleStoreWriteException, TripleStoreConnectionException {
        // Removes all triples of the graph and adds the new ones under one write lock with a
        // single commit, so no query in this provider sees the graph between removal and addition.
        if (!isConnected) {
            connect();
        }

        // Taken before the lock, so the logged wait is the time spent acquiring the write lock.
        long insertCompleteTimeStamp = System.currentTimeMillis();

        enterLock(WRITE, historyIndex);

        /*
         * Remove the entire graph before we write the new one
         */

        long timeAquiredLock = System.currentTimeMillis();

        try {
            // Clears an existing graph in place; the same model is fetched again below, or created
            // when the graph did not exist.
            if (containsNamedModel(graphName, historyIndex)) {
                Model modelToRemoveFrom = fetchOrCreateNamedModel(graphName, historyIndex, true);

                modelToRemoveFrom.removeAll();
            }

            Model modelToAddTo = fetchOrCreateNamedModel(graphName, historyIndex, true);

            modelToAddTo.add(triples);

            // commit the new model
            commit(historyIndex);

            // The logged size is the graph after replacement, which equals the number of distinct
            // triples added, since the graph was emptied first.
            logStatement("replace", graphName, requestTimeStamp, insertCompleteTimeStamp, timeAquiredLock, modelToAddTo.size());
        } finally {
            exitLock(WRITE, historyIndex);
        }
    }

    /**
     * Sets the RDF/XML content type before writing, then serializes the whole model to the
     * response stream with an XML declaration; allowBadURIs lets URIs that the writer would
     * otherwise reject be written as they are.
     */
    private void renderDescribe(Model describeResults, QueryContext queryContext) throws Exception {
        Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_RDF_XML);

        RDFWriter rdfwriter = describeResults.getWriter("RDF/XML");

        rdfwriter.setProperty("showXMLDeclaration", "true");
        rdfwriter.setProperty("allowBadURIs", "true");

        rdfwriter.write(describeResults, queryContext.getOutputStream(), null);
    }

    /**
     * Writes SELECT results either as SPARQL XML or as an Atom feed that shows the first page
     * inline and caches the rest for paging, and returns the number of rows written. This thread's
     * timing totals go to the counters only on the feed path, since the XML path returns early.
     */
    private int renderSelect(InternalResultSet results, String queryString, QueryContext queryContext) throws Exception {
        if (queryContext.shouldReturnSparqlResultXml()) {
            Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_SPARQL_RESULTS);

            // this writes it all to os
            ResultSetFormatter.outputAsXML(queryContext.getOutputStream(), results.originalResults);

            // SPARQL XML writes every row and returns the number of rows the formatter read,
            // ignoring page size and limit.
            return results.originalResults.getRowNumber();
        }

        Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_ATOM_FEED);

        // The feed's self link repeats the query URL-encoded, where e.g. a space becomes +, and
        // adds the page size when one was given.
        String encodedQueryString = URLEncoder.encode(queryString, "UTF-8");

        String selfUrl = queryContext.getRepositoryContextRoot() + "query" + "?" + "query" + "=" + encodedQueryString;

        if (queryContext.getPageSize() != -1) {
            selfUrl += "&size=" + queryContext.getPageSize();
        }

        SelectResultFeedWriter writer = new SelectResultFeedWriter(queryContext.getOutputStream(), queryContext.getRepositoryContextRoot(), selfUrl);

        // Feed id; each entry id is this value followed by the entry's index, such as 0, 1, 2 and
        // so on.
        String uuid = UUID.generate().getUuidValue();

        writer.renderHeader(uuid);

        // this is the default page size to display when no size is requested
        int pageSize = 100;

        // A requested size replaces the default of 100 and is capped at 512; e.g. 1000 becomes
        // 512, while 50 stays 50.
        if (queryContext.isPageSizeRequested()) {
            pageSize = queryContext.getPageSize();
            // arbitrary page size cut off
            if (pageSize > 512) {
                pageSize = 512;
            }
        }

        int triples = 0;

        // With no rows, only the header and footer are written, and 0 is returned.
        if (results.hasNext()) {
            // Reads up to pageSize bindings for the inline page.
            List<Binding> pageBindings = results.retrieveFirstPage(pageSize);

            // UUIDs generated for the rendered bindings
            HashMap<Binding, UUID> bindingUUIDToBinding = new HashMap<Binding, UUID>();

            // A limit of -1 means unlimited; otherwise rendering stops once the count reaches the
            // limit. Example: with a page of 100 and a limit of 30, 30 rows are rendered.
            for (Binding binding : pageBindings) {
                if ((queryContext.getLimit() == -1 || triples < queryContext.getLimit())) {
                    UUID bindingUUID = UUID.generate();

                    bindingUUIDToBinding.put(binding, bindingUUID);

                    // render this binding
                    writer.render(binding, triples, uuid + triples);

                    triples++;
                } else {
                    break;
                }
            }


            // more results remain within the limit, so cache them for paging
            boolean needToCache = results.hasNext() && (queryContext.getLimit() == -1 || triples < queryContext.getLimit());
            // Caching is needed only when rows remain after the first page and the limit is not
            // yet reached; otherwise the feed reports just the rendered rows. Example: 250 rows
            // with a page of 100 and no limit are cached, while a limit of 80 renders 80 rows and
            // stops.
            if (!needToCache) {
                writer.renderPageNumbers(triples, 0, triples);
            }  else {
                JenaQueryResults cachableResult = null;
                // The bindings are collected into a list, kept in memory when their number does
                // not exceed the configured count, and otherwise handed to the cached content
                // service; e.g. with a setting of 1000, 800 bindings stay in memory but 1200 do
                // not.
                List<Binding> allBindings = results.retrieveAllBindings();

                // uncached results go here
                if (allBindings.size() <= getNumberOfInMemoryResults()) {
                    cachableResult = new InMemoryQueryResults(allBindings, pageSize, queryString);
                } else {
                    cachableResult = new CachedQueryResults(allBindings, pageSize, queryString, uuid,
                                                            owningService.getCachedContentService());
                }

                // The cached result records its user, consumer and feed id, and is stored under a
                // fresh token that is passed to the paging links.
                cachableResult.setUser(queryContext.getUserId());
                cachableResult.setConsumerKey(queryContext.getCurrentConsumer());
                cachableResult.setUUID(uuid);

                String queryToken = UUID.generate().getUuidValue();

                queryContext.getCacheService().set("com.ibm.team.jfs.rdf.internal.jenatdb.queryResultsCache", queryToken, cachableResult);

                writer.renderPageNumbers(cachableResult.length(), 0, pageSize);
                writer.renderPagingLinks(cachableResult, queryToken, 0, pageSize);
            }

        }
        writer.renderFooter();

        // Reports this thread's totals, both in milliseconds.
        updateQueryWaiting(selectWaitCount.get().longValue());
        // convert nanoseconds to milliseconds
        updateSelectExecutionCounter(selectExecuteCount.get().longValue() / 1000000);

        // Returns only the rows rendered inline, not the cached total.
        return triples;
    }

    /**
     * Rewrites the bookkeeping graph in the live index: it clears the graph, stores the timestamp,
     * one URI statement per entry and the current index version, and commits once.
     * getLastProcessedTimestamp reads back these same three predicates, and this method takes no
     * lock itself.
     */
    protected void saveLastProcessedTimestamp(long timestamp, List<String> timestampUris) throws TripleStoreWriteException {
        Model timestampModel = fetchOrCreateNamedModel(INDEX_INFO_SUBJECT, false, true);
        timestampModel.removeAll();
        Resource subject = timestampModel.createResource(INDEX_INFO_SUBJECT);
        Property predicate = timestampModel.createProperty(TIMESTAMP_PREDICATE);
        timestampModel.addLiteral(subject, predicate, timestamp);
        predicate = timestampModel.createProperty(URI_PREDICATE);
        for (String uri : timestampUris) {
            timestampModel.add(subject, predicate, timestampModel.createResource(uri));
        }
        predicate = timestampModel.createProperty(VERSION_PREDICATE);
        timestampModel.addLiteral(subject, predicate, AbstractIndexAgent.INDEX_VERSION);
        // commit the changes
        commit(false);
    }

    /**
     * Adds one statement to an existing graph and commits. When the graph does not exist it
     * changes nothing and returns false, so tagging never creates a graph.
     */
    public boolean tag(String graphName, Statement tagStmt, boolean historyIndex) throws TripleStoreWriteException, TripleStoreConnectionException {
        if (!isConnected) {
            connect();
        }

        enterLock(WRITE, historyIndex);
        try {
            // if the graph doesn't exist then fail and return
            if (!containsNamedModel(graphName, historyIndex)) {
                return false;
            }

            Model modelToAddTo = fetchOrCreateNamedModel(graphName, historyIndex, true);

            modelToAddTo.add(tagStmt);

            // commit the changes
            commit(historyIndex);
        } finally {
            exitLock(WRITE, historyIndex);
        }

        return true;
    }

    /**
     * Removes the statement with the given predicate and objectURI, for any subject, from every
     * named graph that contains it, and commits after each graph. With removeGraphWhenEmpty, a
     * subject left with no value for the predicate causes its whole graph to be cleared.
     */
    public void untagAllIncluding(String predicate, String objectURI, boolean historyIndex, boolean removeGraphWhenEmpty) throws TripleStoreWriteException, TripleStoreConnectionException {
        if (!isConnected) {
            connect();
        }

        enterLock(WRITE, historyIndex);
        try {
            // get the distinct set of graphs that contain the provided object
            final String queryStr =
                    "SELECT DISTINCT ?graph ?subject " +
                 "WHERE {" +
                 "   GRAPH ?graph {" +
                 "     ?subject " + iriRef(predicate) + " " + iriRef(objectURI) +
                 "  } " +
                 "} ORDER BY ?graphID";

            // predicate and objectURI pass through iriRef, so a value containing a space or an
            // angle bracket throws IllegalArgumentException before any query runs.
            final Query query = QueryFactory.create(queryStr);
            final QueryExecution qe = createUnsecuredQueryExecution(query, historyIndex);
            final ResultSet rs = qe.execSelect();

            // drain the results
            ResultSetRewindable resultSet = ResultSetFactory.copyResults(rs);
            // All rows were copied into memory just before this close, so the execution is
            // finished before the deletes below change any graph.
            qe.close();

            // now run the delete
            while (resultSet.hasNext()) {
                final Binding binding = resultSet.nextBinding();
                final Iterator<Var> vars = binding.vars();
                // The graph and the subject are read by position, as the binding's first and
                // second variables, not by name.
                String graphName = binding.get(vars.next()).getURI();

                String subject = binding.get(vars.next()).getURI();

                // skip graphs that no longer exist
                if (!containsNamedModel(graphName, historyIndex)) {
                    // A graph that no longer exists is skipped rather than recreated by
                    // fetchOrCreateNamedModel.
                    continue;
                }

                Model modelToAddTo = fetchOrCreateNamedModel(graphName, historyIndex, true);

                Resource mSubject = modelToAddTo.createResource(subject);
                Property mProperty = modelToAddTo.createProperty(predicate);
                Resource mObject = modelToAddTo.createResource(objectURI);

                modelToAddTo.remove(mSubject, mProperty, mObject);

                // getProperty returns null when the subject has no value left for the predicate;
                // the whole graph is then cleared, even if it still holds other triples.
                if (removeGraphWhenEmpty && modelToAddTo.getProperty(mSubject, mProperty) == null) {
                    modelToAddTo.removeAll();
                }

                // commit the changes
                commit(historyIndex);
            }

        } finally {
            exitLock(WRITE, historyIndex);
        }
    }

    /**
     * Each update records one value, in milliseconds, into a counter that is created on first use.
     */
    private void updateDescribeExecutionCounter(long executionTime) {
        getCounterService().updateIntegralRangeCounter(getDescribeExecutionCounter(), executionTime);
    }

    private void updateQueryWaiting(long waitTime) {
        getCounterService().updateIntegralRangeCounter(getQueryWaitCounter(), waitTime);
    }

    private void updateSelectExecutionCounter(long executionTime) {
        getCounterService().updateIntegralRangeCounter(getSelectExecutionCounter(), executionTime);
    }
}
