/*
 * Contract for describe strategies: sparqlQuery builds the query whose result rows describe reads
 * into the accumulator, and abort with setExecutionQuery lets a running query be cancelled.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

public interface DescribeStrategy {
	
	void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset);
	
	String sparqlQuery(Resource resource);

	void abort();
	
	void setExecutionQuery(QueryExecution qe);
}
