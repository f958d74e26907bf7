/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service;

public class XmlRuleProperty {

    private final String anchor;
    private final String predicate;
    private final String object;
    private final String objectType;

    public XmlRuleProperty(String anchor, String predicate, String object, String objectType) {
        this.anchor = anchor;
        this.predicate = predicate;
        this.object = object;
        this.objectType = objectType;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getPredicate() {
        return predicate;
    }

    public String getObject() {
        return object;
    }

    public String getObjectType() {
        return objectType;
    }
}
