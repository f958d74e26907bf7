/*
 * Hands out a fresh handler on every call, so state set in start belongs to one handler only.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.sparql.core.describe.DescribeHandler;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandlerFactory;

public class ReducedDescribeHandlerFactory implements DescribeHandlerFactory {

    public DescribeHandler create() {
        return new ReducedDescribeHandler();
    }

}
