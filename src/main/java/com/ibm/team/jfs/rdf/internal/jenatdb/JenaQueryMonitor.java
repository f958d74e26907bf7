package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Runnable that wakes every HEART_BEAT ms on one thread and walks the running queries of every
 * registered index. For each query it applies abort-all, user timeout, hard timeout or warning,
 * and otherwise resets queries that have actually run too long while others overtake them.
 */
final public class JenaQueryMonitor implements Runnable {

    public static final int HEART_BEAT = 500; // interval in msecs at which the monitor thread wakes up
    // and checks the running queries.
    /**
     * The default number of parallel queries that the query monitor allows to overtake each other.
     */
    public static final int MAX_PARALLEL_OVERTAKING_QUERIES_DEFAULT = 5;
    /**
     * The default number of milliseconds a running query should take before the query monitor
     * considers the query to long-running and thus regulates how many other queries are allowed
     * to overtake it.
     * 
     */
    public static final int MAX_OVERTAKING_EXEC_TIME_DEFAULT = 1000;

    private volatile boolean finish = false;
    private final Map<Integer, JenaIndexQueryMonitor> queriesForIndex = new HashMap<Integer, JenaIndexQueryMonitor>();
    protected final JenaRdfService.ConfigurationPropertyReader configurationPropertyReader;
    protected final Log log;
    // the following things are only read in the monitor thread, so no need to synchronize
    protected long warningTimeout = -1;
    protected long abortTimeout = -1;
    protected final ICounterService counterService;
    private boolean abortAllQueries = false;
    /**
     * Advanced locking is on unless the system property jfs.disable.advanced.locking is true.
     */
    protected final boolean advancedLocking = !Boolean.getBoolean("jfs.disable.advanced.locking");
    /**
     * The maximum number of queries that are allowed to overtake a long-running query before this
     * query is reset.
     */
    protected final int maxNumberOfParallelOvertakingQueries;
    /**
     * The time after which a query that is running is considered to be 'slow' and it is as such
     * reset in overtake-situations.
     */
    protected final int maxOvertakingExecutionTime;

    public JenaQueryMonitor(Log log, JenaRdfService.ConfigurationPropertyReader configurationPropertyReader, ICounterService counterService) {
        if (advancedLocking) {
            // System properties override the defaults. With advanced locking off, both limits are
            // -1, and that switches off the early-reset branch in checkForLongRunningQueries.
            maxNumberOfParallelOvertakingQueries = Integer.getInteger("jfs.locking.max.parallel", JenaQueryMonitor.MAX_PARALLEL_OVERTAKING_QUERIES_DEFAULT);
            maxOvertakingExecutionTime = Integer.getInteger("jfs.locking.max.threshold", JenaQueryMonitor.MAX_OVERTAKING_EXEC_TIME_DEFAULT);
        } else {
            maxNumberOfParallelOvertakingQueries = -1;
            maxOvertakingExecutionTime = -1;
        }
        if (!advancedLocking) {
            log.warn(Messages.getServerString("JenaQueryMonitor.AdvancedLockingDisabled"));
        }
        // Only active values that differ from the defaults are logged.
        if ((maxNumberOfParallelOvertakingQueries > -1) && (maxNumberOfParallelOvertakingQueries != MAX_PARALLEL_OVERTAKING_QUERIES_DEFAULT)) {
            log.info(NLS.bind(Messages.getServerString("JenaQueryMonitor.AdvancedLockingNumberOfParallelOvertakingQueries"), maxNumberOfParallelOvertakingQueries));
        }
        if ((maxOvertakingExecutionTime > -1) && (maxOvertakingExecutionTime != MAX_OVERTAKING_EXEC_TIME_DEFAULT)) {
            log.info(NLS.bind(Messages.getServerString("JenaQueryMonitor.AdvancedLockingOvertakingExecutionTime"), maxOvertakingExecutionTime));
        }

        this.log = log;
        this.configurationPropertyReader = configurationPropertyReader;
        this.counterService = counterService;

        readProperties();
    }

    public synchronized void enableAborts() {
        abortAllQueries = true;
    }

    public synchronized void disableAborts() {
        abortAllQueries = false;
    }

