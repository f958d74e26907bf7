package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.DatasetImpl;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandlerFactory;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandlerRegistry;
import com.hp.hpl.jena.sparql.engine.ResultSetStream;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterPlainWrapper;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.GraphTDB;
import com.hp.hpl.jena.tdb.sys.SetupTDB;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.DescribeStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.FullClosureStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.NDepthStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.ReducedDescribeHandler;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.ReducedDescribeHandlerFactory;
import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.Properties;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openjena.riot.IRIResolver;

public class JenaTdbProvider {

	/**
	 * Inner, non-static class, so every instance is tied to a provider instance.
	 */
	public class TripleStoreQueryException extends Exception {

		private static final long serialVersionUID = -5204634935438430464L;

		public TripleStoreQueryException() {
			super();
		}

		public TripleStoreQueryException(String message) {
			super(message);
		}

		public TripleStoreQueryException(String message, Throwable cause) {
			super(message, cause);
		}

		public TripleStoreQueryException(Throwable cause) {
			super(cause);
		}

	}

	public class TripleStoreWriteException extends Exception {

		private static final long serialVersionUID = 8481315212214095817L;

		public TripleStoreWriteException() {
			super();
		}

		public TripleStoreWriteException(String message) {
			super(message);
		}

		public TripleStoreWriteException(String message, Throwable cause) {
			super(message, cause);
		}

		public TripleStoreWriteException(Throwable cause) {
			super(cause);
		}

	}

	private static final Object TDB_CONNECT_LOCK = new Object();
	/**
	 * Guarded by TDB_CONNECT_LOCK and shared by every provider in the JVM.
	 */
	private static int TDB_CONNECT_COUNT = 0;
	public static final String INDEX_DIRTY_FILE = "index-dirty"; //$NON-NLS-1$
	public static final String SLASH_INDEX_DIRTY_FILE = "/" + INDEX_DIRTY_FILE; //$NON-NLS-1$
	public static final int LIMIT_UNLIMITED = -1;
	public static final String INDEX_LOCATION_NAME = "jfs-rdfindex"; //$NON-NLS-1$
	public static final String HISTORY_LOCATION_NAME = "jfs-rdfhistory"; //$NON-NLS-1$
	private static final String CFG_TDB_FILE_MODE = "jena.tdb.file-mode"; //$NON-NLS-1$
	private static final String CFG_TDB_BLOCK_READ_CACHE_SIZE = "jena.tdb.block.read.cache.size"; //$NON-NLS-1$
	private static final String CFG_TDB_BLOCK_WRITE_CACHE_SIZE = "jena.tdb.block.write.cache.size"; //$NON-NLS-1$
	private static final String CFG_TDB_NODE_CACHES_SIZE = "jena.tdb.node.caches.size"; //$NON-NLS-1$
	public static final String LOG_QUERY_THRESHOLD_PROPERTY_NAME = "jena.tdb.query.log.time.threshold"; //$NON-NLS-1$
	public static final String LOG_INDEX_THRESHOLD_PROPERTY_NAME = "jena.tdb.index.log.time.threshold"; //$NON-NLS-1$
	public static final String QUERY_ABORT_PROPERTY_NAME = "jena.tdb.query.abort.timeout"; //$NON-NLS-1$
	public static final String QUERY_PARALLEL_PROPERTY_NAME = "jena.tdb.query.parallel"; //$NON-NLS-1$
	private static final String CFG_TDB_FILE_MODE_DIRECT = "direct"; //$NON-NLS-1$
	private static final String CFG_TDB_FILE_MODE_INFER = "infer"; //$NON-NLS-1$
	private static final String CFG_TDB_FILE_MODE_MAPPED = "mapped"; //$NON-NLS-1$
	private static final String INDEX_INFO_SUBJECT = Properties.NAMESPACE_JFS.namespacedName("JFS-Triple-Indexer"); //$NON-NLS-1$
	private static final String TIMESTAMP_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("lastProcessedTimestamp"); //$NON-NLS-1$
	private static final String URI_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("lastProcessedUri"); //$NON-NLS-1$
	private static final String VERSION_PREDICATE = Properties.NAMESPACE_JFS.namespacedName("indexVersion"); //$NON-NLS-1$
	private static final String CFG_DESCRIBE_STRATEGY ="jena.tdb.query.describe.strategy"; //$NON-NLS-1$
	private static final String CFG_IN_MEMORY_QUERY_RESULTS = "jena.tdb.in.memory.results"; //$NON-NLS-1$
	public static final int READ = 0;
	public static final int WRITE = 1;
	public static final String RDF_QUERY_COUNTER_NAME_1 = "Jena RDF Query Statistics 1"; //$NON-NLS-1$
	public static final String RDF_QUERY_COUNTER_NAME_2 = "Jena RDF Query Statistics 2"; //$NON-NLS-1$
	public static final String QUERY_RESET_WAIT_FACET = "Query Abort Time (ms)"; //$NON-NLS-1$
	private static final String SELECT_ACTUAL_EXEC_FACET = "ARQ Select Execution Time (ms)"; //$NON-NLS-1$
	private static final String DESCRIBE_ACTUAL_EXEC_FACET = "ARQ Describe Execution Time (ms)"; //$NON-NLS-1$
	private static final String CONSTRUCT_ACTUAL_EXEC_FACET = "ARQ Construct Execution Time (ms)"; //$NON-NLS-1$
	private static final String QUERY_TOTAL_EXEC_OVER_SECOND_FACET = "Query Execution Time >= 1s (ms)"; //$NON-NLS-1$
	private static final String QUERY_TOTAL_EXEC_FACET = "Query Execution Time - Total (ms)"; //$NON-NLS-1$
	private static final String QUERY_TOTAL_RESET_FACET = "Query Total Reset Time (ms)"; //$NON-NLS-1$
	public static final String PERMITTED_QUERY_FACET = "Overtaking queries per index request"; //$NON-NLS-1$
	public static final String PARALLEL_PERMITTED_QUERY_FACET = "Parallel overtaking queries"; //$NON-NLS-1$
	public static final String TOTAL_PARALLEL_QUERY_FACET = "Total parallel executing queries"; //$NON-NLS-1$
	private static final String QUERY_TOTAL_EXEC_UNDER_SECOND_FACET = "Query Execution Time < 1s (ms) "; //$NON-NLS-1$
	private static final String SYS_PROP_OS_ARCH = "os.arch"; //$NON-NLS-1$
	private static final String SYS_PROP_OS_NAME = "os.name"; //$NON-NLS-1$
	private static final String SYS_PROP_VM_NAME = "java.vm.name"; //$NON-NLS-1$
	private static final String SYS_PROP_JAVA_VERSION = "java.version"; //$NON-NLS-1$
	private static final String SYS_PROP_VALUE_S390X = "s390x"; //$NON-NLS-1$
	private static final String SYS_PROP_VALUE_LINUX = "linux"; //$NON-NLS-1$
	private static final String SYS_PROP_VALUE_WINDOWS = "windows"; //$NON-NLS-1$
	private static final String SYS_PROP_VALUE_IBM_VM = "IBM J9 VM"; //$NON-NLS-1$
	private static final String SYS_PROP_VALUE_JAVA_VERSION = "1.5.0"; //$NON-NLS-1$

	
	private ThreadLocal<Long> queryResetCount = new ThreadLocal<Long>();
	private ICounterService counterService = null;
	
	private JenaIndexQueryMonitor indexQueryMonitor = null;
	
	private String consumerIndexRoot = null;
	private String locationName = null;
	private String location = null;
	private Dataset dataset = null;

	private int commitCount = 0;
	private int persistCount = 0;
	private String indexName;
	private String processName;
	private boolean initializedDescribeHandler = false;
	private long lastPersistedTimestamp = 0;
	
	private long tripleIndexSize = 0;
	
	private IIndexPropertyManager indexPropertyManager = null;
	
	private boolean isConnected = false;
	private boolean connectionProblem = false;
	private int connectionProblemFlag = 0;
	private boolean fileModeIsDifferent = false;
	private boolean isDeletingIndex = false;
	/**
	 * Static because the global TDB file mode is set once, by the first provider that connects.
	 */
	private static String jenaTdbMode = null;
	private int numberOfInMemoryResults = -1;
	private final AtomicInteger numberOfTotalParallelQueries = new AtomicInteger(0);

	
	private ICallbackService owningService = null;

	// Statistics
	private IIntegralRangeCounter selectActualExecutionCounter;
	private IIntegralRangeCounter describeActualExecutionCounter;
	private IIntegralRangeCounter constructActualExecutionCounter;
	private IIntegralRangeCounter queryTotalExecOverSecondCounter;
	private IIntegralRangeCounter queryTotalResetCounter;
	private IIntegralRangeCounter readLockWaitCounter;
	private IIntegralRangeCounter queryTotalExecUnderSecondCounter;
	private IIntegralRangeCounter queryTotalExecCounter;
	
	private IIntegralRangeCounter writeLockWaitCounter = null;
	private IIntegralRangeCounter totalParallelQueriesCounter = null;
	private IIntegralRangeCounter persistCounter = null;

	private final ReadWriteLock indexLock;
	private final ReadWriteLock disconnectLock;

	private final Object describeInitializerLock;
	private final Object connectLock;

	public JenaTdbProvider(ICallbackService owningService, String indexName,
			String consumerIndexRoot, String locationName,
			int indexNumber, JenaQueryMonitor jenaQueryMonitor) {
		this.owningService = owningService;
		this.indexName = indexName;
		this.consumerIndexRoot = consumerIndexRoot;
		this.locationName = locationName;
		this.counterService = owningService.getCounterService();
		// Fair locks keep a steady stream of readers from starving a waiting writer or disconnect.
		this.indexLock = new ReentrantReadWriteLock(true);
		this.disconnectLock = new ReentrantReadWriteLock(true);
		this.describeInitializerLock = new Object();
		this.connectLock = new Object();
		this.indexQueryMonitor = jenaQueryMonitor.registerIndex(indexNumber, indexName);
	}

