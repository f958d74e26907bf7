/*
 * Writes SPARQL SELECT results to one output stream as an Atom feed. The caller must order the
 * calls: renderHeader first, then paging links and page numbers plus one entry per row, and
 * renderFooter last. A row entry is either built from a Binding as a sparql-results result element
 * or copied unchanged from cached content. Apart from the stream, context root and self URL, the
 * writer keeps no state between calls.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

public class SelectResultFeedWriter {

	private OutputStream output;
	private String repositoryContextRoot;
	private String selfUrl;
	
	public SelectResultFeedWriter(OutputStream output, String repositoryContextRoot, String selfUrl){
		this.output = output;
		this.repositoryContextRoot = repositoryContextRoot;
		this.selfUrl = selfUrl;
	}
	
	public void render(Binding binding, int row, String bindingId) throws IOException {
		
		StringBuilder content = new StringBuilder(50);
		content.append("<result xmlns=\"http://www.w3.org/2005/sparql-results#\">\n");
		Iterator<Var> iter = binding.vars();
		while(iter.hasNext()) {
			Var var = iter.next();
			// Variables whose names begin with jfs_transform are left out of the rendered result.
			if (var.getName().startsWith("jfs_transform")) 
				continue;
			content.append("<binding name=\"").append(XmlUtil.xmlSafe(var.getName())).append("\">");
			Node value = binding.get(var);
			if (value.isLiteral()) {
				//Not trying to be fancy and pretty print the XML. Always emit the literal tag.
				content.append("<literal");
				String datatypeURI = value.getLiteralDatatypeURI();
				// An xsd:string datatype is dropped, so plain and xsd:string literals render the
				// same.
				if(datatypeURI != null && !datatypeURI.equals(XSD.xstring.getURI()))
					content.append(" datatype=\"").append(XmlUtil.xmlSafe(datatypeURI)).append('"');
				String language = value.getLiteralLanguage();
				if(language != null && language.length() > 0)
					content.append(" xml:lang=\"").append(language).append('"');
				content.append('>').append(XmlUtil.xmlSafe(value.getLiteralLexicalForm())).append("</literal>");
			} else if (value.isURI()) {
				content.append("<uri>").append(XmlUtil.xmlSafe(value.getURI())).append("</uri>");
			} else if (value.isBlank()) {
				// Blank nodes are written inside a uri element carrying their label string, not as
				// a separate bnode element.
				content.append("<uri>").append(XmlUtil.xmlSafe(value.getBlankNodeId().getLabelString())).append("</uri>");
			}
			content.append("</binding>");
		}
		
		content.append("</result>\n");
		// Each row becomes one Atom entry titled "Result <row>", with an id built from bindingId
		// and the current time as its timestamp.
		Atom.buildSimpleContentEntry(output, "Result " + row, Atom.getAtomIdIRI(bindingId), new Date(), 
				content.toString(), 
				"application/sparql-results+xml");
	}
	
	public void render(CachedContent cachedContent) throws IOException {
		// write the cached content unchanged
		InputStream inputStream = cachedContent.getInputStream();
		try {
			// The finally block closes the cached stream even when the copy throws, while the
			// output stream stays open for later entries.
			StreamUtil.copyAllBytes(inputStream, output);
		} finally {
			inputStream.close();
		}
	}
	
	public void renderFooter() throws IOException {
		Atom.buildFeedFooter(output);
	}

	public void renderHeader(String uuid) throws IOException {
		Atom.buildFeedHeader(output, "Query Results", uuid, 
			DateFormatterUtil.formatTimeXSD(new Date(System.currentTimeMillis())), XmlUtil.xmlSafe(selfUrl));
	}

	public void renderPageLink(String kind, String token, int page, int size) throws IOException {
		StringBuilder url = new StringBuilder();
		url.append(this.repositoryContextRoot);
		// "query" is appended directly to the context root, so the root must already end with a
		// slash.
		url.append("query");
	
		url.append('?');
		url.append("token");
		url.append('=');
		url.append(token);
	
		url.append('&');
		url.append("page");
		url.append('=');
		url.append(page);

		url.append('&');
		url.append("size");
		url.append('=');
		url.append(size);

		Atom.buildLink(output, kind, url.toString(), "application/atom+xml");
	}
	
	public void renderPageNumbers(int len, int page, int size) throws IOException {
		// The second argument is the index of the page's first item; page 2 with size 25 gives 50.
		Atom.buildPageNumbers(output, len, (page*size), size);
	}

	public void renderPageNumbers(JenaQueryResults queryResults, int page, int size) throws IOException {
		Atom.buildPageNumbers(output, queryResults.length(), (page*size), size);
	}

	public void renderPagingLinks(JenaQueryResults queryResults, String queryToken, int page, int size) throws IOException {
		// Integer division gives the zero-based last page: 101 results at size 25 give 100 / 25 =
		// 4, 0 results give 0, and a size of 0 throws ArithmeticException.
		int lastPage = (queryResults.length() - 1) / size;
		
		renderPageLink("first", queryToken, 0, size);
		
		// First and last links are always written. A single page, where page and lastPage are both
		// 0, gets neither previous nor next.
		if(page > 0) 
			renderPageLink("previous", queryToken, page-1, size);
		if(page < lastPage) 
			renderPageLink("next", queryToken, page+1, size);
		
		renderPageLink("last", queryToken, lastPage, size);
	}
}
