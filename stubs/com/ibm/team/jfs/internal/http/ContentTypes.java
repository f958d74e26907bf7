/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.internal.http;

public class ContentTypes {

    public static final String CT_APP_ATOM_FEED = "application/atom+xml";
    public static final String CT_APP_RDF_XML = "application/rdf+xml";
    public static final String CT_APP_SPARQL_RESULTS = "application/sparql-results+xml";
    public static final String CT_APP_SPARQL_QUERY = "application/sparql-query";
    public static final String CT_ANY_ANY = "*/*";

    /** True when actual is the expected type; parameters such as charset are ignored. */
    public static boolean isContentTypeMatch(String actual, String expected) {
        return actual != null && mediaType(actual).equalsIgnoreCase(expected);
    }

    /** True when type is one of the types that the Accept header lists. */
    public static boolean isStrictContentTypeMatch(String type, String acceptHeader) {
        for (String accepted : acceptHeader.split(",")) {
            if (mediaType(accepted).equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private static String mediaType(String contentType) {
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
    }
}
