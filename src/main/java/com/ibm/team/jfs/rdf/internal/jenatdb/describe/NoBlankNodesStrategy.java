/*
 * Describes a resource by its direct predicate-object pairs only, adding one statement per result
 * row to the accumulator and stopping once abort is set.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;

import java.util.Iterator;

public class NoBlankNodesStrategy extends AbstractDescribeStragey implements DescribeStrategy {

	@Override
	public void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset) {
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			Iterator<Var> vars = binding.vars();
			
			Node pNode = binding.get(vars.next());
			Node oNode = binding.get(vars.next());
			Property p = accumulator.createProperty(pNode.getURI());
			RDFNode o = accumulator.asRDFNode(oNode);

			// No duplicate check is made here, unlike the depth strategies.
			accumulator.add(accumulator.createStatement(resource, p, o));
			if (abort) break;
		}
	}

	@Override
	public String sparqlQuery(Resource resource) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ?p ?o \n");
		builder.append("WHERE { \n");
		// Without a GRAPH clause the pattern is matched against the query's default graph, not
		// across named graphs as in the other strategies.
		builder.append("  <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("}");
		return builder.toString();
	}
}