	private boolean checkFileMode(String fileMode) {
		String inferredFileMode = inferFileMode();
		if (!fileMode.equals(inferredFileMode)) {
			if (is64bitPlatform()) {
				if (isZPlatform()) {
					// Each failure reason sets its own ConnectionProblem bit in
					// connectionProblemFlag, and diagnose reports each bit separately. Bits
					// accumulate and are never cleared here.
					connectionProblemFlag |= ConnectionProblem.MappedOnZ;
					owningService.getServiceLog().error(
							Messages.getServerString("JenaTdbProvider.MustUseDirectOnZ")); //$NON-NLS-1$
					return false;
				}
				if (isLinuxPlatform() && isIBM15VM()) {
					connectionProblemFlag |= ConnectionProblem.MappedOnIBM15;
					owningService.getServiceLog()
							.error(Messages.getServerString("JenaTdbProvider.MustUseDirectOnIBM15")); //$NON-NLS-1$
					return false;
				}
				if (isWindowsPlatform()) {
					connectionProblemFlag |= ConnectionProblem.MappedOnWindows;
					owningService.getServiceLog().error(
							Messages.getServerString("JenaTdbProvider.MustUseDirectOnWindows")); //$NON-NLS-1$
					return false;
				}
				connectionProblemFlag |= ConnectionProblem.MappedOn64;
				owningService.getServiceLog().warn(
						Messages.getServerString("JenaTdbProvider.HasToUseDirect")); //$NON-NLS-1$
				return false;
			} else {
				connectionProblemFlag |= ConnectionProblem.MappedOn32;
				owningService.getServiceLog().error(
						Messages.getServerString("JenaTdbProvider.MustUseDirect")); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	private void cleanDirtyMarker() {
		File dirtyMarkerFile = new File(indexLocation() + SLASH_INDEX_DIRTY_FILE);
		if (!dirtyMarkerFile.exists()) {
			owningService.getServiceLog().error(
					Messages.getServerString("JenaTdbProvider.DirtyMarkerNotCreated")); //$NON-NLS-1$
		} else {
			if (dirtyMarkerFile.delete()) {
				owningService.getServiceLog().debug("Deleted dirty marker"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Counts writes since the last persist. A non-zero count makes persist run and stops
	 * setDirtyMarker(false) from touching the file again.
	 */
	private void commit() {
		commitCount++;
	}

	/**
	 * Create the DatasetGraph that should be read during the query. Uses the
	 * union Graph FROM and FROM NAMED data sets.
	 * @param query
	 *            The query to process
	 * @return The DatasetGraphTDB that will be used by the execution context
	 */
	private Dataset computeQueryDataset(Query query) {
		// If there are no FROM or FROM NAMED data sets specified, just return
		// null now
		if (query.getNamedGraphURIs().size() == 0
				&& query.getGraphURIs().size() == 0)
			return null;

		// Otherwise, compose a DatasetGraph using the sub-graphs specified in
		// the query
		DatasetGraph unionDatasetGraph = dataset.asDatasetGraph();

		DatasetGraphTDB subset = TDBFactory.createDatasetGraph();

		// Extract the data sets specified by the FROM clause(s)
		if (query.getGraphURIs().size() > 0) {
			// FROM graphs are merged into the default graph of the temporary dataset and are also
			// registered by name. FROM NAMED graphs are only registered by name.
			GraphTDB graphTDB = subset.getDefaultGraphTDB();
			BulkUpdateHandler bulkUpdateHandler = graphTDB
					.getBulkUpdateHandler();
			Iterator<String> iterator = query.getGraphURIs().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				Node graphNode = Node.createURI(name);
				Graph graph = unionDatasetGraph.getGraph(graphNode);
				subset.addGraph(graphNode, graph);
				bulkUpdateHandler.add(graph);
			}
		}

		// Extract the data sets specified by the FROM NAMED clause(s)
		if (query.getNamedGraphURIs().size() > 0) {
			Iterator<String> iterator = query.getNamedGraphURIs().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				Node graphNode = Node.createURI(name);
				Graph graph = unionDatasetGraph.getGraph(graphNode);
				subset.addGraph(graphNode, graph);
			}
		}

		return new DatasetImpl(subset);
	}

	public void connect() {
		synchronized (connectLock) {
			if (isConnected || connectionProblem) {
				return;
			}
			createCounters();
			enterLock(WRITE);
			try {
				// the global TDB setup is done only by the first connecting provider
				synchronized (TDB_CONNECT_LOCK) {
					// Only the first provider to connect in the JVM applies the cache sizes, the
					// IRI setting, the file mode and the union default graph to the global TDB
					// context. Later providers inherit them, and jenaTdbMode is static for that
					// reason.
					if (TDB_CONNECT_COUNT++ == 0) {
						Integer iCacheSize = owningService.getIntegerCfgProperty(CFG_TDB_BLOCK_READ_CACHE_SIZE);
						Integer iWriteCacheSize = owningService.getIntegerCfgProperty(CFG_TDB_BLOCK_WRITE_CACHE_SIZE);
						Integer iNodeCachesSize = owningService.getIntegerCfgProperty(CFG_TDB_NODE_CACHES_SIZE);
									
						if (iCacheSize != null || iWriteCacheSize != null || iNodeCachesSize != null) {
							if (iCacheSize != null) {
								SetupTDB.globalConfig.setProperty("tdb.cache.blockread.size", iCacheSize.toString()); //$NON-NLS-1$
							}
							if (iWriteCacheSize != null) {
								SetupTDB.globalConfig.setProperty("tdb.cache.blockwrite.size", iWriteCacheSize.toString()); //$NON-NLS-1$
							}
							if (iNodeCachesSize != null) {
								SetupTDB.globalConfig.setProperty("tdb.cache.node2nodeid.size", iNodeCachesSize.toString()); //$NON-NLS-1$
								SetupTDB.globalConfig.setProperty("tdb.cache.nodeid2node.size", iNodeCachesSize.toString()); //$NON-NLS-1$
							}
						}
						IRIResolver.suppressExceptions();
						jenaTdbMode = owningService.getConfigProperty(CFG_TDB_FILE_MODE);					
						if (CFG_TDB_FILE_MODE_DIRECT.equals(jenaTdbMode) || CFG_TDB_FILE_MODE_MAPPED.equals(jenaTdbMode)) {
							if (!checkFileMode(jenaTdbMode)) {
								connectionProblem = true;
								// The finally gives back the shared count, so the next connect
								// attempt runs the global setup again. This return, like every
								// return inside the try, still releases the write lock there.
								return;
							}
						} else if (CFG_TDB_FILE_MODE_INFER.equals(jenaTdbMode)) {
							jenaTdbMode = inferFileMode();
						} else {
							jenaTdbMode = inferFileMode();
						}
	
						TDB.getContext().set(SystemTDB.symFileMode, jenaTdbMode);
						// Enable the union graph processing for the internal TDB queries
						TDB.getContext().set(TDB.symUnionDefaultGraph, true);
						logJenaFileMode(jenaTdbMode);
					}
				}
				boolean[] readWritePermissable = new boolean[1];
				try {
					// The path is canonicalised. Any IOException from that step is treated the
					// same as missing read/write permission.
					location = new File(owningService.getIndexLocation(consumerIndexRoot,
							locationName, readWritePermissable)).getCanonicalPath();
					if (indexPropertyManager == null) {
						indexPropertyManager = new IndexPropertyManager(location,
								owningService.getServiceLog());
					}
				} catch (IOException e) {
					readWritePermissable[0] = false;
				}
				if (!readWritePermissable[0]) {
					owningService
							.getServiceLog()
							.error(
									NLS.bind(
											Messages.getServerString("JenaTdbProvider.IndexPermissions"), location)); //$NON-NLS-1$
					connectionProblem = true;
					connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
					return;
				}
				try {
					// read before any check can stop the connect, so query knows an index persisted
					// before a restart
					lastPersistedTimestamp = readPersistedTimestamp();
					// check whether the file mode or the public URL changed since the index was written
					if (fileModeChanged()) {
						if (!fileModeIsDifferent) {
							owningService .getServiceLog().error(
											NLS.bind(Messages.getServerString("JenaTdbProvider.FileModeHasChanged"), jenaTdbMode, location));
						}
						fileModeIsDifferent = true;
						connectionProblemFlag |= ConnectionProblem.JenaFileModeHasChanged;
						return;
					} else { 
						fileModeIsDifferent = false;
						tripleIndexSize = readPersistedTripleStoreSize();
						// A non-null result is the URL the index was built with. This case sets
						// connectionProblem, so connect stops retrying until prepareReindex clears
						// it.
						String previousPublicUrl = publicUrlChanged();
						if (previousPublicUrl != null) {					
							owningService .getServiceLog().error(
									NLS.bind(Messages.getServerString("JenaTdbProvider.PublicUrlChanged"), location, previousPublicUrl,owningService.getPublicUriRoot()));
							connectionProblem = true;
							connectionProblemFlag |= ConnectionProblem.PublicUrlChanged;
							return;
						}
					}
				} catch (IIndexPropertyManager.IndexPropertyException e) {
					connectionProblem = true;
					connectionProblemFlag |= ConnectionProblem.ReadWritePermisssions;
					return;
				}
	
				// The marker is set before the dataset is opened and cleared only after opening
				// succeeds. A failure during open therefore leaves the index marked dirty.
				setDirtyMarker(true);
				synchronized (TDB_CONNECT_LOCK) {
					// If the dataset is already open, close it now
					if (dataset != null) {
						dataset.close();
					}
					// Releases mapped buffers held by the dataset just closed before the same
					// files are mapped again.
					if (jenaTdbMode.equals(CFG_TDB_FILE_MODE_MAPPED)) {
						System.gc();
					}
					// Now open the dataset
					dataset = TDBFactory.createDataset(location);
					isConnected = true;
				}
				cleanDirtyMarker();
			} finally {
				// a connect that failed does not count as connected
				if (!isConnected) {
					synchronized (TDB_CONNECT_LOCK) {
						TDB_CONNECT_COUNT--;
					}
				}
				exitLock(WRITE);
			}
		}
	}

	public boolean connectionProblem() {
		if (connectionProblem || fileModeIsDifferent) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check if the TDB dataset already contains a graph with a certain unique
	 * URI name
	 * @param graphID
	 *            The unique name of the graph to check for
	 * @return <code>true</code> if the data set contains such a graph else
	 *         <code>false</code>
	 */
	private boolean containsNamedModel(String graphID) {
		// A named graph that exists but holds no triples counts as absent. Callers use this both
		// for existence checks and to skip deleting empty graphs.
		if (!dataset.containsNamedModel(graphID))
			return false;
		Model namedModel = dataset.getNamedModel(graphID);
		if (namedModel.size() > 0)
			return true;
		else
			return false;
	}

	private void createCounters() {
		this.selectActualExecutionCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, SELECT_ACTUAL_EXEC_FACET);
		this.describeActualExecutionCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, DESCRIBE_ACTUAL_EXEC_FACET);
		this.constructActualExecutionCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, CONSTRUCT_ACTUAL_EXEC_FACET);
		this.queryTotalExecOverSecondCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, QUERY_TOTAL_EXEC_OVER_SECOND_FACET);
		this.queryTotalResetCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_2, indexName, QUERY_TOTAL_RESET_FACET);
		this.readLockWaitCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_2, indexName, "Read lock wait time (ms)"); //$NON-NLS-1$
		this.queryTotalExecUnderSecondCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, QUERY_TOTAL_EXEC_UNDER_SECOND_FACET);
		this.queryTotalExecCounter = counterService.createIntegralRangeCounter(RDF_QUERY_COUNTER_NAME_1, indexName, QUERY_TOTAL_EXEC_FACET);
		this.persistCounter = counterService.createIntegralRangeCounter("Jena RDF Index Statistics", indexName, "Index Persist (ms)"); //$NON-NLS-1$ //$NON-NLS-2$
		this.writeLockWaitCounter = counterService.createIntegralRangeCounter("Jena RDF Index Statistics", indexName, "Write lock wait time (ms)"); //$NON-NLS-1$ //$NON-NLS-2$
		this.totalParallelQueriesCounter = counterService.createIntegralRangeCounter(JenaTdbProvider.RDF_QUERY_COUNTER_NAME_2, indexName, JenaTdbProvider.TOTAL_PARALLEL_QUERY_FACET);
	}

	/**
	 * This is a query for a graph that doesn't exist yet. We still want to
	 * return a valid result indicating no data.
	 * @param query
	 * @param queryString
	 * @param queryContext
	 * @throws TripleStoreQueryException
	 */
	private void createEmptyResultSet(Query query, String queryString,
			QueryContext queryContext) throws TripleStoreQueryException {
		try {
			if (query.isSelectType()) {
				renderSelect(new InternalResultSet(), queryString, queryContext);
			} else if (query.isDescribeType() || query.isConstructType()) {
				renderDescribeOrConstruct(ModelFactory.createDefaultModel(), queryContext);
			} else {
				throw new TripleStoreQueryException("unsupported query:" + queryString); //$NON-NLS-1$
			}
		} catch (TripleStoreQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new TripleStoreQueryException(
					"an error occured running query:" + queryString, e); //$NON-NLS-1$
		}
	}

	public QueryExecution createQueryExecution(Query query,
			QueryContext queryContext, Dataset ds) {
		QueryExecution exec = QueryExecutionFactory.create(query, ds);
		Context context = exec.getContext();
		context.set(TDB.symLogExec, true);
		// Every secured execution filters tuples through a SecuringFilter bound to this request's
		// context. DESCRIBE queries also pass the AST, provider and context to
		// ReducedDescribeHandler.
		context.set(SystemTDB.symTupleFilter,
				new SecuringFilter(ds, queryContext));
		if (query.isDescribeType()) {
			initializeDescribeHandler();
			context.set(ReducedDescribeHandler.QUERY_AST, query);
			context.set(ReducedDescribeHandler.TDB_PROVIDER, this);
			context.set(ReducedDescribeHandler.QUERY_CONTEXT, queryContext);
		}
		return exec;
	}

	/**
	 * Runs without the securing filter. In the code shown it is used only for internal queries
	 * built by this class.
	 */
	private QueryExecution createUnsecuredQueryExecution(Query query) {
		return QueryExecutionFactory.create(query, dataset);
	}

	/**
	 * Escape a value for use inside a double-quoted SPARQL string literal.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled again. For example, a"b\ followed by a newline becomes a\"b\\\n.
		return value.replace("\\", "\\\\").replace("\"", "\\\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Delete the graph from the store
	 * @param graphId
	 * @return the number of triples removed
	 */
	public long delete(String graphId) {
	    if (!isConnected) {
			connect();
			if (!isConnected) {
				return 0;
			}
		}
		boolean deleteRequired = false;
		try {
			enterLock(READ);
			// Existence is checked under the read lock, then deleted under the write lock. Another
			// writer can remove the graph in between. unprotectedDelete checks again and then
			// returns 0.
			deleteRequired = containsNamedModel(graphId);
		} finally {
			exitLock(READ);
		}
		if (deleteRequired) {
			try {
				enterLock(WRITE);
				return unprotectedDelete(graphId);
			} finally {
				exitLock(WRITE);
			}
		} else {
			return 0;
		}
	}

	/**
	 * disconnect, then discard, then reconnect in the finally. The provider is reopened on the
	 * empty location even when discarding throws. isDeletingIndex makes query reject requests
	 * meanwhile.
	 */
	private void deleteAllGraphs() throws TripleStoreWriteException {
		synchronized (connectLock) {
			if (!isConnected) {
				discardDiskIndex();
				return;
			}
			try {
				isDeletingIndex = true;
				disconnect();
				// now discard the disk based index entirely
				discardDiskIndex();
			} finally {
				connect();
				isDeletingIndex = false;
			}
		}
	}

	/**
	 * A null graphID deletes the whole index, without connecting first if currently disconnected.
	 * Otherwise the graph itself is removed, then every graph whose resourceLocation starts with
	 * graphID plus "/". For example, "g" removes "g/_oldJazzCurrent" but not "gx".
	 */
	public void deleteAllPrefixedBy(String graphID)
			throws TripleStoreWriteException {
		synchronized (connectLock) {
			if (!isConnected && graphID == null) {
				discardDiskIndex();
				tripleIndexSize = 0;
				return;
			}
			long extracted = System.currentTimeMillis();
			if (graphID == null) {
				deleteAllGraphs();
				tripleIndexSize = 0;
				logStatement("deleteAll", graphID, 0, extracted, 0, 0); //$NON-NLS-1$
				return;
			}
			if (!isConnected) {
				connect();
				if (!isConnected) {
					return;
				}
			}
			enterLock(WRITE);
			long locked = System.currentTimeMillis();
			try {
				// just remove the passed graphID
				unprotectedDelete(graphID);

				// now remove the suffixed graphIDs
				// (e.g. <graphID>/_oldJazzCurrent)
				String queryStr = "PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n" + //$NON-NLS-1$
					"PREFIX fn: <http://www.w3.org/2005/xpath-functions#> \n" + //$NON-NLS-1$
					"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n" + //$NON-NLS-1$
					"SELECT DISTINCT ?loc \n" + //$NON-NLS-1$
					"WHERE { \n" +   //$NON-NLS-1$
					"  ?s jazz:resourceLocation ?loc . " + //$NON-NLS-1$
					" FILTER (fn:starts-with( xsd:string(?loc), \"" + escapeLiteral(graphID) + "/\")) . \n" + //$NON-NLS-1$ //$NON-NLS-2$
					"} ORDER BY ?loc \n"; //$NON-NLS-1$
				// The query runs under the write lock this method already holds.
				// createUnsecuredQueryExecution does not take the index lock itself.
				Query query = QueryFactory.create(queryStr);
				QueryExecution qe = createUnsecuredQueryExecution(query);
				try {
					ResultSet rs = qe.execSelect();
					while (rs.hasNext()) {
						Binding binding = rs.nextBinding();
						Iterator<Var> vars = binding.vars();
						Var locationVar = vars.next();
						Node locationNode = binding.get(locationVar);
						String locationGraphId = locationNode.getURI();
						unprotectedDelete(locationGraphId);
					}
				} finally {
					// Query execution is complete	
					qe.close();
				}
				logStatement("deleteAll", graphID, 0, extracted, locked, 0); //$NON-NLS-1$
			} finally {
				exitLock(WRITE);
			}
		}
	}

	public void diagnose(DiagnosticResult diagnostic) {
		// ErrorMask holds exactly the bits that get a message below.
		if (connectionProblemFlag != 0 && (connectionProblemFlag & ConnectionProblem.ErrorMask) != 0) {
			if ((connectionProblemFlag & ConnectionProblem.ReadWritePermisssions) != 0) {
				diagnostic.error(NLS.bind(
					Messages.getClientString("JenaTdbProvider.DiagnosticIndexPermissions"), location)); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.MappedOn32) != 0) {
				diagnostic.error(Messages.getClientString(
					"JenaTdbProvider.DiagnosticMustUseDirectOn32")); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.MappedOnIBM15) != 0) {
				diagnostic.error(Messages.getClientString(
					"JenaTdbProvider.DiagnosticMustUseDirectOnIBM15")); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.MappedOnWindows) != 0) {
				diagnostic.error(
					Messages.getClientString("JenaTdbProvider.DiagnosticMustUseDirectOnWindows")); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.MappedOnZ) != 0) {
				diagnostic.error(
					Messages.getClientString("JenaTdbProvider.DiagnosticMustUseDirectOnZ")); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.MappedOn64) != 0) {
				diagnostic.error(
					Messages.getClientString("JenaTdbProvider.DiagnosticHasToUseDirectOn64")); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.JenaFileModeHasChanged) != 0) {
				diagnostic.error(NLS.bind(
					Messages.getClientString("JenaTdbProvider.DiagnosticJenaFileModeHasChanged"), jenaTdbMode, location)); //$NON-NLS-1$
			}
			if ((connectionProblemFlag & ConnectionProblem.PublicUrlChanged) != 0) {
				try {
				// publicUrlChanged writes the current URL when none is stored, so this diagnostic
				// call can also update the property file.
				diagnostic.error(NLS.bind(
					Messages.getClientString("JenaTdbProvider.DiagnosticPublicUrlChanged"), location, publicUrlChanged(), owningService.getPublicUriRoot())); //$NON-NLS-1$
				} catch  (IIndexPropertyManager.IndexPropertyException e) {
					//no-op
				}
			}
		}
		UUID[] longRunningQueries = indexQueryMonitor.getLongRunningQueries();
		if (longRunningQueries != null && longRunningQueries.length > 0) {
			for (UUID longRunningQuery : longRunningQueries) {
				diagnostic.warn(NLS
						.bind(Messages.getClientString("JenaTdbProvider.DiagnosticLongRunningQuery"), longRunningQuery.getUuidValue())); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The index is marked dirty before the directory is removed, so an interrupted removal is
	 * still seen as corrupted, and clean once it is removed, so the empty index is seen as empty.
	 */
	private void discardDiskIndex() throws TripleStoreWriteException {
		synchronized (connectLock) {
			commitCount = 0;
			setDirtyMarker(true);
			File indexLocation = new File(indexLocation());
			try {
				IndexingContext.rmdir(indexLocation, INDEX_DIRTY_FILE);
				cleanDirtyMarker();
			} catch (IOException e) {
				throw new TripleStoreWriteException(e);
			}
		}
	}

	public void disconnect() {
		try {
			// Aborts are enabled before the disconnect write lock is requested, so running queries
			// can be aborted instead of holding the read side indefinitely. The finally block
			// turns them off again even on the early return.
			indexQueryMonitor.jenaQueryMonitor.enableAborts();
			synchronized (connectLock) {
				// Lock out all query traffic. It is taken inside connectLock, as deleteAllGraphs
				// takes it, so that the two cannot wait for each other.
				disconnectLock.writeLock().lock();
				if (!isConnected) {
					return;
				}
				enterLock(WRITE);
				try {
					// The connected flag and the dataset field are cleared before the sync and
					// close. A concurrent caller therefore sees a disconnected provider rather
					// than a dataset being closed.
					isConnected = false;
					Dataset union = dataset;
					dataset = null;
					setDirtyMarker(true);
					TDB.sync(union);
					synchronized (TDB_CONNECT_LOCK) {
						union.close();
						writeTripleIndexMetaData();
						// TDB_CONNECT_COUNT counts the providers connected in this JVM. Node
						// caches are process-wide, so they are flushed only when the last one
						// disconnects.
						switch (TDB_CONNECT_COUNT) {
						case 0:
							// should never happen, connect should always
							// precede disconnect
							break;
						case 1:
							// Clear the node caches only when we are shutting
							// down the last Dataset
							Node.cache(false);
							Node.cache(true);
						// Case 1 falls through into this branch, so the count is decremented in
						// both cases. In mapped mode, gc and finalization encourage release of
						// memory-mapped buffers, which Java unmaps only when they are collected.
						default:
							--TDB_CONNECT_COUNT;
							if (jenaTdbMode.equals(CFG_TDB_FILE_MODE_MAPPED)) {
								System.gc();
								System.runFinalization();
							}
						}
					}
					cleanDirtyMarker();
				}finally{
					exitLock(WRITE);
				}
			}
		} finally {
			// Allow query traffic to resume
			disconnectLock.writeLock().unlock();
			indexQueryMonitor.jenaQueryMonitor.disableAborts();
		}
	}

	private void enterLock(int lockType) {
		long current;
		switch (lockType) {
		case READ:
			probeReadLock(null);
			break;
		case WRITE:
			current = System.currentTimeMillis();
			if (indexQueryMonitor == null) {
				indexLock.writeLock().lock();
			} else {
				// The reset of running queries and the write-lock request happen together under
				// the monitor's start lock. Queries holding read locks are reset and give them up
				// instead of delaying the writer. The fair lock then serves the writer before
				// readers that arrive later.
				Object queryStartLock = indexQueryMonitor.startIndexOperation();
				synchronized (queryStartLock) {
					// reset the running queries before acquiring the write lock
					indexQueryMonitor.resetQueries();
					indexLock.writeLock().lock();
				}
			}
			counterService.updateIntegralRangeCounter(writeLockWaitCounter,
					System.currentTimeMillis() - current);
		}
	}

	private void exitLock(int lockType) {
		switch (lockType) {
		case READ:
			indexLock.readLock().unlock();
			break;
		case WRITE:
			if (indexQueryMonitor != null) {
				indexQueryMonitor.stopIndexOperation();
			}
			indexLock.writeLock().unlock();
			break;
		}
	}

	private Model fetchOrCreateNamedModel(String graphID, boolean isTraverse) {
		if (isTraverse) {
			setDirtyMarker(false);
		}
		return dataset.getNamedModel(graphID);
	}

	private boolean fileModeChanged() throws IIndexPropertyManager.IndexPropertyException {
		// The first connect on a fresh index records the current mode and reports no change. After
		// that, any difference from the stored mode blocks the connection.
		String previousFileMode = indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.JENA_FILE_MODE);
		if (previousFileMode == null) {
			indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.JENA_FILE_MODE, jenaTdbMode);
			return false;
		}
		return !jenaTdbMode.equals(previousFileMode);
	}
	
	private String publicUrlChanged() throws IIndexPropertyManager.IndexPropertyException {
		String previousPublicUrl = indexPropertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL);
		// This follows the same first-write rule as the file mode. It returns the previous URL
		// only when a stored URL differs from the current root.
		if (previousPublicUrl == null) {  // first time we've persisted the public url
			indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL, owningService.getPublicUriRoot());
			return null;
		}
		if (!previousPublicUrl.equals(owningService.getPublicUriRoot())) {  // The URL has changed
			return previousPublicUrl;
		}
		// else the publicUrl has not changed
		return null;
	}

	private DescribeStrategy getDescribeStrategy() {
		Integer descStrategyValue =owningService.getIntegerCfgProperty(CFG_DESCRIBE_STRATEGY);
		// A configured value of -1 selects a full closure. Any other value is used as the
		// NDepthStrategy depth.
		if (descStrategyValue.intValue() == -1) {
			return new FullClosureStrategy();
		} else {
			return new NDepthStrategy(descStrategyValue);
		}
	}

	public IndexStoreInfo getLastProcessedTimestamp() {
		// Runs before connect. A marker left over from an earlier run is detected before connect
		// creates a new one.
		if (!isPersistedIndexTrustable()) {
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		}
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return IndexStoreInfo.UNCONNECTABLE_INDEX;
			}
		}
		enterLock(READ);
		try {
			if (isEmpty()) {
				return IndexStoreInfo.EMPTY_DISK_INDEX;
			}
			if (containsNamedModel(INDEX_INFO_SUBJECT)) {
				Model timestampModel = fetchOrCreateNamedModel(
						INDEX_INFO_SUBJECT, false);
				StmtIterator statements = timestampModel.listStatements();
				try {
					long timestamp = -1;
					float indexVersion = 0.0f;
					List<String> uris = new ArrayList<String>(2);
					while (statements.hasNext()) {
						Statement statement = statements.next();
						if (INDEX_INFO_SUBJECT.equals(statement.getSubject()
								.getURI())) {
							String predicate = statement.getPredicate()
									.getURI();
							if (TIMESTAMP_PREDICATE.equals(predicate)) {
								timestamp = statement.getLong();
							} else if (VERSION_PREDICATE.equals(predicate)) {
								indexVersion = statement.getFloat();
							} else if (URI_PREDICATE.equals(predicate)) {
								RDFNode object = statement.getObject();
								// only URI resources are collected
								if (object.isURIResource()) {
									uris.add(((Resource) object).getURI());
								}
							}
						}
					}
					// -1 is the sentinel for no timestamp statement found. That case, like a
					// missing info graph, yields TIMESTAMP_MISSING_IN_INDEX.
					if (timestamp != -1) {
						// an index of a different version only reports its version
						if(indexVersion != AbstractIndexAgent.INDEX_VERSION){
							IndexStoreInfo indexStoreInfo = new IndexStoreInfo();
							indexStoreInfo.setIndexVersion(String.valueOf(indexVersion));
							return indexStoreInfo;
						}
						IndexStoreInfo indexStoreInfo = new IndexStoreInfo();
						indexStoreInfo.setLastProcessedTimestamp(timestamp);
						indexStoreInfo.setLastProcessedTimestampURIs(uris);
						return indexStoreInfo;
					}
				} finally {
					statements.close();
				}
			}
			return IndexStoreInfo.TIMESTAMP_MISSING_IN_INDEX;
		} catch (Exception e) {
			return IndexStoreInfo.CORRUPTED_DISK_INDEX;
		} finally {
			exitLock(READ);
		}
	}

	/**
	 * -1 means the configuration has not been read yet. It is read on first use and then kept.
	 */
	private int getNumberOfInMemoryResults() {
		if (numberOfInMemoryResults == -1) {
			numberOfInMemoryResults = owningService.getIntegerCfgProperty(CFG_IN_MEMORY_QUERY_RESULTS);
		}
		return numberOfInMemoryResults;
	}

	/**
	 * Obtain a list of RDF property names from a previously stored namespace
	 * graph.
	 * @param aNS
	 * @param appId
	 * @return the array of required RDF properties
	 */
	public RdfRuleProperty[] getRdfRulePropertieByNS(String aNS, String appId) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return null;
			}
		}
		enterLock(READ);
		try {
			// Build the SPARQL query
			String queryStr = "PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n" +  //$NON-NLS-1$
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +  //$NON-NLS-1$
				"PREFIX dc: <http://purl.org/dc/terms/>\n" +  //$NON-NLS-1$
				"SELECT ?predicate ?object \n" +  //$NON-NLS-1$
				"WHERE { \n" +  //$NON-NLS-1$
				"\tGRAPH ?storageURI { \n" +  //$NON-NLS-1$
				"\t  ?predicate jazz:namespace \"" + escapeLiteral(aNS) + "\" . \n" +  //$NON-NLS-1$ //$NON-NLS-2$
				"\t  ?predicate jazz:indexer ?object . \n" +  //$NON-NLS-1$
				"\t  ?frontSideUri jazz:appId \"" + escapeLiteral(appId) + "\" \n" +  //$NON-NLS-1$ //$NON-NLS-2$
				"  } \n" +  //$NON-NLS-1$
				"}\t\n"; //$NON-NLS-1$
			Query query = QueryFactory.create(queryStr);
			QueryExecution qe = createUnsecuredQueryExecution(query);
			try {
				ResultSet rs = qe.execSelect();
				ArrayList<RdfRuleProperty> propertyList = new ArrayList<RdfRuleProperty>();
				while (rs.hasNext()) {
					Binding binding = rs.nextBinding();
					Iterator<Var> vars = binding.vars();
					String predicate = null;
					String object = null;
					while (vars.hasNext()) {
						Var var = vars.next();
						String varName = var.getName();
						if ("predicate".equals(varName)) { //$NON-NLS-1$
							predicate = binding.get(var).getURI();
						} else if ("object".equals(varName)) { //$NON-NLS-1$
							object = binding.get(var).getLiteralLexicalForm();
						}
					}
					propertyList.add(new RdfRuleProperty(predicate, object));
				}
				return propertyList.toArray(new RdfRuleProperty[propertyList.size()]);
			} finally {
				// Query execution is complete	
				qe.close();
			}
		} finally {
			exitLock(READ);
		}
	}
	
	public long getTripleIndexSize() {
		return tripleIndexSize;
	}
	public XmlIndexDescription[] getXmlIndexDescriptions(String aNS, String appId, String repositoryURL) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return null;
			}
		}
		enterLock(READ);
		try {
			// Create an ARQ Query Object from the SPARQL QUERY
			String queryStr = "" + //$NON-NLS-1$
				 "PREFIX jazz: <http://jazz.net/xmlns/foundation/1.0/>\n" + //$NON-NLS-1$
				 "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" + //$NON-NLS-1$
				 "PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
				 "SELECT ?anchor ?appId  ?predicate ?object ?objectType ?onlyForType ?storageURI \n" + //$NON-NLS-1$
				 "WHERE { \n" + //$NON-NLS-1$
				 "\t?frontSideUri \n" + //$NON-NLS-1$
				 "\t\trdf:type jazz:IndexSpecification ; \n" + //$NON-NLS-1$
				 "\t\tjazz:namespace \"" + escapeLiteral(aNS) + "\" ; \n" + //$NON-NLS-1$ //$NON-NLS-2$
				 "\t\tjazz:resourceLocation ?storageURI ; \n" + //$NON-NLS-1$
				 "\t\tjazz:appId \"" + escapeLiteral(appId) + "\" ; \n" + //$NON-NLS-1$ //$NON-NLS-2$
				 "\t\tjazz:index ?index . \n" + //$NON-NLS-1$
				 "\t?index jazz:anchor ?anchor . \n" + //$NON-NLS-1$
				 "\tOPTIONAL { ?index jazz:predicate ?predicate } . \n" + //$NON-NLS-1$
				 "\tOPTIONAL { ?index jazz:object ?object } . \n" + //$NON-NLS-1$
				 "\tOPTIONAL { ?index jazz:objectType ?objectType } . \n" + //$NON-NLS-1$
				 "\tOPTIONAL { ?frontSideUri jazz:onlyForType ?onlyForType } . \n" + //$NON-NLS-1$
				 "}\t\n" + //$NON-NLS-1$
				 "ORDER BY ?storageURI \n"; //$NON-NLS-1$
			Query query = QueryFactory.create(queryStr);
			QueryExecution qe = createUnsecuredQueryExecution(query);
			try {
				ResultSet rs = qe.execSelect();
				ArrayList<XmlIndexDescription> allDescriptions = new ArrayList<XmlIndexDescription>();
				String currentStorageURI = null;
				String currentOnlyForType = null;
				ArrayList<XmlRuleProperty> ruleProperties = new ArrayList<XmlRuleProperty>();
				while (rs.hasNext()) {
					Binding binding = rs.nextBinding();
					Iterator<Var> vars = binding.vars();
					// The first variable is read as ?anchor, which is the only non-optional
					// projected variable besides storageURI.
					Var var = vars.next();
					String anchor = binding.get(var).getLiteralLexicalForm();
					String predicate = null;
					String object = null;
					String objectType = null;
					String onlyForType = null;
					String storageURI = null;
					while (vars.hasNext()) {
						var =  vars.next();
						String varName = var.getName();
						if ("predicate".equals(varName)) { //$NON-NLS-1$						
							predicate = binding.get(var).getLiteralLexicalForm();
						} else if ("object".equals(varName)) { //$NON-NLS-1$
							object = binding.get(var).getLiteralLexicalForm();
						} else if ("objectType".equals(varName)) { //$NON-NLS-1$
							objectType = binding.get(var).getLiteralLexicalForm();
						} else if ("onlyForType".equals(varName)) { //$NON-NLS-1$
							onlyForType = binding.get(var).getLiteralLexicalForm();
						} else if ("storageURI".equals(varName)) { //$NON-NLS-1$
							storageURI = binding.get(var).getURI();
						}
					}
					// rows without a resource location are skipped
					if (storageURI != null) {
						// Strips the repository prefix. With repositoryURL "R/", the location
						// "R/a/b" becomes "a/b". Locations outside the repository are kept whole.
						if (storageURI.startsWith(repositoryURL)) {// the storageURI should be relative
							storageURI = storageURI.substring(repositoryURL.length());
						}
						// Rows are grouped by consecutive equal storageURI. This relies on the
						// ORDER BY in the query. For example, rows with locations A, A, B give two
						// descriptions holding 2 and 1 rule properties. onlyForType is taken from
						// the first row of each group.
						if (currentStorageURI == null) { // first time through
							currentStorageURI = storageURI;
							currentOnlyForType = onlyForType; 
						}else if (!currentStorageURI.equals(storageURI)) { // we have a new description
							allDescriptions.add(new XmlIndexDescription(aNS, currentOnlyForType, currentStorageURI,
									ruleProperties.toArray(new XmlRuleProperty[ruleProperties.size()])));
							ruleProperties.clear();
							currentStorageURI = storageURI;
							currentOnlyForType = onlyForType;
						}
						ruleProperties.add(new XmlRuleProperty(anchor, predicate, object, objectType));
					}
				}
				if (currentStorageURI != null) {// add the last description
					allDescriptions.add(new XmlIndexDescription(aNS, currentOnlyForType, currentStorageURI,
							ruleProperties.toArray(new XmlRuleProperty[ruleProperties.size()])));
				}
				return allDescriptions.toArray(new XmlIndexDescription[allDescriptions.size()]);
			} finally {
				// Query execution is complete	
				qe.close();
			}
		} finally {
			exitLock(READ);
		}
	}

	/**
	 * Adds delta to the calling thread's total. A null value starts the total at delta.
	 */
	private void increment(ThreadLocal<Long> local, long delta) {
		Long prev = local.get();
		if (prev == null) {
			local.set(delta);
		} else {
			local.set(prev + delta);
		}
	}

	private String inferFileMode() {
		if (is64bitPlatform()) {
			String fileMode = null;
			if (isZPlatform()) {
				fileMode = CFG_TDB_FILE_MODE_DIRECT;
			} else if (isLinuxPlatform() && isIBM15VM()) {
				fileMode = CFG_TDB_FILE_MODE_DIRECT;
			} else if (isWindowsPlatform()) {
				fileMode = CFG_TDB_FILE_MODE_DIRECT;				
			}
			// Every branch yields direct, so a configured mapped mode never matches in
			// checkFileMode and always produces a connection problem flag.
			return (fileMode != null) ? fileMode : CFG_TDB_FILE_MODE_DIRECT;
		} else {
			return CFG_TDB_FILE_MODE_DIRECT;
		}
	}

	/**
	 * Replaces every describe handler in the JVM-wide registry with ReducedDescribeHandlerFactory.
	 * This runs once per provider instance, and the effect applies to all providers. The handlers
	 * are copied to a list first so that the registry is not modified while it is being iterated.
	 */
	private void initializeDescribeHandler() {
		if (!initializedDescribeHandler) {
			synchronized (describeInitializerLock) {
				if (!initializedDescribeHandler) {
					DescribeHandlerRegistry globalRegistry = DescribeHandlerRegistry
							.get();
					List<DescribeHandlerFactory> toRemove = new ArrayList<DescribeHandlerFactory>(
							1);
					Iterator<DescribeHandlerFactory> handlerFactories = globalRegistry
							.handlers();
					while (handlerFactories.hasNext()) {
						toRemove.add(handlerFactories.next());
					}
					for (DescribeHandlerFactory factory : toRemove) {
						globalRegistry.remove(factory);
					}
					globalRegistry.add(new ReducedDescribeHandlerFactory());
					initializedDescribeHandler = true;
				}
			}
		}
	}

	public void insert(String graphID, Model graph, long timeReceived) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return;
			}
		}
		long extracted = System.currentTimeMillis();
		enterLock(WRITE);
		try {
			long locked = System.currentTimeMillis();
			Model model = fetchOrCreateNamedModel(graphID, true);
			tripleIndexSize += graph.size();
			model.add(graph);
			commit();
			logStatement("insert", graphID, timeReceived, extracted, locked, model.size()); //$NON-NLS-1$

		} finally {
			exitLock(WRITE);
		}
	}

	/**
	 * Return an indication as to whether the platform is a 64 bit platform or
	 * not.
	 * @return true if we are running Java on a 64 bit platform
	 */
	private boolean is64bitPlatform() {
		// Checks sun.arch.data.model first, then falls back to java.vm.info containing "64". With
		// neither property set, the platform counts as 32-bit.
		String propertyValue = System.getProperty("sun.arch.data.model"); //$NON-NLS-1$
		if (propertyValue != null) {
			return propertyValue.equals("64"); //$NON-NLS-1$
		}
		propertyValue = System.getProperty("java.vm.info"); //$NON-NLS-1$
		if (propertyValue != null) {
			return propertyValue.contains("64"); //$NON-NLS-1$
		}
		return false;
	}

	private boolean isEmpty() {
		String queryStr = "SELECT ?s \n" + //$NON-NLS-1$
						  "WHERE { \n" +   //$NON-NLS-1$
						  "  ?s ?p ?o .} LIMIT 1 \n"; //$NON-NLS-1$
		Query query = QueryFactory.create(queryStr);
		QueryExecution qe = createUnsecuredQueryExecution(query);
		try {
			ResultSet rs = qe.execSelect();
			return !rs.hasNext();
		} finally {
			qe.close();
		}
	}
	
	/**
	 * Return an indication as to whether the VM is the IBM 1.5 JVM or not.
	 * @return true if we are running on the IBM 1.5 VM.
	 */
	private boolean isIBM15VM() {
		String javaVendor = System.getProperty(SYS_PROP_VM_NAME);
		String javaVersion = System.getProperty(SYS_PROP_JAVA_VERSION);
		if (javaVendor != null && javaVersion != null) {
			// Matches only the exact VM name and exact version string.
			if (javaVendor.equals(SYS_PROP_VALUE_IBM_VM)
					&& javaVersion.equals(SYS_PROP_VALUE_JAVA_VERSION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return an indication as to whether the platform is a Linux or not.
	 * @return true if we are running Java on a Linux platform
	 */
	private boolean isLinuxPlatform() {
		String osName = System.getProperty(SYS_PROP_OS_NAME);
		if (osName != null && osName.toLowerCase().indexOf(SYS_PROP_VALUE_LINUX) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when connecting has already failed, because the marker state then says nothing
	 * reliable.
	 */
	private boolean isPersistedIndexTrustable() {
		if (connectionProblem || fileModeIsDifferent) {
			// we just don't know
			return true; 
		}
		File dirtyMarkerFile = new File(indexLocation() + SLASH_INDEX_DIRTY_FILE);
		return !dirtyMarkerFile.exists();
	}

	/**
	 * The index directory. connect sets location; before the first connect it is looked up.
	 */
	private String indexLocation() {
		return location != null ? location
				: owningService.getIndexLocation(consumerIndexRoot, locationName, new boolean[1]);
	}
	
	/**
	 * Return an indication as to whether the platform is a Windows platform or not.
	 * @return true if we are running Java on a Windows platform
	 */
	private boolean isWindowsPlatform() {
		String osName = System.getProperty(SYS_PROP_OS_NAME);
		if (osName != null && osName.toLowerCase().indexOf(SYS_PROP_VALUE_WINDOWS) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Return an indication as to whether the platform is a s390x platform or
	 * not.
	 * @return true if we are running Java on an s390x platform
	 */
	private boolean isZPlatform() {
		String osArch = System.getProperty(SYS_PROP_OS_ARCH);
		if (osArch != null && osArch.toLowerCase().indexOf(SYS_PROP_VALUE_S390X) > -1) {
			return true;
		}
		return false;
	}

	private void logJenaFileMode(String fileMode) {
		if (CFG_TDB_FILE_MODE_DIRECT.equals(fileMode)) {
			return;
		}
		if (CFG_TDB_FILE_MODE_MAPPED.equals(fileMode)) {
			owningService.getServiceLog().info(
					Messages.getServerString("JenaTdbProvider.JenaFileModeMapped")); //$NON-NLS-1$
		} else {
			owningService
					.getServiceLog()
					.error(Messages.getServerString("JenaTdbProvider.JenaFileModeUnknown")); //$NON-NLS-1$
		}
	}

	protected void logStatement(String method, String graphID, long timeReceived, long extracted, long locked, long size) {
		long timeEnded = System.currentTimeMillis();
		// A zero timeReceived or locked means the value was not measured, and extracted is used
		// instead. For example, a threshold of 500 and 700 ms taken produces a warning. A negative
		// or unreadable threshold disables logging.
		if (timeReceived == 0) {
			timeReceived = extracted;
		}
		if (locked == 0) {
			locked = extracted;
		}
		boolean overThreshold = true;
		long timeTaken = timeEnded - timeReceived;
		// check the threshold time
		long threshold = -1;
		try {
			threshold = owningService.getLongCfgProperty(LOG_INDEX_THRESHOLD_PROPERTY_NAME);
		} catch (Exception e) {}

		if (threshold < 0 || threshold >= timeTaken)
			overThreshold = false;
		if (overThreshold) {
			StringBuilder b = new StringBuilder("\n     index => "); //$NON-NLS-1$
			b.append(method).append(' ').append(graphID);
			b.append("\n     execution time => ").append(Timer.toTimeString(timeEnded - timeReceived)); //$NON-NLS-1$
			if (timeReceived != extracted) {
				b.append(" (extract: ").append(Timer.toTimeString(extracted - timeReceived)); //$NON-NLS-1$
			}
			b.append(" (wait: ").append(Timer.toTimeString(locked - extracted)).append(", triplestore: ").append(Timer.toTimeString(timeEnded - locked)); //$NON-NLS-1$ //$NON-NLS-2$
			if (size > 0) {
				b.append(", graph size: ").append(size); //$NON-NLS-1$
			}
			b.append(")"); //$NON-NLS-1$
			owningService.getServiceLog().warn(b.toString());
		}
	}

	/**
	 * Currently a no-op.
	 */
	public void optimize() {

	}

	/**
	 * All three perform methods use the provider's full dataset when ds is null and record it in
	 * the context. The execution is always closed in the finally.
	 */
	private int performConstruct(JenaIndexQueryMonitor.QueryOperation qo, Query query,
			QueryContext queryContext, Dataset ds) throws Exception {
		QueryExecution qe = null;
		try {
			if (ds == null) {
				ds = dataset;
				queryContext.setDataset(ds);
			}
			qe = createQueryExecution(query, queryContext, ds);
			qo.setQueryExecution(qe, null);
			Model model = qe.execConstruct();
			renderDescribeOrConstruct(model, queryContext);
		} finally {
			if (qe != null) {
				qe.close();
			}
		}
		return 0;
	}

	private int performDescribe(JenaIndexQueryMonitor.QueryOperation qo, Query query,
			QueryContext queryContext, Dataset ds) throws Exception {
		QueryExecution qe = null;
		try {
			if (ds == null) {
				ds = dataset;
				queryContext.setDataset(ds);
			}
			qe = createQueryExecution(query, queryContext, ds);
			DescribeStrategy describeStrategy;
			if (queryContext.getDescribeStrategy() == null){
				describeStrategy = getDescribeStrategy();
			}
			else{
				describeStrategy = new NDepthStrategy(queryContext.getDescribeStrategy());
			}
			qe.getContext().set(ReducedDescribeHandler.DESCRIBE_STRATEGY, describeStrategy);
			qo.setQueryExecution(qe, describeStrategy);
			Model model = qe.execDescribe();
			renderDescribeOrConstruct(model, queryContext);
		} finally {
			if (qe != null) {
				qe.close();
			}
		}
		return 0;
	}

	/**
	 * Execute a select query
	 * @param qo
	 * @param queryString
	 * @param query
	 * @param queryContext
	 * @param ds
	 * @return the number of rendered results
	 * @throws Exception
	 */
	private int performSelect(JenaIndexQueryMonitor.QueryOperation qo, String queryString,
			Query query, QueryContext queryContext, Dataset ds)
			throws Exception {
		QueryExecution qe = null;
		InternalResultSet internalResults = null;
		try {
			if (ds == null) {
				ds = dataset;
				queryContext.setDataset(ds);
			}
			qe = createQueryExecution(query, queryContext, ds);
			// Provide the query execution object to the query monitor
			qo.setQueryExecution(qe, null);
			ResultSet results = qe.execSelect();
			internalResults = new InternalResultSet(results, qo);
			int numberOfResults;
			try {
				// We do an early render to obtain the number of results in the result set, which is not available
				// until we actually traverse the set.
				numberOfResults = renderSelect(internalResults, queryString, queryContext);
			} catch (QueryContext.ContextOutputStreamAbortException e) {
				numberOfResults = 0;
				queryContext.getResponse().reset();
			}
			return numberOfResults;
		} finally {
			if (qe != null) {
				qe.close();
			}
		}
	}

	public void persist(long lastPersistedTs, List<String> lastProcessedURIs) {
		synchronized (connectLock) {
			if (!isConnected) {
				connect();
				if (!isConnected) {
					return;
				}
			}
			// Persisting is skipped when nothing was written since the last persist and the
			// timestamp has not advanced.
			if (commitCount > 0 || lastPersistedTs > lastPersistedTimestamp) {
				enterLock(WRITE);
				long persistStart = System.currentTimeMillis();
				try {
					// first save the last processed timestamp to the index info graph
					saveLastProcessedTimestamp(lastPersistedTs, lastProcessedURIs);
					TDB.sync(dataset);
					writeTripleIndexMetaData();
					// The marker is removed only after TDB.sync and the metadata write have
					// finished. If the process dies before this point, the marker survives and the
					// next getLastProcessedTimestamp reports CORRUPTED_DISK_INDEX.
					cleanDirtyMarker();
					// Resetting the count here means the next write goes through
					// setDirtyMarker(false) and recreates the marker, starting a new dirty window.
					commitCount = 0;
					++persistCount;
				}finally{
					// update persist time
					long time = System.currentTimeMillis() - persistStart;
					updatePersistTime(time);
					exitLock(WRITE);
				}
			}
		}
	}

	public void prepareReindex() {
		try {
			// Clearing both stored values makes the next connect record the current mode and URL
			// as new. connectionProblem is cleared so that connect runs again. The flag bits stay
			// set.
			indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.JENA_FILE_MODE, null);
			indexPropertyManager.writePropertyValue(IIndexPropertyManager.IndexProperty.PUBLIC_URL, null);
			connectionProblem = false;
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			// no op
		}
	}

	/**
	 * Get the read lock associated with running the query.
	 * @param qo
	 * @return true if the read lock was obtained, false if the qo was aborted and thus the read lock was not acquired
	 */
	private boolean probeReadLock(JenaIndexQueryMonitor.QueryOperation qo) {
		// A null operation means an internal read. It blocks without a timeout and always returns
		// true.
		if (qo == null) {  // no query operation, so just do a regular blocking acquire
			indexLock.readLock().lock();
			return true;
		}
		try {
			boolean locked = false;
			while (!locked && !qo.isCancelled()) {
				// Polls in 500 ms slices instead of blocking, so a cancelled or timed-out query
				// gives up within about half a second. It returns false without holding the lock,
				// and the caller must not unlock in that case.
				locked = indexLock.readLock().tryLock(500L, TimeUnit.MILLISECONDS);
			}
			// Exit with locked true = got the lock, false = query aborted
			return locked;
		} catch (InterruptedException e) {
			throw new RuntimeException(Messages.getServerString("JenaTdbProvider.ReadLockAcquistionAborted"), e); //$NON-NLS-1$
		}
	}
	
	public int query(Query query, String queryString,
			QueryContext queryContext, String[] repoNames,
			IIndexingService indexingService,
			AbstractIndexAgent indexAgent,
			HttpServletRequest request) throws TripleStoreQueryException, HttpServiceUnavailableException,
			HttpInternalServerErrorException {
		try {
			// Held for the whole query. disconnect takes the write side, so it waits for in-flight
			// queries and blocks new ones until the dataset is reopened or left closed.
			disconnectLock.readLock().lock();
			if (indexingService.isSuspended()) {
				throw new HttpServiceUnavailableException(Messages.getClientString("JenaQueryService.CannotQueryWhileSuspended")); //$NON-NLS-1$
			}
			if (indexAgent.isRecoveringIndex()) {
				throw new HttpServiceUnavailableException(Messages.getClientString("JenaQueryService.CannotQueryWhileRecovering2")); //$NON-NLS-1$
			}

			if (IndexingService.RESTRICT_QUERIES_DURING_MIGRATION) {
				// if a migration is in progress, we prevent
				// queries from running except from one that contains the
				// expected header X-Jazz-Migration
				if (indexAgent.isMigrationInProgress() && request.getHeader("X-Jazz-Migration") == null) { //$NON-NLS-1$
					throw new HttpServiceUnavailableException(
							NLS.bind(
									Messages.getClientString("JenaQueryService.CannotQueryWhileMigrationInProgress"), //$NON-NLS-1$
									"X-Jazz-Migration")); //$NON-NLS-1$
				}
			}
			if (indexAgent.isAborted()) {
				throw new HttpInternalServerErrorException(Messages.getClientString("JenaQueryService.CannotQueryAfterAborted")); //$NON-NLS-1$
			}
			if (isDeletingIndex) {
				throw new HttpInternalServerErrorException(Messages.getClientString("JenaTdbProvider.CannotQueryWhileIndexBeingDeleted")); //$NON-NLS-1$
			}
			if (!isConnected) {
				// A never-persisted, disconnected index answers with an empty result of the right
				// query type instead of an error.
				if (lastPersistedTimestamp == 0) {
					createEmptyResultSet(query, queryString, queryContext);
					return 0;
				} else if (connectionProblem || fileModeIsDifferent)  {
					throw new HttpServiceUnavailableException(Messages.getClientString("JenaRdfService.Exception.connectError")); //$NON-NLS-1$
				} else {
					throw new HttpInternalServerErrorException(
							"This should not be possible: index not connected, but no connection problem"); //$NON-NLS-1$
				}
			}

			// Compute Unique ID of query in case we wish to cancel it
			UUID queryUUID = UUID.generate();

			long startWait = System.currentTimeMillis();
			long queryStartTime = System.nanoTime();
			
			// reset thread local
			queryResetCount.set(null);
			
			boolean locked = false;
			boolean finished = false;
			int resultSize = 0;
			
			// Create a QueryOperation and register it with the Query Monitor
			JenaIndexQueryMonitor.QueryOperation qo = indexQueryMonitor.startQueryOperation(queryUUID, query, queryContext, repoNames);
			try {
				// Loop until the query is no longer reset
				while (!finished) {
					finished = true;
					indexQueryMonitor.startQuery(qo);
					indexQueryMonitor.waitUntilWriteLockIsSet();
					// Get the read lock and perform the query unless cancelled while waiting
					locked = probeReadLock(qo);
					if (locked) {
						long startTime = System.currentTimeMillis();
						queryContext.setWaitTime(startTime - startWait);
						// While the query runs, the monitor reads when its execution started here;
						// once it has run, the field holds how long it took.
						qo.setActualExecutionTime(startTime);
						try {
							// Increment the number of total parallel queries
							numberOfTotalParallelQueries.incrementAndGet();
							// If the query uses FROM or FROM NAMED, compute the subset of data sets
							// in the index to satisfy the query request
							Dataset ds = computeQueryDataset(query);
							queryContext.setDataset(ds);
							if (query.isSelectType()) {
								resultSize = performSelect(qo, queryString, query, queryContext, ds);
							} else if (query.isDescribeType()) {
								resultSize = performDescribe(qo, query, queryContext, ds);
							} else if (query.isConstructType()) {
								resultSize = performConstruct(qo, query, queryContext, ds);
							} else {
								throw new TripleStoreQueryException("unsupported query:" + queryString); //$NON-NLS-1$
							}
							long endTime = System.currentTimeMillis();
							qo.setActualExecutionTime(endTime - startTime);
						} catch (Exception e) {
							// An execution that failed or was aborted has no execution time.
							qo.setActualExecutionTime(-1);
							// Exceptions from aborted queries are swallowed so the timeout, abort
							// and reset checks below decide the outcome.
							if (!qo.isAborted()) {
								// Forward exception if it wasn't an abort.
								// Otherwise, we need to finish this finally block
								throw e;
							}
						} finally {
							// Decrement the total number of parallel queries and record the new number on a counter
							int npq = numberOfTotalParallelQueries.decrementAndGet();
							counterService.updateIntegralRangeCounter(totalParallelQueriesCounter, npq);
						}
						
						if (qo.isHardTimedOut()) {
							// reset the output stream and response, and then throw an exception that will make this query die
							queryContext.getOutputStream().reset();
							queryContext.getResponse().reset();
							// when hard timed out, we immediately throw an exception
							throw new HttpServiceUnavailableException(
									Messages.getServerString("JenaTdbProvider.QueryAbortedAfterTimeout")); //$NON-NLS-1$
						}
						if (qo.isActiveAborted()) {
							throw new HttpServiceUnavailableException(
									Messages.getServerString("JenaTdbProvider.QueryActiveAborted")); //$NON-NLS-1$
						}
						if (qo.isUserTimedOut()) {
							if (query.isSelectType()) {
								// only for select, we respect user request for partial results, by only
								// setting a flag to change the mediatype of the response to partial content and return
								queryContext.getResponse().setStatus(
										HttpServletResponse.SC_PARTIAL_CONTENT);
								queryContext.getOutputStream().setStatusCodeChanged();
								// finished is already true, so this continue ends the loop. The
								// partial results written so far are kept.
								continue;
							} else {
								// non-select statements, throw an exception
								// reset the output stream and response
								queryContext.getOutputStream().reset();
								queryContext.getResponse().reset();
								throw new HttpServiceUnavailableException(
										NLS.bind(Messages.getServerString("JenaTdbProvider.QueryAbortedAfterTimeoutUser"), //$NON-NLS-1$
												queryContext.getTimeOut()));
							}
						}
						// See whether the query was reset while running
						if (!qo.isReset()) {
							// Normal case. Otherwise, re-try the query
							finished = true;
						} else {
							// Release the read lock
							exitLock(READ);
							locked = false;
							resultSize = 0;
							long endTime = System.currentTimeMillis();
							increment(queryResetCount, endTime-startTime);
							queryContext.reset();
							qo.clearReset();
							finished = false;
						}
					} else {
						if (owningService.getServiceLog().isDebugEnabled()) {
							owningService.getServiceLog().debug(
									"Query " + queryUUID.getUuidValue() //$NON-NLS-1$
											+ " cancelled while trying to obtain a READ lock"); //$NON-NLS-1$
						}
						// Not able to get the read lock; retry if the query was reset
						if (qo.isReset()) {
							queryContext.reset();
							qo.clearReset();
							finished = false;
						} else if (qo.isHardTimedOut()) {
							throw new HttpServiceUnavailableException(
									Messages.getServerString("JenaTdbProvider.QueryAbortedAfterTimeout")); //$NON-NLS-1$
						} else if (qo.isActiveAborted()) {
							throw new HttpServiceUnavailableException(
									Messages.getServerString("JenaTdbProvider.QueryActiveAborted")); //$NON-NLS-1$
						} else if (qo.isUserTimedOut()) {
							if (query.isSelectType()) {
								// only send back an empty partial result if this was a select
								createEmptyResultSet(query, queryString, queryContext);
								queryContext.getResponse().setStatus(
										HttpServletResponse.SC_PARTIAL_CONTENT);
								queryContext.getOutputStream().setStatusCodeChanged();
							} else {
								throw new HttpServiceUnavailableException(
										NLS.bind(Messages.getServerString("JenaTdbProvider.QueryAbortedAfterTimeoutUser"), //$NON-NLS-1$
												queryContext.getTimeOut()));
							}
						} else {
							throw new TripleStoreQueryException(
									"query not able to obtain read lock even though it was not cancelled"); //$NON-NLS-1$
						}
					}
				}
			} catch (HttpServiceUnavailableException e) {
				throw e;
			} catch (Exception e) {
				throw new TripleStoreQueryException(
						"an error occured running query:" + queryString, e); //$NON-NLS-1$
			} finally {
				if (locked) {
					exitLock(READ);
				}
				indexQueryMonitor.stopQueryOperation(queryUUID, resultSize);
				// update the counters
				long finalExecTime = (System.nanoTime() - queryStartTime) / 1000000;
				if(queryResetCount.get() != null){
					counterService.updateIntegralRangeCounter(queryTotalResetCounter,queryResetCount.get().longValue());
				}
				
				counterService.updateIntegralRangeCounter(readLockWaitCounter, queryContext.getWaitTime());
				
				if(finalExecTime < 1000){
					counterService.updateIntegralRangeCounter(queryTotalExecUnderSecondCounter, finalExecTime);
				}else{
					counterService.updateIntegralRangeCounter(queryTotalExecOverSecondCounter, finalExecTime);
				}		
	
				counterService.updateIntegralRangeCounter(queryTotalExecCounter, finalExecTime);	
				
				// Only non-negative actual execution times are recorded.
				if (qo.getActualExecutionTime() >= 0) {
					if(query.isSelectType()){
						counterService.updateIntegralRangeCounter(selectActualExecutionCounter, qo.getActualExecutionTime());
					}else if(query.isDescribeType()){
						counterService.updateIntegralRangeCounter(describeActualExecutionCounter, qo.getActualExecutionTime());
					}else if(query.isConstructType()){
						counterService.updateIntegralRangeCounter(constructActualExecutionCounter, qo.getActualExecutionTime());
					}
				}
				
			}
			return resultSize;
		} finally {
			disconnectLock.readLock().unlock();
		}
		
	}

	/**
	 * The time that writeTripleIndexMetaData stored; the time in memory when none can be read.
	 */
	private long readPersistedTimestamp() throws IIndexPropertyManager.IndexPropertyException {
		String lastPersisted = indexPropertyManager
				.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED);
		try {
			return lastPersisted == null ? lastPersistedTimestamp : DateFormatterUtil.parseTimeXSD(lastPersisted).getTime();
		} catch (ParseException e) {
			return lastPersistedTimestamp;
		}
	}

	/**
	 * A missing size is initialised to "0" in the property file and returned as 0.
	 */
	private long readPersistedTripleStoreSize() throws IIndexPropertyManager.IndexPropertyException {
		String tripleStoreSize = indexPropertyManager
				.readPropertyValue(IIndexPropertyManager.IndexProperty.INDEX_SIZE);
		if (tripleStoreSize == null) {
			indexPropertyManager.writePropertyValue(
					IIndexPropertyManager.IndexProperty.INDEX_SIZE, "0"); //$NON-NLS-1$
			return 0;
		}
		return Long.valueOf(tripleStoreSize);
	}

	private void renderDescribeOrConstruct(Model model, QueryContext queryContext) throws Exception {
		Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_RDF_XML);
		// Serialize to the output stream
		RDFWriter w = model.getWriter("RDF/XML"); //$NON-NLS-1$
		// set properties
		w.setProperty("showXMLDeclaration", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		w.setProperty("allowBadURIs", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			w.write(model, queryContext.getOutputStream(), null);
		} catch (QueryContext.ContextOutputStreamAbortException e) {
			// output was aborted
		}
	}

	private int renderSelect(InternalResultSet results, String queryString, QueryContext queryContext) throws Exception {
		if (queryContext.shouldReturnSparqlResultXml()) {
			// write the whole result set to the response in the SPARQL XML results format, read
			// through results so that a cancelled query writes the rows found so far
			Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_SPARQL_RESULTS);
			List<Binding> bindings = results.retrieveAllBindings();
			ResultSetFormatter.outputAsXML(queryContext.getOutputStream(), new ResultSetStream(results.originalResults.getResultVars(),
					results.originalResults.getResourceModel(), new QueryIterPlainWrapper(bindings.iterator())));
			return bindings.size();
		}
		
		Http.setContentTypeAndCharset(queryContext.getResponse(), ContentTypes.CT_APP_ATOM_FEED);
		
		String encodedQueryString = URLEncoder.encode(queryString, "UTF-8"); //$NON-NLS-1$
		String selfUrl = queryContext.getRepositoryContextRoot() + "query" + "?" + "query" + "=" + encodedQueryString;//$NON-NLS-1$ //$NON-NLS-2$
		if(queryContext.getPageSize() != -1 ){
			selfUrl += ("&size=" + queryContext.getPageSize());
		}
		SelectResultFeedWriter writer = new SelectResultFeedWriter(queryContext.getOutputStream(),
				queryContext.getRepositoryContextRoot(), selfUrl);
		String uuid = UUID.generate().getUuidValue();
		
		writer.renderHeader(uuid);
		// The default page size is 100. A requested size is capped at 512. A limit of -1 means
		// unlimited.
		int pageSize = 100;
		if(queryContext.isPageSizeRequested()){
			pageSize = queryContext.getPageSize();
			if(pageSize > 512){
				pageSize = 512;
			}
		}
		int rows = 0;
		// An empty result writes only the feed header and footer and returns 0.
		if (results.hasNext()) {
			List<Binding> firstPage = results.retrieveFirstPage(pageSize);
			HashMap<Binding, UUID> bindingUUIDs = new HashMap<Binding, UUID>();
			for (Binding binding : firstPage) {
				if (queryContext.getLimit() != -1 && rows >= queryContext.getLimit()) {
					break;
				}
				UUID bindingUUID = UUID.generate();
				bindingUUIDs.put(binding, bindingUUID);
				// render each binding
				writer.render(binding, rows, uuid + rows);
				rows++;
			}
			// When rows remain after the first page and the limit is not yet reached, every
			// binding is materialised. More than the configured in-memory count goes to
			// CachedQueryResults, and smaller sets stay in InMemoryQueryResults. The result is
			// cached under a fresh token for paging links.
			if (results.hasNext() && (queryContext.getLimit() == -1 || rows < queryContext.getLimit())) {
				List<Binding> allBindings = results.retrieveAllBindings();
				JenaQueryResults cachableResult;
				if(allBindings.size() > getNumberOfInMemoryResults()){
					cachableResult = new CachedQueryResults(allBindings, pageSize, queryString, uuid, owningService.getCachedContentService());
				}else {
					cachableResult = new InMemoryQueryResults(allBindings, pageSize, queryString);
				}
				cachableResult.setUser(queryContext.getUserId());
				cachableResult.setConsumerKey(queryContext.getCurrentConsumer());
				cachableResult.setUUID(uuid);
				String queryToken = UUID.generate().getUuidValue();
				queryContext.getCacheService().set(JenaQueryService.QUERY_CACHE_KEY, queryToken, cachableResult);
				// we are a paged feed
				writer.renderPageNumbers(cachableResult.length(), 0, pageSize);
				writer.renderPagingLinks(cachableResult,queryToken,0,pageSize);
			} else {
				// not a paged feed, use simple header
				writer.renderPageNumbers(rows, 0, rows);

			}
		}
		// close the entry and feed tags
		writer.renderFooter();
		return rows;
	}

	public void replace(String graphID, Model graph, long timeReceived) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return;
			}
		}
		long extracted = System.currentTimeMillis();
		enterLock(WRITE);
		try {
			long locked = System.currentTimeMillis();
			Model model = fetchOrCreateNamedModel(graphID, true);
			// fetchOrCreateNamedModel is called first, but the old triples are subtracted only
			// when the graph was non-empty. For example, replacing 10 triples with 7 changes
			// tripleIndexSize by -3.
			if (containsNamedModel(graphID)) {
				tripleIndexSize -= model.size();
				model.removeAll();
			}
			tripleIndexSize += graph.size();
			model.add(graph);
			commit();
			logStatement("replace", graphID, timeReceived, extracted, locked, model.size()); //$NON-NLS-1$
		} finally {
			exitLock(WRITE);
		}
	}
	/**
	 * The index info graph is rebuilt from scratch. With 3 processed URIs it holds 1 timestamp, 3
	 * URI and 1 version statement, which is 5 triples. tripleIndexSize is adjusted by the old and
	 * new sizes of that graph.
	 */
	protected void saveLastProcessedTimestamp(long lastPersistedTs, List<String> lastProcessedURIs) {
		Model timestampModel = fetchOrCreateNamedModel(INDEX_INFO_SUBJECT, true);
		tripleIndexSize -= timestampModel.size();
		timestampModel.removeAll();
		Resource subject = timestampModel.createResource(INDEX_INFO_SUBJECT);
		Property predicate = timestampModel
				.createProperty(TIMESTAMP_PREDICATE);
		timestampModel.addLiteral(subject, predicate, lastPersistedTs);
		predicate = timestampModel.createProperty(URI_PREDICATE);
		for (String uri : lastProcessedURIs) {
			timestampModel.add(subject, predicate, timestampModel
					.createResource(uri));
		}
		predicate = timestampModel.createProperty(VERSION_PREDICATE);
		timestampModel.addLiteral(subject, predicate, AbstractIndexAgent.INDEX_VERSION);
		tripleIndexSize += timestampModel.size();
		commit();
		// query treats 0 here as never persisted and answers with an empty result when
		// disconnected, instead of an error.
		lastPersistedTimestamp = lastPersistedTs;
	}

	@SuppressWarnings("unused")
	private void serializeIndexGraph(String graphID, Model model, String location) {
		// write out index graph
		File dir = new File(location);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			int index = graphID.lastIndexOf('/');
			if (index >= 0) {
				graphID = graphID.substring(index + 1);
			}
			File tempFile = File.createTempFile(graphID, ".ntriples", dir); //$NON-NLS-1$
			fos = new FileOutputStream(tempFile);
			model.write(fos, "N-TRIPLE"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Creates the marker file that flags the on-disk index as possibly inconsistent. With force
	 * false the file is touched only when commitCount is 0, i.e. on the first write since the last
	 * persist. Later writes skip the file I/O because the marker is already there. A create
	 * failure is only logged, never thrown. isPersistedIndexTrustable treats any leftover marker
	 * as a corrupted index.
	 */
	private void setDirtyMarker(boolean force) {
		if (commitCount == 0 || force) {
			// Create the dirty marker file now
			File dirtyMarkerFile = new File(indexLocation() + SLASH_INDEX_DIRTY_FILE);
			try {
				dirtyMarkerFile.createNewFile();
			} catch (IOException e) {
				// No-op
			}
			if (!dirtyMarkerFile.exists()) {
				owningService.getServiceLog().error(
						NLS.bind(Messages.getServerString("JenaTdbProvider.UnableCreateIndexMarkerFile"), //$NON-NLS-1$
								dirtyMarkerFile.getAbsolutePath()));
			}
		}
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public boolean tag(String graphID, Statement statement) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return false;
			}
		}
		enterLock(READ);
		try {
			// Only existing, non-empty graphs are tagged. A missing graph returns false without
			// taking the write lock.
			if (!containsNamedModel(graphID)) {
				return false;
			}
		} finally {
			exitLock(READ);
		}
		// A read lock cannot be upgraded to a write lock in ReentrantReadWriteLock, so the read
		// lock is released first and the existence check is repeated under the write lock.
		enterLock(WRITE);
		try {
			// check graph exists
			if (!containsNamedModel(graphID)) {
				return false;
			}
			Model model = fetchOrCreateNamedModel(graphID, true);
			model.add(statement);
			tripleIndexSize++;
			commit();
			return true;
		} finally {
			exitLock(WRITE);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(10);
		String loc = location == null ? "<null>" : location; //$NON-NLS-1$
		buffer.append("Location:").append(loc).append('\n'); //$NON-NLS-1$ 
		return buffer.toString();
	}

	/**
	 * Delete graphID from the store given the store is already locked.
	 * @param graphID
	 * @return the number of triples removed
	 */
	private long unprotectedDelete(String graphID) {
		long triplesRemoved = 0;
		if (containsNamedModel(graphID)) {
			Model model = fetchOrCreateNamedModel(graphID, true);
			triplesRemoved = model.size();
			tripleIndexSize -= triplesRemoved;
			model.removeAll();
			commit();
		}
		return triplesRemoved;
	}

	public void untagAllIncluding(String predicate, String objectURI,
			boolean isDeleteEmptyGraphs) {
		if (!isConnected) {
			connect();
			if (!isConnected) {
				return;
			}
		}
		enterLock(WRITE);
		try {
			String queryStr = "SELECT DISTINCT ?graph ?subject WHERE " + //$NON-NLS-1$
					"{   GRAPH ?graph {" + "     ?subject <" //$NON-NLS-1$ //$NON-NLS-2$
					+ predicate + "> <" + objectURI + ">" + "  } " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "} ORDER BY ?graphID"; //$NON-NLS-1$

			Query query = QueryFactory.create(queryStr);
			QueryExecution qe = createUnsecuredQueryExecution(query);
			ResultSet rs = qe.execSelect();
			// Copy the results since the loop below modifies the dataset
			ResultSetRewindable resultSet = ResultSetFactory.copyResults(rs);
			qe.close();
			while (resultSet.hasNext()) {
				Binding binding = resultSet.nextBinding();
				Iterator<Var> vars = binding.vars();
				Var graphVar = vars.next();
				Node graphNode = binding.get(graphVar);
				String graphID = graphNode.getURI();
				Var subjectVar = vars.next();
				Node subjectNode = binding.get(subjectVar);
				String subject = subjectNode.getURI();
				// Graphs emptied by earlier iterations are skipped. When isDeleteEmptyGraphs is
				// set, a graph whose subject has no value left for the predicate is cleared
				// entirely.
				if (containsNamedModel(graphID)) {
					Model model = fetchOrCreateNamedModel(graphID, true);
					Resource mSubject = model.createResource(subject);
					Property mProperty = model.createProperty(predicate);
					Resource mObject = model.createResource(objectURI);
					model.remove(mSubject, mProperty, mObject);
					tripleIndexSize--;
					if (isDeleteEmptyGraphs &&
					// remove all statements from graphs whose subject no longer has this property
							model.getProperty(mSubject, mProperty) == null) {
						tripleIndexSize -= model.size();
						model.removeAll();
					}
					commit();
				}
			}
		} finally {
			exitLock(WRITE);
		}
	}

	private void updatePersistTime(long totalms) {
		counterService.updateIntegralRangeCounter(persistCounter, totalms);
	}

	/**
	 * Property write failures are ignored, so the in-memory values stay as they are.
	 */
	private void writeTripleIndexMetaData() {
		// update persisted triple store statistics
		try {
			indexPropertyManager.writePropertyValues(new IIndexPropertyManager.IndexProperty[] {
					IIndexPropertyManager.IndexProperty.INDEX_LAST_PERSISTED, 
					IIndexPropertyManager.IndexProperty.INDEX_VERSION, 
					IIndexPropertyManager.IndexProperty.INDEX_SIZE, 
					IIndexPropertyManager.IndexProperty.PUBLIC_URL },
					new String[] {DateUtils.formatTimeRFC3339(new Date(lastPersistedTimestamp)), 
					String.valueOf(AbstractIndexAgent.INDEX_VERSION),
					String.valueOf(tripleIndexSize), 
					owningService.getPublicUriRoot() });
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			// no op
		}
	}

}
