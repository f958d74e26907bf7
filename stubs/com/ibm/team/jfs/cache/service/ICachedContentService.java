/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.jfs.cache.service;

public interface ICachedContentService {

    CachedContent createCachedContent(long expiry);
}
