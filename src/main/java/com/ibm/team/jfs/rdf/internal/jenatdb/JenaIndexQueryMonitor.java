/*
 * Tracks the queries running against one index and holds back index (write) operations until the
 * queries already running have finished. startQueryOperation registers each query as a
 * QueryOperation in the queries map, and stopQueryOperation removes it and logs a warning, error
 * or debug summary depending on how it ended. With advanced locking on, startIndexOperation
 * snapshots the running query ids into previousQueries and blocks on a semaphore that
 * stopQueryOperation releases once per snapshotted query. While that snapshot exists, startQuery
 * lets at most a configured number of newer queries overtake, counted in parallelPassingQueries,
 * and makes the rest wait on previousLock. resetQueries can cancel the registered queries, and it
 * always discards the snapshot and wakes all waiters.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.ibm.team.jfs.rdf.internal.jenatdb.describe.DescribeStrategy;
import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * One monitor per index; all shared counters and sets below are scoped to that index.
 */
public class JenaIndexQueryMonitor {
	
	/**
	 * Chooses the message key and log level in produceDynamicMessage: USER_TIME_OUT,
	 * THRESHOLD_WARNING and RESET_TO_SLOW log as warnings, HARD_TIME_OUT as an error, DEBUG at
	 * debug level.
	 */
	public enum DynamicLevel {USER_TIME_OUT, THRESHOLD_WARNING, HARD_TIME_OUT, DEBUG, RESET_TO_SLOW};
	
	private static final boolean DETAILED_TRACING = false;
	
	private static final long THRESHOLD_TO_WARN_FOR_SLOW_RESET = 2000;
	
	
	/**
	 * Per-query state: the flags set by timeouts, aborts and resets, and the execution to cancel.
	 * Flags may be set before any execution exists; setQueryExecution then applies them. As an
	 * inner class it uses the enclosing monitor's previousLock, previousQueries,
	 * parallelPassingQueries, log and counters.
	 */
	public class QueryOperation {
		private final Query query;
		final UUID id ;
		private final long startTime;
		/**
		 * -1 until setActualExecutionTime is called, and again after clearReset; produceEndMessage
		 * treats a negative value as no execution time and logs only the wait time.
		 */
		private long actualExecutionTime;
		
		//This is only pertinent for cancellation
		//"hard" timeout is also part of cancellation
		private long startResetTime = -1;
		/**
		 * This is request specific context
		 */
		private final QueryContext queryContext;
		/**
		 * May be null or empty, in which case produceDynamicMessage uses the unscoped message
		 * variants.
		 */
		private final String[] scopedTo;
		/**
		 * This is true if the execution exceeded is allocated time
		 */
		private boolean hardTimedOut;
		
		/**
		 * This is true if the User has timed out the query at the point of cancellation
		 */
		private boolean userTimedOut;
		
		/**
		 * This is true once a long execution warning has been issued for the query
		 */
		private boolean hasBeenWarned;
		
		/**
		 * This indicates an active abort from within the code
		 */
		private boolean activeAbort;
		
		/**
		 * This query object contains the actual query execution object.
		 * In some cases we may need to construct this after the query is started.
		 * Additionally We may attempt to operate on the queryExecution when it may not exit
		 */
		private QueryExecution queryExecution = null;
		
		/**
		 * Strategy used for describe queries, aborted together with the execution
		 */
		private DescribeStrategy describeStrategy;
		
		/**
		 * This indicates that the execution was cancelled for any reason
		 */
		private boolean queryExecutionCancelled;
		
		/**
		 * This is true if we explicitly cuts off the query for the purpose of bulk write operations
		 */
		private boolean reset;

		/**
		 * startTime is taken here, so durations measured from it start at registration, not when
		 * execution begins.
		 */
		public QueryOperation(UUID id, Query query, QueryContext queryContext, String[] scopedTo) {
			this.startTime = System.currentTimeMillis();
			this.actualExecutionTime = -1;
			this.queryContext = queryContext;
			this.scopedTo = scopedTo;
			this.query = query;
			this.id = id;
			this.hardTimedOut = false;
			this.userTimedOut = false;
			this.hasBeenWarned = false;
			this.activeAbort = false;
			this.reset = false;
			this.queryExecutionCancelled = false;
		}
		
