/*
 * Describes a resource to two blank-node levels with a three-branch UNION query. The branches
 * return the resource's pairs, the pairs of its blank objects, and the pairs of blank objects of
 * those. describe walks each row level by level, adding statements to the accumulator, and stops
 * after a row once abort is set.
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

public class DepthTwoStrategy extends AbstractDescribeStragey implements DescribeStrategy {

	@Override
	public void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset) {
		// knownBNodeProps1 holds "predicate  object" keys for level 0 and knownBNodeProps2 holds
		// "subject  predicate  object" keys for level 1; level 2 is added without a check.
		HashSet<String> knownBNodeProps1 = new HashSet<String>();
		HashSet<String> knownBNodeProps2= new HashSet<String>();
		
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			Iterator<Var> vars = binding.vars();
			
			// level 0
			Node pNode = binding.get(vars.next());
			Node oNode = binding.get(vars.next());
			Property p = accumulator.createProperty(pNode.getURI());
			RDFNode o = accumulator.asRDFNode(oNode);
			
			String propertyString = p.toString() + "  " + o.toString();
			if (!knownBNodeProps1.contains(propertyString)) {
				accumulator.add(accumulator.createStatement(resource, p, o));
				knownBNodeProps1.add(propertyString);
			}
			
			if (vars.hasNext()) {
				// level 1
				Node pNode1 = binding.get(vars.next());
				Node oNode1 = binding.get(vars.next());
				Property p1 = accumulator.createProperty(pNode1.getURI());
				RDFNode o1 = accumulator.asRDFNode(oNode1);
				
				// The second and third branches filter ?o to be blank, so any row that reaches
				// here has a blank oNode.
				Resource bnode = accumulator.createResource(oNode.getBlankNodeId());
				
				// The blank subject is part of the key because different blank nodes can share a
				// predicate and object.
				String stmtStr = bnode.toString() + "  " + p1.toString() + "  " + o1.toString(); 
				if (!knownBNodeProps2.contains(stmtStr)) {
					accumulator.add(accumulator.createStatement(bnode, p1, o1));
					knownBNodeProps2.add(stmtStr);
				}
				
				// A level-1 pair recurs with each of its own blank node's pairs, which is why the
				// level-1 set is kept.
				if (vars.hasNext()) {
					// level 2
					Node pNode2 = binding.get(vars.next());
					Node oNode2 = binding.get(vars.next());
					Property p2 = accumulator.createProperty(pNode2.getURI());
					RDFNode o2 = accumulator.asRDFNode(oNode2);
					
					// The third branch requires ?o1 to be blank, so oNode1 names the level-2
					// subject.
					Resource bnode2 = accumulator.createResource(oNode1.getBlankNodeId());
					
					accumulator.add(accumulator.createStatement(bnode2, p2, o2));
				}				
			}
			
			if(abort) break;
		}
	}

	@Override
	public String sparqlQuery(Resource resource) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ?p ?o ?p1 ?o1 ?p2 ?o2 \n");
		builder.append("WHERE { \n");
		builder.append("  { GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("  } } UNION \n");
		builder.append("  { GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("    ?o ?p1 ?o1 . \n");
		builder.append("    FILTER ( isBlank(?o) ) \n");
		builder.append("  } } UNION \n");
		builder.append("  { GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p ?o . \n");
		builder.append("    ?o  ?p1 ?o1 . \n");
		builder.append("    ?o1 ?p2 ?o2 . \n");
		builder.append("    FILTER ( isBlank(?o) && isBlank(?o1) ) \n");
		builder.append("  } } \n");
		builder.append("}");
		return builder.toString();
	}
}
