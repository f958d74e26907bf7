/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.File;

import org.apache.commons.logging.Log;

/**
 * Index directories live under one index root that the host sets.
 */
public class IndexLocationUtil {

    private static final IndexLocationUtil INSTANCE = new IndexLocationUtil();

    private volatile File indexRoot = new File("indices");

    public static IndexLocationUtil getInstance() {
        return INSTANCE;
    }

    public void setIndexRoot(File indexRoot) {
        this.indexRoot = indexRoot;
    }

    /**
     * The directory index root/consumerIndexRoot/locationName, created when missing;
     * isWritable[0] tells whether it can be read and written.
     */
    public String getIndexLocation(String consumerIndexRoot, String locationName, Log log, boolean[] isWritable) {
        File location = new File(new File(indexRoot, consumerIndexRoot), locationName);
        if (!location.isDirectory() && !location.mkdirs()) {
            log.error("cannot create the index directory " + location);
        }
        isWritable[0] = location.canRead() && location.canWrite();
        return location.getPath();
    }
}
