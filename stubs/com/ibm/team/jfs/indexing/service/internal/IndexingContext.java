/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IndexingContext {

    private final Map<String, String> consumerKeys = new ConcurrentHashMap<String, String>();

    /** A one-way hash (SHA-256, hex) of a consumer key. */
    public String secureHash(String consumerKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(consumerKey.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records which consumer key (null for none) an app id stands for. */
    public void setConsumerKey(String appId, String consumerKey) {
        if (consumerKey == null) {
            consumerKeys.remove(appId);
        } else {
            consumerKeys.put(appId, consumerKey);
        }
    }

    /** Deletes everything inside dir except the file named keep; dir itself stays. */
    public static void rmdir(File dir, String keep) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().equals(keep)) {
                continue;
            }
            if (file.isDirectory()) {
                rmdir(file, null);
            }
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }
}
