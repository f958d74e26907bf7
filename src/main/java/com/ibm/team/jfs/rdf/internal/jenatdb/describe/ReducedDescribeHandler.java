/*
 * Answers each DESCRIBE target by running a SELECT query built by a pluggable strategy against the
 * TDB dataset, then letting that strategy fold the result rows into the shared result model. start
 * must run first: it keeps the accumulator and reads the provider, query context and strategy out
 * of the ARQ context under the symbols declared here. describe then reuses them for each resource,
 * and finish does nothing.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandler;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.ibm.team.jfs.rdf.internal.jenatdb.JenaTdbProvider;
import com.ibm.team.jfs.rdf.internal.jenatdb.QueryContext;

public class ReducedDescribeHandler implements DescribeHandler {

    private DescribeStrategy describeStrategy;
    private Model accumulator;
    private JenaTdbProvider tdbProvider;
    private QueryContext queryContext;
    
    /**
     * Keys under which the caller must place these objects in the execution context before start
     * runs; QUERY_AST is not read in this class.
     */
    public static final Symbol QUERY_AST = ARQConstants.allocSymbol("com.ibm.team.jfs.rdf.internal.jenatdb.ast"); //$NON-NLS-1$
    public static final Symbol TDB_PROVIDER = ARQConstants.allocSymbol("com.ibm.team.jfs.rdf.internal.jenatdb.provider"); //$NON-NLS-1$
    public static final Symbol QUERY_CONTEXT = ARQConstants.allocSymbol("com.ibm.team.jfs.rdf.internal.jenatdb.queryContext"); //$NON-NLS-1$
    public static final Symbol DESCRIBE_STRATEGY = ARQConstants.allocSymbol("com.ibm.team.jfs.rdf.internal.jenatdb.describeStrategy"); //$NON-NLS-1$
    
    public void describe(Resource resource)
    {
            String sparql = describeStrategy.sparqlQuery(resource);
            Query query = QueryFactory.create(sparql);
            QueryExecution qe = tdbProvider.createQueryExecution(query, queryContext, queryContext.getDataset());
        
            describeStrategy.setExecutionQuery(qe);
            
            ResultSet rs = qe.execSelect();
            describeStrategy.describe(resource, rs, accumulator, queryContext.getDataset());
            // Closed only after the strategy has consumed the rows, because the result set reads
            // them from this execution.
            qe.close();
    }
    
    public void finish() {
    }

    public void start(Model accumulateResultModel, Context someContext) {
        this.accumulator = accumulateResultModel;
        
        tdbProvider = (JenaTdbProvider)someContext.get(TDB_PROVIDER);
        queryContext = (QueryContext)someContext.get(QUERY_CONTEXT);
        describeStrategy = (DescribeStrategy) someContext.get(DESCRIBE_STRATEGY);
    }

}
