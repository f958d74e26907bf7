/*
 * Describes a resource by finding the named graphs in which it is a subject and copying its
 * closure within each graph into the accumulator, checking abort between rows and between
 * subjects.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.util.Closure;

public class FullClosureStrategy extends AbstractDescribeStragey implements DescribeStrategy {

	
	@SuppressWarnings("deprecation")
	private Resource copy(Resource original, Model model) {
		if (original.isURIResource()) {
			return model.createResource(original.getURI());
		} else if (original.isAnon()) {
			return model.createResource(original.getId());
		} else {
			return original;
		}
	}

	@Override
	public void describe(Resource resource, ResultSet rs, Model accumulator, Dataset dataset) {
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			// The query selects only ?graph, so the single variable is the graph name.
			Node graphNode = binding.get(binding.vars().next());
			String graphID = graphNode.getURI();
			Model m = dataset.getNamedModel(graphID);
			if (m != null)
				process(accumulator, m, resource);

			if(abort) break;
		}
	}

	private void process(Model accumulator, Model m, Resource targetResource) {
		for (ResIterator rit = m.listSubjects(); rit.hasNext();) {
			Resource r = rit.next();
			if (r.isURIResource() && r.getURI().equals(targetResource.getURI())) {
				Resource copy  = copy(targetResource, m);
				Closure.closure(copy, false, accumulator);
			}
			if(abort) break;
		}
	}

	@Override
	public String sparqlQuery(Resource resource) {
		StringBuilder builder = new StringBuilder();
		// There is one row per matching triple, so a graph holding several triples of the resource
		// is returned once per triple.
		builder.append("SELECT ?graph WHERE { GRAPH ?graph { <")
				.append(resource.getURI()).append("> ?pred ?object } }");

		return builder.toString();
	}
}
