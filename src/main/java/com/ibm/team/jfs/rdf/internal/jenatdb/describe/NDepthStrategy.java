/*
 * Generalises the fixed-depth strategies to any depth. sparqlQuery builds a UNION of depth+1
 * branches, where branch k follows k blank objects away from the resource. describe walks each
 * result row pair by pair, making each blank object the subject of the next pair. Statements at
 * levels below depth are deduplicated per level; the deepest level is added without a check.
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

public class NDepthStrategy extends AbstractDescribeStragey implements DescribeStrategy {

	private final int depth;
	
	public NDepthStrategy(int depth) {
		this.depth = depth;
	}
	
	@Override
	public void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset) {
		// One set per level 0..depth-1, created on first use; with depth 0 the array is empty and
		// nothing is deduplicated.
		@SuppressWarnings("unchecked")
		HashSet<String>[] knownStatements = new HashSet[depth];
		
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			int currentDepth = 0;
			
			Iterator<Var> vars = binding.vars();
			Node nextONode = null;
			Resource nextResource = resource;
			while(vars.hasNext()) {
				
				HashSet<String> known = null;
				if (currentDepth < depth) {
					known = knownStatements[currentDepth];
					if (known == null) {
						known = new HashSet<String>();
						knownStatements[currentDepth] = known;
					}
				}
				
				nextONode = describeN(known, vars, nextResource, binding, accumulator);
				
				// The query's FILTER keeps blank every object that has a further pair, so its
				// blank id names the next subject.
				if (vars.hasNext())
					nextResource = accumulator.createResource(nextONode.getBlankNodeId());
				
				currentDepth++;

				if (abort) return;
			}

			if (abort) return;
		}
	}

	/**
	 * Consumes the next two variables as predicate and object and adds parent-predicate-object
	 * unless its key is already in the level's set; a null set means always add.
	 */
	private Node describeN(HashSet<String> knownStatements, Iterator<Var> vars, Resource parent, Binding binding, Model accumulator) {
		Node pNode = binding.get(vars.next());
		Node oNode = binding.get(vars.next());
		Property p = accumulator.createProperty(pNode.getURI());
		RDFNode o = accumulator.asRDFNode(oNode);
		
		String stmtStr = parent.toString() + "  " + p.toString() + "  " + o.toString();
		if (knownStatements == null || !knownStatements.contains(stmtStr)) {
			accumulator.add(accumulator.createStatement(parent, p, o));
			if (knownStatements != null)
				knownStatements.add(stmtStr);
		}
		return oNode;
	}

	private void filterN(StringBuilder builder, int currentDepth) {
		builder.append("    FILTER (");
		for (int i = 0; i < currentDepth; i++) {
			if (i > 0) builder.append(" && ");
			builder.append("isBlank(");
			builder.append("?o");
			builder.append(i);
			builder.append(")");
		}
		builder.append(") \n");
	}

	private void selectClause(StringBuilder builder) {
		builder.append("SELECT");
		
		// Depth 1 gives SELECT ?p0 ?o0 ?p1 ?o1, one pair per level.
		for (int i = 0; i <= depth; i++) {
			builder.append(" ?p");
			builder.append(i);
			builder.append(" ?o");
			builder.append(i);
		}
		
		builder.append(" \n");
	}
	
	@Override
	public String sparqlQuery(Resource resource) {
		StringBuilder builder = new StringBuilder();
		
		selectClause(builder);

		builder.append("WHERE { \n");
		
		for (int i = 0; i <= depth; i++) {
			if (i > 0) builder.append(" UNION \n");
			sparqlQueryN(builder, i, resource);
		}
		builder.append("}");
		return builder.toString();
	}



	/**
	 * For depth 1, branch 1 is <r> ?p0 ?o0 . ?o0 ?p1 ?o1 . FILTER (isBlank(?o0)); branch 0 has
	 * only the first pattern and no filter.
	 */
	private void sparqlQueryN(StringBuilder builder, int currentDepth, Resource resource) {
		builder.append("  { GRAPH ?g { \n");
		builder.append("    <").append(resource.getURI()).append("> ?p0 ?o0 . \n");

		// The first step, binding ?o0, is unrolled above; the terms below chain from ?o0
		for (int i = 0; i < currentDepth; i++)
			termN(builder, i + 1);

		if (currentDepth > 0)
			filterN(builder, currentDepth);

		builder.append("  } }");
		// Only the last branch ends with a newline; the others are followed by the UNION
		// separator.
		if (currentDepth == depth)
			builder.append(" \n");
	}

	private void termN(StringBuilder builder, int currentDepth) {
		builder.append("    ?o");
		builder.append(currentDepth - 1);
		builder.append(" ?p");
		builder.append(currentDepth);
		builder.append(" ?o");
		builder.append(currentDepth);
		builder.append(" . \n");
	}
}