		/**
		 * Acts at most once per execution. It returns false and changes nothing when no execution
		 * is set yet or it was already cancelled, so flags set earlier still apply later through
		 * setQueryExecution. A hard abort also aborts the query context and describe strategy and
		 * closes the execution; a soft one only aborts the execution. Returns true when it acted.
		 */
		private boolean cancel(boolean hardAbort){
			if (queryExecution != null && ! queryExecutionCancelled ) {
				queryExecutionCancelled = true;
				if (hardAbort) {
					try {
						queryContext.abort();
						if (describeStrategy != null) {
							describeStrategy.abort();
						}
						queryExecution.abort();
						queryExecution.close();
					} catch (Exception e) {
						//Ignore...we will get a closed exception when we try to cancel
					}
				} else {
					queryExecution.abort();
				}
				return true;
			}
			return false;
		}
		
		
		/**
		 * Makes the operation runnable again after a reset. It clears reset and the cancelled
		 * guard, so a later cancel acts again, and records the ms since reset() in the reset-wait
		 * counter. Timeout and abort flags stay set, so isCancelled can still be true.
		 */
		public void clearReset() {
			queryExecutionCancelled = false;
			reset = false;
			if (queryExecution != null) {
				long timeToReset = System.currentTimeMillis() - startResetTime;
				jenaQueryMonitor.counterService.updateIntegralRangeCounter(queryResetWaitCounter, timeToReset);
			}
			startResetTime = -1;
			actualExecutionTime = -1;
		}
		
		public Query getQuery() {
			return query;
		}
		
		public QueryContext getQueryContext() {
			return queryContext;
		}

		public String[] getScopedTo() {
			return scopedTo;
		}

		public long getStartTime() {
			return startTime;
		}
		
		public long getActualExecutionTime() {
			return this.actualExecutionTime;
		}
		
		public void setActualExecutionTime(long actualExecutionTime){
			this.actualExecutionTime = actualExecutionTime;
		}
		
		
		/**
		 * Sets the flag only once and hard-cancels; with no execution yet, the cancel waits for
		 * setQueryExecution.
		 */
		public void hardTimeout() {
			if (!this.hardTimedOut) {
				this.hardTimedOut = true;
				this.cancel(true);
			}
		}
		
		/**
		 * Same pattern as hardTimeout: the first call sets the flag and hard-cancels, and later
		 * calls do nothing.
		 */
		public void activeAbort() {
			if (!this.activeAbort) {
				this.activeAbort = true;
				this.cancel(true);
			}
		}
		
		public boolean hasBeenWarned() {
			return this.hasBeenWarned;
		}
		
