/*
 * Declares the calls an indexing service makes on its RDF indices. A consumer registers first to
 * get its index numbers, then connects. It writes graphs by ID with insert, replace, delete and
 * tag, records progress with persist and reads it back with findLastProcessedTimestamp. It checks
 * or repairs an index with diagnose, prepareReindex and reset. Every per-index call takes the
 * registered number, while getLocationName, getOptimizationLock and createFreshModel take none and
 * so are not tied to one index.
 */
package com.ibm.team.jfs.rdf.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * The RDF index service that the indexing service calls. Each consumer registers a pair of
 * indices, and every other call names the index by the number that registration returned (the
 * live index) or the next one (the history index).
 */
public interface IRDFService {

    int registerIndex(String consumerName, String locator);

    void setProcessName(String processName, int indexNumber);

    /**
     * Picks the live or the history location by the flag alone, with no index number to tell
     * consumers apart.
     */
    String getLocationName(boolean history);

    Object getProvider(int indexNumber);

    void connect(int indexNumber);

    void disconnect(int indexNumber);

    boolean cannotConnect(int indexNumber);

    void prepareReindex(int indexNumber);

    void diagnose(int indexNumber, DiagnosticResult diagnosticResult);

    IndexStoreInfo findLastProcessedTimestamp(int indexNumber);

    void persist(long persistTime, List<String> processedURIs, int indexNumber);

    void optimize(int indexNumber);

    /**
     * Has no index number parameter, so the same call serves every index of the service.
     */
    ReadWriteLock getOptimizationLock();

    /**
     * The tests build the graphs they pass to insert and replace on models from this method.
     */
    Model createFreshModel();

    void insert(String graphID, Model graph, int indexNumber, long originatingTimestamp) throws TeamRepositoryException;

    void replace(String graphID, Model graph, int indexNumber, long originatingTimestamp) throws TeamRepositoryException;

    long delete(String graphID, int indexNumber) throws TeamRepositoryException;

    void deleteAllPrefixedBy(String tagValue, int indexNumber) throws TeamRepositoryException;

    void reset(int indexNumber) throws TeamRepositoryException;

    boolean tag(String graphID, Statement tag, int indexNumber) throws TeamRepositoryException;

    void untagAllIncluding(String tagInclusionField, String tagValue, int indexNumber, boolean includeAllAboutSubject) throws TeamRepositoryException;

    long getTripleIndexSize(int indexNumber);

    RdfRuleProperty[] getRdfRulePropertieByNS(String namespace, String prefix, int indexNumber);

    XmlIndexDescription[] getXmlIndexDescriptions(String namespace, String predicateUri, int indexNumber, String xmlIndexFactoryId);
}
