/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.cache.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Bytes kept in a temporary file until the content expires.
 */
public class CachedContent {

    private final File file;

    public CachedContent() {
        try {
            file = File.createTempFile("cached-content", ".bin");
            file.deleteOnExit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public void expired() {
        file.delete();
    }
}
