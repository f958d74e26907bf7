package com.ibm.team.jfs.rdf.api;

/**
 * The SPARQL query service over HTTP. The host serves it under its "query" path and hands each
 * request to the service's perform_GET, perform_HEAD or perform_POST.
 */
public interface ISparqlQueryService {
}