    /**
     * The branches are tried in a fixed order: abort-all, user timeout, hard timeout, warning,
     * early reset. The first match wins, so a query past the warning threshold is never queued for
     * early reset. Queries to reset are only collected here. run resets them after the lock on
     * this index's queries map is released.
     */
    private void checkForLongRunningQueries(JenaIndexQueryMonitor indexQueryMonitor, List<JenaIndexQueryMonitor.QueryOperation> earlyResetQueries) {
        Map<UUID, JenaIndexQueryMonitor.QueryOperation> queries = indexQueryMonitor.getQueries();
        synchronized (queries) {
            for (Map.Entry<UUID, JenaIndexQueryMonitor.QueryOperation> query : queries.entrySet()) {
                JenaIndexQueryMonitor.QueryOperation queryOperation = query.getValue();

                // While aborts are enabled, every query is actively aborted on every pass,
                // whatever its timing.
                if (abortAllQueries) {
                    queryOperation.activeAbort();
                    continue;
                }
                UUID queryId = query.getKey();
                long executionTime = System.currentTimeMillis() - queryOperation.getStartTime();
                Long timeOut = queryOperation.getQueryContext().getTimeOut();
                boolean userTimeOut = timeOut != null;
                // A negative user timeout never fires. Because userTimeOut is still true, the hard
                // timeout is also skipped for that query.
                long userTimeOutValue = userTimeOut ? timeOut.longValue() : 0;
                long startExecTime = queryOperation.getActualExecutionTime();
                // -1 while actual execution has not started, so a waiting query is never
                // early-reset. Example: execution started at 10,000, now 11,500 gives 1,500, which
                // exceeds the default 1,000 and queues a reset.
                long actualExecutionTime = startExecTime >= 0L ? (System.currentTimeMillis() - startExecTime) : -1L;
                if (userTimeOut && (userTimeOutValue >= 0) && (executionTime >= userTimeOutValue)) {
                    // The message is produced only on the first pass that crosses the limit. The
                    // timeout call itself repeats on every pass.
                    if (!queryOperation.isUserTimedOut()) {
                        indexQueryMonitor.produceDynamicMessage(JenaIndexQueryMonitor.DynamicLevel.USER_TIME_OUT, queryId, queryOperation, userTimeOutValue);
                    }
                    queryOperation.userTimeout();
                } else if (!userTimeOut && ((abortTimeout >= 0) && (executionTime >= (abortTimeout)))) {
                    if (!queryOperation.isHardTimedOut()) {
                        indexQueryMonitor.produceDynamicMessage(JenaIndexQueryMonitor.DynamicLevel.HARD_TIME_OUT, queryId, queryOperation, abortTimeout);
                    }
                    queryOperation.hardTimeout();
                } else if ((warningTimeout >= 0)
                        && (executionTime >= (warningTimeout))) {
                    // A query is recorded as long-running only once, on its first warning.
                    if (!queryOperation.hasBeenWarned()) {
                        indexQueryMonitor.produceDynamicMessage(JenaIndexQueryMonitor.DynamicLevel.THRESHOLD_WARNING, queryId, queryOperation, warningTimeout);
                        indexQueryMonitor.addLongRunningQuery(queryId);
                    }
                    queryOperation.longExecutionWarn();
                } else if ((maxOvertakingExecutionTime >= 0) && actualExecutionTime >= 0 && actualExecutionTime > maxOvertakingExecutionTime && !queryOperation.isReset()) {
                    earlyResetQueries.add(queryOperation);
                }
            }
        }
    }

    public void deRegisterIndex(int indexNumber) {
        synchronized (queriesForIndex) {
            queriesForIndex.remove(indexNumber);
        }
    }

    public void finish() {
        finish = true;
    }

    /**
     * Each property is read independently. If a read throws, or returns null (unboxing a null Long
     * throws), the previous value stays; initially that is -1.
     */
    private void readProperties() {
        try {
            warningTimeout = configurationPropertyReader.getLongConfigProperty(JenaTdbProvider.LOG_QUERY_THRESHOLD_PROPERTY_NAME);
        } catch (Exception e) {
            // just in case there is an problem inside the work items infrastructure carry on with the
            // old values.
        }
        try {
            abortTimeout = configurationPropertyReader.getLongConfigProperty(JenaTdbProvider.QUERY_ABORT_PROPERTY_NAME);
        } catch (Exception e) {
            // just in case there is an problem inside the work items infrastructure carry on with the
            // old values.
        }
    }

    /**
     * A second registration for the same number logs a warning and returns the existing monitor
     * instead of replacing it.
     */
    public JenaIndexQueryMonitor registerIndex(int indexNumber, String accessingName) {
        // per index == per provider
        synchronized (queriesForIndex) {
            JenaIndexQueryMonitor indexQueryMonitor = queriesForIndex.get(indexNumber);
            if (indexQueryMonitor != null) {
                log.warn(Messages.getServerString("JenaQueryMonitor.IndexRegistersMoreThanOnce")); //$NON-NLS-1$
            } else {
                indexQueryMonitor = new JenaIndexQueryMonitor(indexNumber, accessingName, this);
                queriesForIndex.put(indexNumber, indexQueryMonitor);
            }
            return indexQueryMonitor;
        }
    }

    @Override
    public void run() {
        // heart_beat counts the number of times we wake up and check the running queries.
        int heart_beat = 0;
        // Reused across indices and emptied after each index, so resets never carry over to
        // another index.
        List<JenaIndexQueryMonitor.QueryOperation> earlyResetQueries = new ArrayList<JenaIndexQueryMonitor.QueryOperation>();
        while (!finish) {
            try {
                // 20 beats of 500 ms means the timeouts are reread about every 10 seconds.
                if (heart_beat == 20) {
                    // recalibrate limits once a while
                    readProperties();
                    heart_beat = 0;
                }
                // The lock is held for the whole pass, so registerIndex and deRegisterIndex wait
                // until it finishes.
                synchronized (queriesForIndex) {
                    for (Map.Entry<Integer, JenaIndexQueryMonitor> queriesForIndexEntry : queriesForIndex.entrySet()) {
                        checkForLongRunningQueries(queriesForIndexEntry.getValue(), earlyResetQueries);
                        // reset
                        for (Iterator<JenaIndexQueryMonitor.QueryOperation> iterator = earlyResetQueries.iterator(); iterator.hasNext();) {
                            JenaIndexQueryMonitor.QueryOperation queryOperation = iterator.next();
                            queryOperation.earlyReset();
                            iterator.remove();
                        }
                    }
                }
                Thread.sleep(HEART_BEAT);
                heart_beat++;
            } catch (InterruptedException e) {
                heart_beat++;
                continue;
            } catch (Exception e) {
                // just in case there is an problem inside the monitor carry on.
                log.error(Messages.getServerString("JenaQueryMonitor.QueryMonitorLoopError"), e); //$NON-NLS-1$
                // The pass is retried at once, without the sleep that the exception skipped.
                heart_beat++;
                continue;
            }
        }
    }

}
