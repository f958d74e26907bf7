/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.jfs.cache.service;

import java.util.concurrent.TimeoutException;

public interface ICacheService {

    void set(String cache, String key, Object value);

    /** The value, or null when absent or expired; each read extends the entry's life. */
    Object getDeferExpiration(String cache, String key, boolean wait) throws TimeoutException;

    /** Closes and drops every entry of the cache. */
    void purgeItems(String cache);
}
