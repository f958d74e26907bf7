/*
 * Rebuilds a parsed SPARQL query pattern so that triple patterns match only together with the
 * context ID, consumer key and baseline settings of the query context. Visiting the top group
 * fills this.group. Each triple outside an explicit GRAPH becomes its own GRAPH block with a fresh
 * graph variable, extra patterns and a filter restricting the context ID to the allowed UUIDs and
 * the baseline to the allowed URLs. A setting that is null adds no constraint. Nested groups,
 * optional parts and union branches are each rebuilt by a new transformer sharing the same query
 * context and suffix generator, and the result is nested in place; assignments, datasets, fetches
 * and services are copied unchanged.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.E_Equals;
import com.hp.hpl.jena.sparql.expr.E_LogicalAnd;
import com.hp.hpl.jena.sparql.expr.E_LogicalOr;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.expr.nodevalue.NodeValueNode;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementFetch;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Iterator;

public class QueryTransformer extends ElementVisitorBase {
    /**
     * Output being built; a parent transformer reads it after a nested visit.
     */
    ElementGroup group;
    /**
     * The first group visited, which this transformer rebuilds as its own; any group met later is
     * nested.
     */
    ElementGroup visitedGroup;
    /**
     * Filters held back until the group's other elements have been rebuilt.
     */
    ArrayList<ElementFilter> filters = new ArrayList<ElementFilter>(1);

    QueryContext queryContext;
    
    /**
     * One major number per transformer from the generator, and a minor count from 0, giving
     * suffixes such as 3_0, 3_1.
     */
    int _suffixmajor, _suffixminor = 0;
    SimpleSuffixGenerator suffixGenerator;
    
    public static final String VAR_PREFIX = "jfs_transform";

    /**
     * The major suffix is taken once here, so each nested transformer asks the generator once.
     */
    public QueryTransformer(QueryContext queryContext,
            SimpleSuffixGenerator suffixGenerator) {
        this.group = new ElementGroup();
        this.queryContext = queryContext;
        this.suffixGenerator = suffixGenerator;
        _suffixmajor = this.suffixGenerator.getSuffix();
    }

    /**
     * ORs one equality test per URL, nested to the left. E.g. ["a","b","c"] gives ((?v = <a>) ||
     * (?v = <b>)) || (?v = <c>). An empty array allows no URL, so it gives false.
     */
    private Expr buildEqualAnyURIExpr(Node var, String[] vs) {
        Expr expr = null;

        ExprVar exprVar = new ExprVar(var);
        for(String s : vs){
            Expr currentE = new E_Equals(exprVar, new NodeValueNode(Node.createURI(s)));
            if(expr == null){
                expr = currentE;
            }else{
                expr = new E_LogicalOr(expr, currentE);
            }
        }
        return expr == null ? NodeValue.FALSE : expr;
    }

    /**
     * As for URLs, but each UUID is compared with a plain literal of its string value, not with a
     * URI. An empty array allows no context, so it gives false.
     */
    private Expr buildEqualAnyUUIDExpr(Node var, UUID[] uuids) {
        Expr expr = null;

        ExprVar exprVar = new ExprVar(var);
        for(UUID uuid : uuids){
            Expr currentE = new E_Equals(exprVar, new NodeValueNode(Node.createLiteral(uuid.getUuidValue())));
            if(expr == null){
                expr = currentE;
            }else{
                expr = new E_LogicalOr(expr, currentE);
            }
        }
        return expr == null ? NodeValue.FALSE : expr;
    }
    
    /**
     * Post-increments the minor count, so each call gives a new suffix within this transformer;
     * all variables added for one pattern share one suffix, which ties them together.
     */
    private String suffix() {
        return new StringBuilder(String.valueOf(_suffixmajor)).append("_").append(_suffixminor++).toString();
    }


    /**
     * Kept unchanged, as are datasets, fetches and services below.
     */
    @Override
    public void visit(ElementAssign el) {
        group.addElement(el);
    }

    @Override
    public void visit(ElementDataset el) {
        group.addElement(el);
    }

    @Override
    public void visit(ElementFetch el) {
        group.addElement(el);
    }

    @Override
    public void visit(ElementFilter el) {
        // Appended after the other elements when the group visit ends, so filters come last in the
        // rebuilt group.
        filters.add(el);
    }

    @Override
    public void visit(ElementGroup el) {
        // The first group reached is rebuilt into this.group: its children are visited, then the
        // collected filters are added.
        if (visitedGroup == null) {
            visitedGroup = el;
            for (Element e : el.getElements())
                e.visit(this);

            for (ElementFilter filter : filters)
                group.addElement(filter);
        } else {
            // A later group is a nested one: a fresh transformer rebuilds it as its own first
            // group, and the result becomes a subgroup here.
            QueryTransformer groupVisitor = new QueryTransformer(queryContext,
                    suffixGenerator);
            groupVisitor.visit(el);
            group.addElement(groupVisitor.group);
        }
    }

    @Override
    public void visit(ElementNamedGraph el) {

        // The graph is already named, so the body is copied unchanged and one block of constraints
        // on a fresh subject variable is added inside it, under the original graph name.
        Element element = el.getElement();

        if (element instanceof ElementGroup) {
            ElementGroup eg = new ElementGroup();
            for (Element e : ((ElementGroup) element).getElements()) {
                eg.addElement(e);
            }

            String suffix = suffix();
            Node subject = Var.alloc(VAR_PREFIX + "_subject" + suffix);

            ElementTriplesBlock builtTriples = new ElementTriplesBlock();

            Expr filterExpr = null;
            // A null list skips the check; an empty list still adds the pattern and a filter that
            // is false, so nothing matches.
            if (queryContext.getContextIDs() != null) {
                Node contextIDURI = Node
                        .createURI(JenaQueryService.PROP_RESOURCE_CONTEXT_ID);
                Node contextIDVar = Var.alloc(VAR_PREFIX + "_contextID"  + suffix);

                builtTriples.addTriple(new Triple(subject, contextIDURI,
                        contextIDVar));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyUUIDExpr(contextIDVar, queryContext.getContextIDs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            // The consumer key is the fixed literal object of the pattern, so it needs no filter.
            if (queryContext.getAppID() != null) {
                Node appIDURI = Node.createURI(JenaQueryService.PROP_APP_ID);
                Node appIDLit = Node
                        .createLiteral(queryContext.getAppID());

                builtTriples.addTriple(new Triple(subject, appIDURI, appIDLit));
            }

            if (queryContext.getBaselineURLs() != null) {
                Node inBaselineURI = Node
                        .createURI(JenaQueryService.PROP_IN_BASELINE);
                Node inBaselineVar = Var.alloc(VAR_PREFIX + "_inBaseline" + suffix);
                builtTriples
                        .addTriple(new Triple(subject, inBaselineURI, inBaselineVar));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyURIExpr(inBaselineVar, queryContext.getBaselineURLs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            // The block is added even when empty, i.e. when all three settings are null.
            eg.addElement(builtTriples);
            if (filterExpr != null)
                eg.addElement(new ElementFilter(filterExpr));

            ElementNamedGraph namedGraph = new ElementNamedGraph(
                    el.getGraphNameNode(), eg);
            group.addElement(namedGraph);
        }
    }

    @Override
    public void visit(ElementOptional el) {
        // The optional body is rebuilt by a fresh transformer (a group body becomes that
        // transformer's own group), and the rebuilt group is wrapped in a new OPTIONAL.
        QueryTransformer groupVisitor = new QueryTransformer(queryContext,
                suffixGenerator);
        el.getOptionalElement().visit(groupVisitor);
        ElementOptional newOpt = new ElementOptional(groupVisitor.group);
        group.addElement(newOpt);
    }

    @Override
    public void visit(ElementPathBlock el) {
        // The settings are checked and the predicate nodes built once per block, then reused for
        // every pattern.
        boolean shouldCheckContext = queryContext.getContextIDs() != null;
        boolean shouldCheckAppID = queryContext.getAppID() != null;
        boolean shouldCheckBaseline = queryContext.getBaselineURLs() != null;

        Node contextIDURI = Node
                .createURI(JenaQueryService.PROP_RESOURCE_CONTEXT_ID);
        Node appIDURI = Node.createURI(JenaQueryService.PROP_APP_ID);
        Node appIDLit = (shouldCheckAppID ? Node
                .createLiteral(queryContext
                        .getAppID()) : null);

        Node inBaselineURI = (shouldCheckBaseline ? Node
                .createURI(JenaQueryService.PROP_IN_BASELINE)
                : null);
        // Each pattern gets its own group: e.g. with suffix 3_0, ?s ?p ?o becomes GRAPH
        // ?jfs_transform_graph3_0 { ?s ?p ?o . ?jfs_transform_subject3_0
        // <PROP_RESOURCE_CONTEXT_ID> ?jfs_transform_contextID3_0 ... FILTER(...) }.
        Iterator<TriplePath> iter = el.patternElts();
        while (iter.hasNext()) {
            TriplePath triplePath = iter.next();
            ElementPathBlock builtTriples = new ElementPathBlock();
            builtTriples.addTriple(triplePath);

            Expr filterExpr = null;

            String suffix = suffix();
            // A fresh variable, not the pattern's subject, so the added patterns are tied to the
            // original one only through the shared graph variable.
            Node subject = Var.alloc(VAR_PREFIX + "_subject" + suffix);

            if (shouldCheckContext) {
                Node contextIDVar = Var.alloc(VAR_PREFIX + "_contextID" + suffix);

                builtTriples.addTriple(new TriplePath(new Triple(subject,
                        contextIDURI, contextIDVar)));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyUUIDExpr(contextIDVar, queryContext.getContextIDs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            if (shouldCheckAppID)
                builtTriples.addTriple(new TriplePath(new Triple(subject,
                        appIDURI, appIDLit)));

            // Context and baseline tests are joined by AND: e.g. IDs u1, u2 and one baseline b
            // give (?c = "u1" || ?c = "u2") && (?b = <b>).
            if (shouldCheckBaseline) {
                Node inBaselineVar = Var.alloc(VAR_PREFIX + "_inBaseline" + suffix);
                builtTriples.addTriple(new TriplePath(new Triple(subject,
                        inBaselineURI, inBaselineVar)));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyURIExpr(inBaselineVar, queryContext.getBaselineURLs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            ElementGroup eg = new ElementGroup();
            eg.addElement(builtTriples);
            if (filterExpr != null)
                eg.addElement(new ElementFilter(filterExpr));

            // A separate graph variable per pattern lets each pattern match in a different graph.
            Node graphVar = Var.alloc(VAR_PREFIX + "_graph" + suffix);

            ElementNamedGraph namedGraph = new ElementNamedGraph(graphVar, eg);
            group.addElement(namedGraph);
        }
    }

    @Override
    public void visit(ElementService el) {
        group.addElement(el);
    }

    @Override
    public void visit(ElementSubQuery el) {
    }

    /**
     * Same rewrite as for path blocks, built from plain triples.
     */
    @Override
    public void visit(ElementTriplesBlock el) {
        boolean shouldCheckContext = queryContext.getContextIDs() != null;
        boolean shouldCheckAppID = queryContext.getAppID() != null;
        boolean shouldCheckBaseline = queryContext.getBaselineURLs() != null;
        
        Node contextIDURI = Node
                .createURI(JenaQueryService.PROP_RESOURCE_CONTEXT_ID);
        Node appIDURI = Node.createURI(JenaQueryService.PROP_APP_ID);
        Node appIDLit = (shouldCheckAppID ? Node
                .createLiteral(queryContext
                        .getAppID()) : null);

        Node inBaselineURI = (shouldCheckBaseline ? Node
                .createURI(JenaQueryService.PROP_IN_BASELINE)
                : null);
        Iterator<Triple> iter = el.patternElts();
        while (iter.hasNext()) {
            Triple triple = iter.next();
            ElementTriplesBlock builtTriples = new ElementTriplesBlock();
            builtTriples.addTriple(triple);

            Expr filterExpr = null;

            String suffix = suffix();
            Node subject = Var.alloc(VAR_PREFIX + "_subject" + suffix);

            if (shouldCheckContext) {
                Node contextIDVar = Var.alloc(VAR_PREFIX + "_contextID" + suffix);

                builtTriples.addTriple(new Triple(subject, contextIDURI,
                        contextIDVar));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyUUIDExpr(contextIDVar, queryContext.getContextIDs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            if (shouldCheckAppID)
                builtTriples.addTriple(new Triple(subject, appIDURI, appIDLit));

            if (shouldCheckBaseline) {
                Node inBaselineVar = Var.alloc(VAR_PREFIX + "_inBaseline" + suffix);
                builtTriples
                        .addTriple(new Triple(subject, inBaselineURI, inBaselineVar));

                // filter resolved secure closure
                Expr currentE = buildEqualAnyURIExpr(inBaselineVar, queryContext.getBaselineURLs());
                if (filterExpr == null)
                    filterExpr = currentE;
                else
                    filterExpr = new E_LogicalAnd(filterExpr, currentE);
            }

            ElementGroup eg = new ElementGroup();
            eg.addElement(builtTriples);
            if (filterExpr != null)
                eg.addElement(new ElementFilter(filterExpr));

            Node graphVar = Var.alloc(VAR_PREFIX + "_graph"  + suffix);

            ElementNamedGraph namedGraph = new ElementNamedGraph(graphVar, eg);
            group.addElement(namedGraph);
        }

        super.visit(el);
    }

    @Override
    public void visit(ElementUnion el) {
        // Each branch gets its own transformer, so its filters and nested groups stay within that
        // branch; each branch's rebuilt group becomes one member of the new union.
        ElementUnion newU = new ElementUnion();
        for (Element e : el.getElements()) {
            QueryTransformer branchVisitor = new QueryTransformer(queryContext,
                    suffixGenerator);
            e.visit(branchVisitor);
            newU.addElement(branchVisitor.group);
        }
        group.addElement(newU);
    }
}