		/**
		 * True for any of reset, user timeout, hard timeout or active abort; unlike isAborted, a
		 * user-timed-out SELECT counts here.
		 */
		public boolean isCancelled() {
			if (this.reset || this.userTimedOut || this.hardTimedOut || this.activeAbort) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * A user timeout counts only for non-SELECT queries, which matches userTimeout
		 * soft-aborting a SELECT. For example, a SELECT with only userTimedOut set is cancelled
		 * but not aborted.
		 */
		public boolean isAborted() {
			if (this. reset || this.hardTimedOut || this.activeAbort || (this.userTimedOut && ! this.query.isSelectType())) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isHardTimedOut() {
			return this.hardTimedOut;
		}
		
		public boolean isActiveAborted(){
			return this.activeAbort;
		}
		
		public boolean isReset() {
			return this.reset;
		}
		
		public boolean isUserTimedOut() {
			return this.userTimedOut;
		}
		
		public void longExecutionWarn() {
			this.hasBeenWarned = true;
		}
		
		/**
		 * While an index operation is pending, resets only a query that overtook it, never one it
		 * waits for. On the first reset it frees one overtaking slot and wakes one thread waiting
		 * in startQuery.
		 */
		public void earlyReset() {
			synchronized (previousLock){
				if (previousQueries != null && ! previousQueries.contains(this.id)){
					//This query is a candidate for an early reset
					if (this.reset()) {
						JenaIndexQueryMonitor.this.parallelPassingQueries--;
						previousLock.notify();
					}
				}
			}
		}
		
		/**
		 * This returns true if the first request to reset the query operation
		 * @return true if this is the first request to reset, false otherwise
		 */
		public boolean reset(){
			// The unsynchronized check is a fast path; the recheck under the lock ensures only one
			// caller sets startResetTime and hard-cancels. The debug line is logged only when
			// cancel acted, that is, when an execution existed.
			if (this.reset) {
				return false;
			} else {
				synchronized (this){
					//Double check for race
					if (this.reset) return false;
					this.startResetTime = System.currentTimeMillis();
					this.reset = true;
					if (this.cancel(true)) {
						if (jenaQueryMonitor.log.isDebugEnabled()) {
							jenaQueryMonitor.log.debug(String.format("Resetting query %1$s after %2$sms of attempted execution time",this.id.getUuidValue(),(System.currentTimeMillis() - this.startTime)));
						}
					}
				}
				// Also returns true when no execution exists yet; the cancel then happens in
				// setQueryExecution.
				return true;
			}
		}
		
		/**
		 * Applies any cancellation requested before the execution existed. A user timeout alone
		 * only soft-cancels a SELECT; every other query type, and a SELECT also reset or aborted,
		 * is hard aborted.
		 */
		public void  setQueryExecution(QueryExecution qe, DescribeStrategy describeStrategy) {
			queryExecution = qe;
			this.describeStrategy = describeStrategy;
			if (this.userTimedOut){
				this.cancel(!query.isSelectType() || this.reset || this.hardTimedOut || this.activeAbort);
			} else if (this.reset || this.hardTimedOut || this.activeAbort){
				this.cancel(true);
			}
		}
		
		/**
		 * Only the first call acts: a SELECT is soft-aborted (execution abort only), any other
		 * query is hard-aborted along with its context and describe strategy.
		 */
		public void userTimeout(){
			if (!this.userTimedOut){
				this.userTimedOut = true;
				this.cancel(!query.isSelectType());
			}
		}
		
	}
	
	/**
	 * Selects the log level and message variant in produceEndMessage.
	 */
	private enum EndMessageLevel {WARNING, ERROR, DEBUG};
	
	/**
	 * Registered operations keyed by id; every access in this class synchronizes on the map
	 * itself.
	 */
	private final Map <UUID,QueryOperation> queries = new HashMap<UUID,QueryOperation>();
	/**
	 * Guards previousQueries and parallelPassingQueries, and is the monitor startQuery waits on
	 * and the stop, reset and early-reset paths notify.
	 */
	final Object previousLock = new Object();
	/**
	 * Non-null only between startIndexOperation and resetQueries: the ids of queries that were
	 * running when the index operation started and that it waits for.
	 */
	Set<UUID> previousQueries = null;
	
	/**
	 * waitUntilWriteLockIsSet blocks for as long as another thread holds this lock.
	 */
	private final Object queryStartLock = new Object();
	
	/**
	 * Replaced by a fresh zero-permit fair semaphore whenever an index operation has queries to
	 * wait for; each finishing snapshotted query releases one permit.
	 */
	private Semaphore indexSemaphore = new Semaphore(0,true);

	/**
	 * Number of queries running ahead of a pending index operation, compared in startQuery with
	 * maxNumberOfParallelOvertakingQueries.
	 */
	int parallelPassingQueries = 0;
	
	/**
	 * Queries registered as long running
	 */
	private Set<UUID> longRunningQueries = new HashSet<UUID>();
	
	private final String name;
	
	/**
	 * This should only be accessed by the write thread
	 */
	private int numberOfTotalPermittedQueries;
	
	final JenaQueryMonitor jenaQueryMonitor;

	private final DecimalFormat decimalFormat;

	private final IIntegralRangeCounter permittedQueriesCounter;
	private final IIntegralRangeCounter passingParallelQueriesCounter;

	/**
	 * Receives, from clearReset, the ms between a query's reset and its clearing.
	 */
	final IIntegralRangeCounter queryResetWaitCounter;



	
	/**
	 * A null name defaults to "Index " plus the number, so index 3 gives "Index 3"; the name keys
	 * the three counters. The decimal format shows up to three fraction digits and is used for the
	 * seconds in produceDynamicMessage.
	 */
	public JenaIndexQueryMonitor(int indexNumber,String name,JenaQueryMonitor jenaQueryMonitor){
		if (name == null){
			name = new StringBuilder("Index ").append(indexNumber).toString();
		}
		this.name = name;
		this.jenaQueryMonitor = jenaQueryMonitor;
		decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(3);
        this.permittedQueriesCounter = jenaQueryMonitor.counterService.createIntegralRangeCounter(JenaTdbProvider.RDF_QUERY_COUNTER_NAME_2, this.name, JenaTdbProvider.PERMITTED_QUERY_FACET);
        this.passingParallelQueriesCounter = jenaQueryMonitor.counterService.createIntegralRangeCounter(JenaTdbProvider.RDF_QUERY_COUNTER_NAME_2, this.name, JenaTdbProvider.PARALLEL_PERMITTED_QUERY_FACET);
        this.queryResetWaitCounter = jenaQueryMonitor.counterService.createIntegralRangeCounter(JenaTdbProvider.RDF_QUERY_COUNTER_NAME_2, this.name, JenaTdbProvider.QUERY_RESET_WAIT_FACET);
	}
	
	public void addLongRunningQuery(UUID queryId){
		synchronized(longRunningQueries){
			longRunningQueries.add(queryId);
		}
	}
	
	/**
	 * Returns an array copied under the set's lock, so callers can iterate it while queries are
	 * added or removed.
	 */
	public UUID[] getLongRunningQueries(){
		UUID[] uuids;
		synchronized(longRunningQueries){
			uuids = longRunningQueries.toArray(new UUID[longRunningQueries.size()]);
		}
		return uuids;
	}
	
	public String getName(){
		return this.name;
	}
	
	/**
	 * Returns the live map, not a copy; callers iterating it must synchronize on it as this class
	 * does.
	 */
	public Map<UUID,QueryOperation> getQueries(){
		return queries;
	}
	
	/**
	 * Appends q to b with leading whitespace dropped and each run of whitespace kept as its first
	 * character, then returns b's whole content trimmed. For example, "  SELECT\n\n ?x " appends
	 * "SELECT\n?x ". The caller ignores the return value, so one trailing whitespace character can
	 * stay in b.
	 */
	private String normalizeOn(String q, StringBuilder b){
		boolean prevSpace = true;
		for (int i = 0 ; i < q.length() ; i++){
			char c = q.charAt(i);
			if (Character.isWhitespace(c)){
				if (!prevSpace){
					b.append(c);
					prevSpace = true;
				}
			} else {
				b.append(c);
				prevSpace = false;
			}
		}
		return b.toString().trim();
	}
	
	
	/**
	 * timeOutValue is in ms and is logged in seconds, so 2500 becomes "2.5" with default-locale
	 * separators. The query text is normalized after a leading newline, scoped URLs go one per
	 * indented line, and a null context-id array counts as 0 contexts. Scoped queries use their
	 * own message keys, which take the URL list as an extra argument.
	 */
	public void produceDynamicMessage(DynamicLevel messageLevel, UUID queryId, QueryOperation queryOperation, double timeOutValue){
		String queryIdString = queryId.getUuidValue();
		String timeOutValueString = decimalFormat.format(timeOutValue/1000.0);
		StringBuilder b = new StringBuilder();
		b.append("\n");
		this.normalizeOn(queryOperation.getQuery().serialize(), b);
		String queryAsString = b.toString();
		String scopedToAsString = null;
		String [] scopedTo = queryOperation.getScopedTo();
		// An empty array is treated like null, so the unscoped messages are chosen.
		if (scopedTo != null && scopedTo.length > 0){
			b = new StringBuilder();
			for (int i = 0 ; i < scopedTo.length ; i++){
				b.append("\n          ").append(scopedTo[i]);
			}
			scopedToAsString = b.toString();
		}
		QueryContext queryContext = queryOperation.getQueryContext();
		String numberOfUserContextsAsString =  (queryContext.getContextIDs() == null) ? "0" : String.valueOf(queryContext.getContextIDs().length);
		if (scopedToAsString == null){
			//Unscoped to
			switch (messageLevel){
			case USER_TIME_OUT:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold21"),queryIdString,new Object[]{timeOutValueString,queryAsString,numberOfUserContextsAsString }));
				break;
			case THRESHOLD_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold11"),queryIdString,new Object[]{timeOutValueString,queryAsString,numberOfUserContextsAsString }));
				break;
			case HARD_TIME_OUT:
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold11"),queryIdString,new Object[]{timeOutValueString,queryAsString,numberOfUserContextsAsString }));
				break;
			case DEBUG:
				jenaQueryMonitor.log.debug(String.format("Query %1$s finished in %2$s seconds. It has %4$s user contexts: %3$s",queryIdString,timeOutValueString,queryAsString,numberOfUserContextsAsString));
				break;
			case RESET_TO_SLOW:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningResetTooSlow1"),queryIdString,new Object[]{timeOutValueString,queryAsString,numberOfUserContextsAsString }));
			}
		} else {
			//Scoped to
			switch (messageLevel){
			case USER_TIME_OUT:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold22"),queryIdString,new Object[]{timeOutValueString,queryAsString,scopedToAsString,numberOfUserContextsAsString }));
				break;
			case THRESHOLD_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold12"),queryIdString,new Object[]{timeOutValueString,queryAsString,scopedToAsString,numberOfUserContextsAsString }));
				break;
			case HARD_TIME_OUT:
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold12"),queryIdString,new Object[]{timeOutValueString,queryAsString,scopedToAsString,numberOfUserContextsAsString }));
				break;
			case DEBUG:
				jenaQueryMonitor.log.debug(String.format("Query %1$s finished in %2$s seconds. It is scoped to %4$s and has %5$s user contexts: %3$s",queryIdString,timeOutValueString,queryAsString,scopedToAsString,numberOfUserContextsAsString));
				break;
			case RESET_TO_SLOW:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningResetTooSlow2"),queryIdString,new Object[]{timeOutValueString,queryAsString,scopedToAsString,numberOfUserContextsAsString }));
			}
		}
	}
	
	/**
	 * A negative execTime, meaning it was never set, selects the variant that logs only the wait
	 * time; otherwise execution time and result count are included. DEBUG ignores execTime.
	 */
	private void produceEndMessage(EndMessageLevel messageLevel, UUID queryId, long waitTime, long execTime, int numberOfResults){
		String queryIdString = queryId.getUuidValue();
		switch (messageLevel){
		case WARNING:
			if (execTime >= 0){
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold32"),queryIdString,new Object[]{waitTime,execTime,numberOfResults }));
			} else {
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold31"),queryIdString,new Object[]{waitTime }));
			}
			break;
		case ERROR:
			if (execTime >= 0){
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold22"),queryIdString,new Object[]{waitTime,execTime,numberOfResults }));
			} else {
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold21"),queryIdString,new Object[]{waitTime }));
			}
			break;
		case DEBUG:
			jenaQueryMonitor.log.debug(String.format("Query %1$s had a wait time of %2$s ms and produced %3$s results ",queryId,waitTime,numberOfResults));
		}
	}
	
	public void removeLongRunningQuery(UUID queryId){
		synchronized(longRunningQueries){
			longRunningQueries.remove(queryId);
		}
	}
	
	/**
	 * With advanced locking, resets every registered query, hard-cancelling those that have an
	 * execution. In every case it then ends the pending index window: the overtaking count goes to
	 * 0, previousQueries to null, and notifyAll wakes each startQuery waiter, whose wait condition
	 * is now false.
	 */
	public void resetQueries(){
		if (jenaQueryMonitor.advancedLocking){
			synchronized(queries){
				for (Map.Entry<UUID,QueryOperation> entry : queries.entrySet()){
					QueryOperation qo = entry.getValue();
					qo.reset();
				}
			}
		}
		synchronized (previousLock){
			parallelPassingQueries = 0;
			previousLock.notifyAll();
			previousQueries = null;
		}
	}
	
	/**
	 * Waits until all queries running at the time of the call have finished.
	 * Returns the lock that new queries synchronize on while the index operation runs.
	 */
	public Object startIndexOperation(){

		int size;
		synchronized (previousLock){
			if (previousQueries != null){
				if (!previousQueries.isEmpty()){
					// A new RuntimeException is passed only so the log carries the caller's stack
					// trace.
					jenaQueryMonitor.log.error(Messages.getServerString("JenaQueryMonitor.HistoryPreviousQuerySetNotEmpty"),new RuntimeException());
				}
				//We could be resetting and this may be a nested call -> release the previous set
				previousQueries = Collections.emptySet();
				size = 0;
			} else {
				synchronized(queries){
					// Without advanced locking the set stays empty: nothing is waited for, and
					// every new query counts as overtaking in startQuery.
					previousQueries  = new HashSet<UUID>(queries.size());
					if (jenaQueryMonitor.advancedLocking){
						for (Map.Entry<UUID,QueryOperation> query : queries.entrySet()){
							previousQueries .add(query.getKey());
						}
					}
					size = previousQueries.size();
					
					if (size != 0){
						//Something to wait for
						indexSemaphore = new Semaphore(0,true);
					}
				}
			}
		}
		
		// acquire(size) returns once each snapshotted query has released one permit in
		// stopQueryOperation; for example, 3 running queries need 3 releases. An interrupt ends
		// the wait early.
		if (size != 0){
			long start = System.currentTimeMillis();
			if (jenaQueryMonitor.log.isDebugEnabled()){
				jenaQueryMonitor.log.debug(new StringBuilder("Index operation waiting for ").append(size).append(" previous queries to finish").toString());
			}
			try {
				indexSemaphore.acquire(size);
			} catch (InterruptedException e) {
				//This is what we are looking for...we won't timeout
			}
			if (jenaQueryMonitor.log.isDebugEnabled()){
				jenaQueryMonitor.log.debug(new StringBuilder("Index operation waited for ").append(System.currentTimeMillis() - start).append("ms before obtaining the WRITE lock").toString());
			}
		}
		return queryStartLock;
	}
	
	/**
	 * Holds back only a query that is not in the snapshot and not cancelled, only while an index
	 * operation is pending, and only once the overtaking count has reached the limit; a negative
	 * limit disables waiting. For example, with a limit of 2 and 2 overtaking queries, it waits
	 * until one finishes or is early-reset, or resetQueries runs.
	 */
	public void startQuery(QueryOperation qo){
		synchronized (previousLock){
			boolean shouldWait = ( jenaQueryMonitor.maxNumberOfParallelOvertakingQueries >= 0 && 
					previousQueries != null && ! previousQueries.contains(qo.id) && 
					this.parallelPassingQueries >= jenaQueryMonitor.maxNumberOfParallelOvertakingQueries && !qo.isCancelled());
			while (shouldWait){
				try {
					// The 500 ms timeout rechecks the condition even without a notify, for example
					// after this query is cancelled.
					previousLock.wait(500);
				} catch (InterruptedException e){
					//Re-evaluate the wait condition
				}
				shouldWait = ( jenaQueryMonitor.maxNumberOfParallelOvertakingQueries >= 0 && 
						previousQueries != null && ! previousQueries.contains(qo.id) && 
						this.parallelPassingQueries >= jenaQueryMonitor.maxNumberOfParallelOvertakingQueries && !qo.isCancelled());
			}		
			// A query admitted ahead of the index operation is counted here; stopQueryOperation or
			// earlyReset decrements the count again.
			if (previousQueries != null && ! previousQueries.contains(qo.id) && !qo.isCancelled()){
				this.parallelPassingQueries ++;
				jenaQueryMonitor.counterService.updateIntegralRangeCounter(passingParallelQueriesCounter, parallelPassingQueries);
			}
		}
	}
	
	/**
	 * Registering before execution means a later startIndexOperation includes this query in its
	 * snapshot and waits for it.
	 */
	public QueryOperation startQueryOperation(UUID id, Query query, QueryContext queryContext, String [] contextURLs){
		QueryOperation queryOperation = new QueryOperation(id, query, queryContext, contextURLs);
		synchronized(queries){
			queries.put(id,queryOperation);
		}
        return queryOperation;
	}
	
	/**
	 * Publishes how many queries overtook the index operation since the last call and zeroes that
	 * count; previousQueries is left as it is.
	 */
	public void stopIndexOperation(){
		jenaQueryMonitor.counterService.updateIntegralRangeCounter(permittedQueriesCounter, this.numberOfTotalPermittedQueries);
		this.numberOfTotalPermittedQueries = 0;
		
	}
	
	/**
	 * Unregisters the query. If an index operation is pending, it releases one permit for a
	 * snapshotted query, or frees an overtaking slot and wakes one startQuery waiter. It then logs
	 * in this order of precedence: warned or user-timed-out gives an end warning, even when also
	 * hard-timed-out; hard-timed-out gives an end error; an execution time at or above
	 * warningTimeout (e.g. 6200 ms against 5000) gives a threshold warning plus an end warning;
	 * otherwise debug output is logged if enabled.
	 */
	public void stopQueryOperation(UUID id,int numberOfResults){
		/*We can release regardless of timeout status*/
		QueryOperation qo;
		synchronized(queries){
			qo = queries.remove(id);
			// Called while holding the queries lock, so the lock order here is queries, then
			// longRunningQueries.
			this.removeLongRunningQuery(id);
		}
		
		synchronized (previousLock){
			if (previousQueries != null){
				if (previousQueries.remove(id)){
					//This query was running before the index operation started
					if (jenaQueryMonitor.advancedLocking){
						if (this.jenaQueryMonitor.log.isDebugEnabled()){
							this.jenaQueryMonitor.log.debug(new StringBuilder().append("Query ").append(id.getUuidValue()).append(" was a previous query and took  ").append(System.currentTimeMillis() - qo.getStartTime()).append("ms").toString());
						}
						indexSemaphore.release();
					}
				} else if (jenaQueryMonitor.advancedLocking) {
					if (this.jenaQueryMonitor.log.isDebugEnabled()){
						this.jenaQueryMonitor.log.debug(new StringBuilder("Query ").append(id.getUuidValue()).append(" passed write lock and took ").append(System.currentTimeMillis() - qo.getStartTime()).append("ms").toString());
					}
					//This query overtook the pending index operation
					this.numberOfTotalPermittedQueries++;
					this.parallelPassingQueries--;
					previousLock.notify();
				}
			}
		}

		if (qo.hasBeenWarned() || qo.isUserTimedOut()){
			/*Either we already warned or we are quite far down the tube*/
			this.produceEndMessage(EndMessageLevel.WARNING,id,qo.getQueryContext().getWaitTime(),qo.getActualExecutionTime(),numberOfResults);
		} else if (qo.isHardTimedOut()){
			this.produceEndMessage(EndMessageLevel.ERROR,id,qo.getQueryContext().getWaitTime(),qo.getActualExecutionTime(),numberOfResults);
		} else {
			if (jenaQueryMonitor.warningTimeout >= 0  && qo.getActualExecutionTime() >= jenaQueryMonitor.warningTimeout){
				//We don't warn untill we exit
				this.produceDynamicMessage(DynamicLevel.THRESHOLD_WARNING, id, qo, jenaQueryMonitor.warningTimeout);
				this.produceEndMessage(EndMessageLevel.WARNING,id,qo.getQueryContext().getWaitTime(),qo.getActualExecutionTime(),numberOfResults);
			} else if (jenaQueryMonitor.log.isDebugEnabled()){
				this.produceDynamicMessage(DynamicLevel.DEBUG, id, qo, jenaQueryMonitor.warningTimeout);
				this.produceEndMessage(EndMessageLevel.DEBUG,id,qo.getQueryContext().getWaitTime(),qo.getActualExecutionTime(),numberOfResults);
			}
		}
	}
	
	/**
	 * Returns at once when no one holds queryStartLock, and holds nothing afterwards, so an index
	 * operation can begin right after it returns.
	 */
	public void waitUntilWriteLockIsSet(){
		//Blocks while an index operation holds the query start lock
		synchronized(queryStartLock){
		}
	}
}
