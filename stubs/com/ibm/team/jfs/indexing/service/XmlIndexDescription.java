/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service;

public class XmlIndexDescription {

    private final String namespace;
    private final String onlyForType;
    private final String storageURI;
    private final XmlRuleProperty[] properties;

    public XmlIndexDescription(String namespace, String onlyForType, String storageURI, XmlRuleProperty[] properties) {
        this.namespace = namespace;
        this.onlyForType = onlyForType;
        this.storageURI = storageURI;
        this.properties = properties;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getOnlyForType() {
        return onlyForType;
    }

    public String getStorageURI() {
        return storageURI;
    }

    public XmlRuleProperty[] getProperties() {
        return properties;
    }
}
