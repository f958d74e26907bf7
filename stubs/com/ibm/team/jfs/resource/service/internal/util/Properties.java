/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.resource.service.internal.util;

/**
 * The namespaces of the resource properties.
 */
public enum Properties {

    NAMESPACE_JFS("http://jazz.net/xmlns/foundation/1.0/");

    private final String namespace;

    Properties(String namespace) {
        this.namespace = namespace;
    }

    public String namespacedName(String name) {
        return namespace + name;
    }
}
