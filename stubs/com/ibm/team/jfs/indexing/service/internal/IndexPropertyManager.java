/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Keeps the index properties in the file "index.properties" inside the index directory.
 */
public class IndexPropertyManager implements IIndexPropertyManager {

    private static final String FILE_NAME = "index.properties";

    private final File file;

    public IndexPropertyManager(String location, Log log) {
        this.file = new File(location, FILE_NAME);
    }

    @Override
    public synchronized String readPropertyValue(IndexProperty property) throws IndexPropertyException {
        return load().getProperty(property.name());
    }

    @Override
    public void writePropertyValue(IndexProperty property, String value) throws IndexPropertyException {
        writePropertyValues(new IndexProperty[] { property }, new String[] { value });
    }

    @Override
    public synchronized void writePropertyValues(IndexProperty[] properties, String[] values) throws IndexPropertyException {
        Properties stored = load();
        for (int i = 0; i < properties.length; i++) {
            if (values[i] == null) {
                stored.remove(properties[i].name());
            } else {
                stored.setProperty(properties[i].name(), values[i]);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        } catch (IOException e) {
            throw new IndexPropertyException(e);
        }
    }

    private Properties load() throws IndexPropertyException {
        Properties stored = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            } catch (IOException e) {
                throw new IndexPropertyException(e);
            }
        }
        return stored;
    }
}
