package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import org.apache.commons.logging.Log;

/**
 * Host services the store depends on: logging, typed configuration lookups, cached content, index
 * locations, the public URI root and counters.
 */
public interface ICallbackService {

    public Log getServiceLog();

    public String getConfigProperty(String propName);

    public Boolean getBooleanCfgProperty(String propName);

    public Integer getIntegerCfgProperty(String propName);

    public Long getLongCfgProperty(String propName);

    public ICachedContentService getCachedContentService();

    /**
     * Retrieve an index location for a project area
     * 
     * @param paUuid
     *            UUID of the project area that the location is for
     * @param indexId
     *            Id for the index
     * @param isnew
     *            output argument that specifies whether this is a new location being created
     */
    public String getIndexLocation(String paUuid, String indexId, boolean[] isnew);

    public String getPublicUriRoot();

	public ICounterService getCounterService();

}
