/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.jfs.indexing.service;

/**
 * Properties kept beside an index on disk.
 */
public interface IIndexPropertyManager {

    enum IndexProperty {
        JENA_FILE_MODE, PUBLIC_URL, INDEX_SIZE, INDEX_LAST_PERSISTED, INDEX_VERSION
    }

    class IndexPropertyException extends Exception {

        private static final long serialVersionUID = 1L;

        public IndexPropertyException(Throwable cause) {
            super(cause);
        }
    }

    /** The value, or null when it is not set. */
    String readPropertyValue(IndexProperty property) throws IndexPropertyException;

    /** A null value removes the property. */
    void writePropertyValue(IndexProperty property, String value) throws IndexPropertyException;

    void writePropertyValues(IndexProperty[] properties, String[] values) throws IndexPropertyException;
}
