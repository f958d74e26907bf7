/*
 * Describes a resource to one blank-node level. The query returns the resource's predicate-object
 * pairs and, for each blank object, that node's own pairs. describe turns each row into statements
 * in the accumulator and stops early once abort is set.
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

import java.util.HashSet;
import java.util.Iterator;

public class DepthOneStrategy extends AbstractDescribeStragey implements DescribeStrategy {

	@Override
	public void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset) {
		// Keys are "predicate  object" strings. A level-0 pair comes back once on its own and
		// again with each of its blank node's pairs, and the set adds it only the first time.
		HashSet<String> processedBNodeStatements = new HashSet<String>();
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			
			Iterator<Var> vars = binding.vars();
			
			// level 0
			Node pNode = binding.get(vars.next());
			Node oNode = binding.get(vars.next());
			Property p = accumulator.createProperty(pNode.getURI());
			RDFNode o = accumulator.asRDFNode(oNode);
			
			String propertyString = p.toString() + "  " + o.toString();
			if (!processedBNodeStatements.contains(propertyString)) {
				accumulator.add(accumulator.createStatement(resource, p, o));
				processedBNodeStatements.add(propertyString);
			}
			
			if (vars.hasNext()) {
				// level 1
				Node pNode1 = binding.get(vars.next());
				Node oNode1 = binding.get(vars.next());
				Property p1 = accumulator.createProperty(pNode1.getURI());
				RDFNode o1 = accumulator.asRDFNode(oNode1);
				
				// Rows with four bindings come only from the second UNION branch, whose FILTER
				// makes oNode blank, so its blank id names the subject.
				Resource bnode = accumulator.createResource(oNode.getBlankNodeId());
				
				accumulator.add(accumulator.createStatement(bnode, p1, o1));
			}
			
			if(abort) break;
		}
	}

	@Override
	public String sparqlQuery(Resource resource) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ?p ?o ?p1 ?o1 \n");
		builder.append("WHERE { \n");
		builder.append("  {GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("  }} UNION \n");
		builder.append("  {GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("    ?o ?p1 ?o1 . \n");
		builder.append("    FILTER ( isBlank(?o) ) \n");
		builder.append("  }} \n");
		builder.append("}");
		return builder.toString();
	}
}
