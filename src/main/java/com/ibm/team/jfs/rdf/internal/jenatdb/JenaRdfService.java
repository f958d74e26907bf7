/*
 * Exposes pairs of per-index JenaTdbProvider objects behind the RDF service interface, routing
 * each call by index number to the provider in that array slot. activate starts one background
 * JenaQueryMonitor thread, and registerIndex hands that monitor to every provider it creates, so
 * registration expects activation to have run first; before that the field is still null. Write
 * operations such as insert, replace, tag and untag wrap provider failures in
 * TeamRepositoryException, while optimize, persist and disconnect log them and return normally.
 * deactivate disconnects every slot, deregisters it from the monitor, stops the monitor thread and
 * clears the initialized flag so a later activate can start a new monitor.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.tdb.index.bplustree.BPlusTreeParams;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;

public class JenaRdfService extends AbstractService implements IRDFService, ICallbackService {

    /**
     * Lets JenaQueryMonitor read configuration through this service; startupQueryMonitor supplies
     * an anonymous implementation that delegates to the AbstractService getters, and the monitor
     * re-reads its warning and abort thresholds through it periodically.
     */
    public interface ConfigurationPropertyReader {
        Integer getIntegerConfigProperty(String key);

        Long getLongConfigProperty(String key);
    }

    /**
     * Slots addressed by index number, filled in pairs by registerIndex: even slots hold a live
     * index and the next odd slot its history index, since the array length is always 2, 4 or a
     * previous length plus 2. Stays null until the first registration and is set back to null by
     * deactivate.
     */
    private JenaTdbProvider[] providers          = null;
    /**
     * Shared lock handed out by getOptimizationLock; this class never acquires it itself.
     */
    private ReadWriteLock              optimizationLock    = new ReentrantReadWriteLock();

    private static final String JENA_QUERY_MONITOR_THREAD_NAME = "jena.query.monitor";
    private Thread                     jenaQueryMonitorThread        = null;
    private JenaQueryMonitor           jenaQueryMonitor              = null;

    /**
     * Set only after the monitor thread has started, read under initializationLock in
     * startupQueryMonitor, and cleared by deactivate so a reactivation starts a fresh monitor.
     */
    private boolean                    initialized                   = false;
    private Object                     initializationLock            = new Object();
    
    @Override
    protected void activate() {
        // The monitor must exist before registerIndex runs, because each provider receives the
        // monitor reference at construction.
        startupQueryMonitor();
        // Boolean.getBoolean is true only when the JVM system property is set to "true"; the Jena
        // B+ tree checking flag it enables is static, so it applies to every TDB index in the JVM.
        boolean check = Boolean.getBoolean("jena.sanity.check");
        if (check) {
            BPlusTreeParams.CheckingNode = true;
        }
    }

    @Override
    public boolean cannotConnect(int indexNumber) {
        return providers[indexNumber].connectionProblem();
    }

    @Override
    public void connect(int indexNumber) {
        providers[indexNumber].connect();
    }
    
    @Override
    public Model createFreshModel() {
        // make a fresh in-memory model
        return ModelFactory.createMemModelMaker().createFreshModel();
    }
    
    @Override
    protected void deactivate() {
        if (providers != null) {
            // Disconnecting and deregistering happen before the monitor is finished and nulled
            // below, since deRegisterIndex needs the monitor reference.
            for (int i = 0, size = providers.length; i < size; i++) {
                disconnect(i);
                jenaQueryMonitor.deRegisterIndex(i);
            }
            providers = null;
        }
        if (jenaQueryMonitor != null) {
            jenaQueryMonitor.finish();
            jenaQueryMonitor = null;
        }
        if (jenaQueryMonitorThread != null) {
            // finish only sets the loop flag; the interrupt wakes the thread from its heartbeat
            // sleep so it sees the flag and exits without waiting out the sleep.
            jenaQueryMonitorThread.interrupt();
            jenaQueryMonitorThread = null;
        }
        initialized = false;
    }
    
    @Override
    public long delete(String graphID, int indexNumber) throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();
        JenaTdbProvider provider = providers[indexNumber];
        // Both timestamps are taken before the delete; logStatement receives them together with
        // the change count the provider returns.
        long outstart = System.currentTimeMillis();
        long changeCount = provider.delete(graphID);
        provider.logStatement("delete", graphID, 0L, startTime, outstart, changeCount);
        return changeCount;
    }

    @Override
    public void deleteAllPrefixedBy(String tagValue, int indexNumber) throws TeamRepositoryException {
        try {
            providers[indexNumber].deleteAllPrefixedBy(tagValue);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    @Override
    public void diagnose(int indexNumber, DiagnosticResult diagnosticResult) {
        providers[indexNumber].diagnose(diagnosticResult);
    }

    @Override
    public void disconnect(int indexNumber) {
        try {
            // The inner finally makes the provider disconnect even when looking up the cache
            // service or purging fails; the outer catch logs any exception instead of rethrowing,
            // so deactivate still goes on to the remaining slots.
            try {
                // tell the cache service to drop the cached query results, because this index
                // is being shut down.
                ICacheService cs = getService(ICacheService.class);
                cs.purgeItems(JenaQueryService.QUERY_CACHE_KEY);
            }
            finally {
                providers[indexNumber].disconnect();
            }
        }
        catch (Exception e) {
            getLog().error(Messages.getServerString("JenaRdfService.Exception.disconnectError"), e);
        }
    }

    @Override
    public IndexStoreInfo findLastProcessedTimestamp(int indexNumber) {
        return providers[indexNumber].getLastProcessedTimestamp();
    }

    @Override
    public Boolean getBooleanCfgProperty(String key) {
        return getBooleanConfigProperty(key);
    }

    @Override
    public ICachedContentService getCachedContentService() {
        return getService(ICachedContentService.class);
    }

    @Override
    public String getConfigProperty(String key) {
        return getStringConfigProperty(key);
    }

    @Override
    public ICounterService getCounterService() {
        return getService(ICounterService.class);
    }

    @Override
    public String getIndexLocation(String consumerIndexRoot, String location, boolean[] isWritable) {
        return IndexLocationUtil.getInstance().getIndexLocation(consumerIndexRoot, location, getLog(), isWritable);
    }

    @Override
    public Integer getIntegerCfgProperty(String key) {
        return getIntegerConfigProperty(key);
    }

    @Override
    public String getLocationName(boolean history) {
        // The history flag picks which location name a provider uses, which is how registerIndex
        // gives the two providers of a pair separate storage under the same locator.
        return history ? JenaTdbProvider.HISTORY_LOCATION_NAME : JenaTdbProvider.INDEX_LOCATION_NAME;
    }

    @Override
    public Long getLongCfgProperty(String key) {
        return getLongConfigProperty(key);
    }

    @Override
    public ReadWriteLock getOptimizationLock() {
        return optimizationLock;
    }

    @Override
    public Object getProvider(int indexNumber) {
        return providers[indexNumber];
    }

    @Override
    public String getPublicUriRoot() {
        IServerDescriptionService idService = getService(IServerDescriptionService.class);
        return idService.getPublicUriRoot();
    }

    @Override
    public RdfRuleProperty[] getRdfRulePropertieByNS(String namespace, String prefix, int indexNumber) {
        return providers[indexNumber].getRdfRulePropertieByNS(namespace, prefix);
    }

    @Override
    public Log getServiceLog() {
        return getLog();
    }

    @Override
    public long getTripleIndexSize(int indexNumber) {
        return providers[indexNumber].getTripleIndexSize();
    }

    @Override
    public XmlIndexDescription[] getXmlIndexDescriptions(String namespace, String predicateUri, int indexNumber, String xmlIndexFactoryId) {
        return providers[indexNumber].getXmlIndexDescriptions(namespace, predicateUri, xmlIndexFactoryId);
    }

    @Override
    public void insert(String graphID, Model graph, int indexNumber, long originatingTimestamp) throws TeamRepositoryException {
        try {
            providers[indexNumber].insert(graphID, graph, originatingTimestamp);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * Failures are logged and not rethrown, so unlike insert or replace the caller gets no
     * exception when optimization fails.
     */
    @Override
    public void optimize(int indexNumber) {
        try {
            providers[indexNumber].optimize();
        }
        catch (Exception e) {
            getLog().error(Messages.getServerString("JenaRdfService.Exception.optimizationError"), e);
        }
    }
    
    @Override
    public void persist(long persistTime, List<String> processedURIs, int indexNumber) {
        try {
            providers[indexNumber].persist(persistTime, processedURIs);
        } catch (Exception e) {
            getLog().error(Messages.getServerString("JenaRdfService.Exception.persistError"), e);
        }
    }

    @Override
    public void prepareReindex(int indexNumber) {
        providers[indexNumber].prepareReindex();
    }

    /**
     * Worked example: a first call by "internal" creates a 2-slot array and fills slots 0 and 1; a
     * first call by any other consumer creates 4 slots and fills 2 and 3, leaving 0 and 1 for
     * "internal". A later non-internal call on a 4-slot array returns 4, copies the 4 existing
     * slots into a 6-slot array and fills 4 and 5. A later "internal" call reuses 0 and replaces
     * whatever providers sit there. Synchronization keeps two registrations from growing the array
     * from the same length.
     */
    @Override
    synchronized public int registerIndex(String consumerName, String locator) {
        // each consumer gets a pair of indices: the live index at the returned number and the
        // history index right after it
        int indexNumber;
        if (providers == null) {
            // the internal consumer always uses indexNumber 0
            if ("internal".equals(consumerName)) {
                indexNumber = 0;
                providers = new JenaTdbProvider[2];
            } else {
                // any additional do not have to have a particular allocation - this number is only used
                // to refer to the first index of a pair of indices that are allocated to any consumer.
                indexNumber = 2;
                providers = new JenaTdbProvider[4];
            }
        }
        else {
            if ("internal".equals(consumerName)) {
                indexNumber = 0;
            } else {
                // any additional do not have to have a particular allocation - this number is only used
                // to refer to the first index of a pair of indices that are allocated to any consumer.
                indexNumber = providers.length;
                JenaTdbProvider[] providerReallocs = new JenaTdbProvider[indexNumber + 2];
                System.arraycopy(providers, 0, providerReallocs, 0, indexNumber);
                providers = providerReallocs;
            }
        }
        // Both providers of a pair share the locator and the monitor; they differ only by the
        // suffixed display name, location name and index number.
        providers[indexNumber] = new JenaTdbProvider(this, consumerName + " live index", locator,
                                                        getLocationName(false), indexNumber, jenaQueryMonitor);
        int historyIndexNumber = indexNumber + 1;
        providers[historyIndexNumber] = new JenaTdbProvider(this, consumerName + " history index", locator,
                                                        getLocationName(true), historyIndexNumber, jenaQueryMonitor);
        return indexNumber;
    }

    @Override
    public void replace(String graphID, Model graph, int indexNumber, long originatingTimestamp) throws TeamRepositoryException {
        try {
            providers[indexNumber].replace(graphID, graph, originatingTimestamp);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    @Override
    public void reset(int indexNumber) throws TeamRepositoryException {
        try {
            // Passes null as the prefix where deleteAllPrefixedBy passes the caller's tag value;
            // any failure is wrapped the same way.
            providers[indexNumber].deleteAllPrefixedBy(null);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    @Override
    public void setProcessName(String processName, int indexNumber) {
        providers[indexNumber].setProcessName(processName);
    }

    private void startupQueryMonitor() {
        // don't attempt to startup more than one thread..leads to bad things.
        if (!initialized) {
            // Double-checked start: the outer test skips the lock once started, and the inner test
            // stops a thread that waited on the lock from starting a second monitor thread.
            synchronized (initializationLock) {
                if (!initialized) {
                    try {
                        jenaQueryMonitor = new JenaQueryMonitor(getLog(), new ConfigurationPropertyReader() {

                            @Override
                            public Integer getIntegerConfigProperty(String key) {
                                return JenaRdfService.this.getIntegerConfigProperty(key);
                            }

                            @Override
                            public Long getLongConfigProperty(String key) {
                                return JenaRdfService.this.getLongConfigProperty(key);
                            }

                        }, getService(ICounterService.class));
                        jenaQueryMonitorThread = new Thread(jenaQueryMonitor, JENA_QUERY_MONITOR_THREAD_NAME);
                        // A daemon thread does not keep the JVM running if deactivate never stops
                        // it.
                        jenaQueryMonitorThread.setDaemon(true);
                        // initialized is set only after start returns, so if the constructor or
                        // thread start throws, the finally block below sees false and finishes and
                        // interrupts whatever was already created; the exception still leaves
                        // activate.
                        jenaQueryMonitorThread.start();
                        // we shouldn't go any further if we have a problem starting up specific infrastructural
                        // components.
                        initialized = true;
                    } finally {
                        // Only the thread reference is cleared here; the monitor is left finished,
                        // so a later activate creates a new one because initialized is still
                        // false.
                        if (!initialized) {
                            if (jenaQueryMonitor != null) {
                                jenaQueryMonitor.finish();
                                // just in case we made it to the next step.
                            }
                            if (jenaQueryMonitorThread != null) {
                                jenaQueryMonitorThread.interrupt();
                                jenaQueryMonitorThread = null;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean tag(String graphID, Statement tag, int indexNumber) throws TeamRepositoryException {
        try {
            // The provider's boolean result is passed through; any exception is wrapped in
            // TeamRepositoryException like the other write operations.
            return providers[indexNumber].tag(graphID, tag);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    @Override
    public void untagAllIncluding(String tagInclusionField, String tagValue, int indexNumber, boolean includeAllAboutSubject) throws TeamRepositoryException {
        try {
            providers[indexNumber].untagAllIncluding(tagInclusionField, tagValue, includeAllAboutSubject);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

}
