/*
 * Filters TDB quad tuples by the graph they belong to, accepting a quad only when that graph's own
 * metadata in the dataset matches the query's context ids, application id and baseline URLs. The
 * constructor turns those query values into Jena nodes once. Then accept resolves the quad's graph
 * id, runs the three checks and caches the verdict per graph id. Each metadata lookup is a find on
 * the same node tuple table that reads the object of a quad inside the graph being checked.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.openjena.atlas.iterator.Filter;
import org.openjena.atlas.lib.Tuple;

public class SecuringFilter implements Filter<Tuple<NodeId>>
{
	
	private NodeTupleTable nodeTupleTable;
	private HashMap<NodeId,Boolean> knownGraphs = new HashMap<NodeId, Boolean>();
	private HashSet<Node> contexts;
	private Node appId;
	private Node[] baselineUrls;
	
	private static final Node CONTEXT_PREDICATE = Node.createURI("http://jazz.net/xmlns/foundation/1.0/resourceContextId"); 
	private static final Node APP_ID_PREDICATE = Node.createURI("http://jazz.net/xmlns/foundation/1.0/appId");
	private static final Node BASELINE_PREDICATE = Node.createURI("http://jazz.net/xmlns/foundation/1.0/inBaseline");
	/**
	 * A graph whose appId literal equals the public context's uuid passes the app id check
	 * whatever app id the query asks for.
	 */
	private static final Node PUBLIC_UUID = Node.createLiteral(IContext.PUBLIC.getUuidValue());

	public SecuringFilter(Dataset dataset, QueryContext queryContext) {
		
		DatasetGraphTDB datasetGraphTDB = (DatasetGraphTDB)dataset.asDatasetGraph();
		nodeTupleTable = datasetGraphTDB.getQuadTable().getNodeTupleTable();
		
		if(queryContext.getAppID() != null)
			appId = Node.createLiteral(queryContext.getAppID());
		else
			appId = null;
		
		// Null context ids leave the set null, which checkContextFor treats as no restriction. An
		// empty array, like an empty baseline array, rejects every graph.
		if(queryContext.getContextIDs() != null) {
			contexts = new HashSet<Node>();
			for(UUID context : queryContext.getContextIDs())
				contexts.add(Node.createLiteral(context.getUuidValue()));
		}
		
		if(queryContext.getBaselineURLs() != null){
			String[] bls = queryContext.getBaselineURLs();
			baselineUrls = new Node[bls.length];
			for(int i=0;i<bls.length;i++)
				baselineUrls[i] = Node.createURI(bls[i]);
		}

	}

	public boolean accept(Tuple<NodeId> t) {
		
		if(t.size() !=4){
			return true; // only quads carry a graph to check
		}
		
		// Position 0 of a quad is its graph, matching the find patterns below that put the graph
		// node first and read the object at position 3.
		NodeId graphNodeID = t.get(0);
		Boolean known = knownGraphs.get(graphNodeID);
		// Both accepted and rejected verdicts are cached, so each distinct graph is decoded and
		// checked at most once for the life of this filter.
		if(known != null)
			return known;
		
		Node graphNode = nodeTupleTable.getNodeTable().getNodeForNodeId(graphNodeID);
		
		// The && chain stops at the first failing check, so the later checks' lookups are skipped
		// for a rejected graph.
		boolean result = checkContextFor(graphNode) && checkAppIdFor(graphNode) && checkBaselineUrlFor(graphNode);
		knownGraphs.put(graphNodeID, result);
		
		return result;
	}

	private boolean checkAppIdFor(Node graphNode) {
		if(appId == null)
			return true;
		
		Node grAppId = getAppIdFor(graphNode);
		// When an app id is requested, a graph with no appId triple is rejected rather than
		// treated as public.
		if(grAppId == null){
			return false;
		}
		
		if(!appId.equals(grAppId) && !PUBLIC_UUID.equals(grAppId)){
			return false;
		}
		
		return true;
	}
	
	private boolean checkBaselineUrlFor(Node graphNode){
		if(baselineUrls == null)
			return true;
		
		List<Node> graphBaselineUrls = getBaselineUrlsFor(graphNode);
		
		// Any single overlap is enough. For example, requested {A, B} against graph baselines {C,
		// B} accepts, while a graph with no inBaseline triple is rejected.
		if(graphBaselineUrls == null || graphBaselineUrls.isEmpty()){
			return false;
		}
		
		for(Node validBaseline : baselineUrls){
			if(graphBaselineUrls.contains(validBaseline))
				return true;
		}
		
		return false;

	}
	
	private boolean checkContextFor(Node graphNode){
		if(contexts == null)
			return true;
		
		Node graphCtxNode = getContextFor(graphNode);
		if(graphCtxNode == null){
			return false;
		}
		
		// Node equality compares the literal's lexical form and datatype, so the graph's context
		// literal must match a requested uuid exactly.
		return contexts.contains(graphCtxNode);
	}

	private Node getAppIdFor(Node graphNode){
		return getPropertyFor(graphNode, APP_ID_PREDICATE);
	}
	
	private List<Node> getBaselineUrlsFor(Node graphNode){
		List<Node> ret = new ArrayList<Node>(3);
		
		Iterator<Tuple<Node>> results = nodeTupleTable.find(new Node[]{graphNode, Node.ANY, BASELINE_PREDICATE, Node.ANY});
		
		while(results.hasNext()){
			ret.add(results.next().get(3));
		}
		
		
		return ret;
	}
	
	private Node getContextFor(Node graphNode){
		return getPropertyFor(graphNode, CONTEXT_PREDICATE);
	}

	private Node getPropertyFor(Node graphNode, Node property) {
		// The pattern leaves the subject open, so any triple in the graph with this predicate
		// counts, and only the first one returned is used.
		Iterator<Tuple<Node>> results = nodeTupleTable.find(new Node[]{graphNode, Node.ANY, property, Node.ANY});
		if(results.hasNext()){
			return results.next().get(3);
		}
		return null;
	}

}
