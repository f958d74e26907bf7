/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes an Atom feed, piece by piece, in UTF-8. Paging numbers use the OpenSearch elements.
 */
public class Atom {

    public static void buildFeedHeader(OutputStream os, String title, String id, String updated, String selfUrl) throws IOException {
        write(os, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">\n"
                + "<title>" + XmlUtil.xmlSafe(title) + "</title>\n<id>" + XmlUtil.xmlSafe(id) + "</id>\n"
                + "<updated>" + updated + "</updated>\n");
        if (selfUrl != null) {
            // the callers pass the self URL already escaped
            write(os, "<link rel=\"self\" href=\"" + selfUrl + "\"/>\n");
        }
    }

    /** content is XML already and goes in as it is. */
    public static void buildSimpleContentEntry(OutputStream os, String title, String id, Date updated, String content, String contentType) throws IOException {
        write(os, "<entry>\n<title>" + XmlUtil.xmlSafe(title) + "</title>\n<id>" + XmlUtil.xmlSafe(id) + "</id>\n"
                + "<updated>" + DateFormatterUtil.formatTimeXSD(updated) + "</updated>\n"
                + "<content type=\"" + XmlUtil.xmlSafe(contentType) + "\">" + content + "</content>\n</entry>\n");
    }

    public static void buildLink(OutputStream os, String rel, String href, String type) throws IOException {
        write(os, "<link rel=\"" + XmlUtil.xmlSafe(rel) + "\" href=\"" + XmlUtil.xmlSafe(href) + "\" type=\""
                + XmlUtil.xmlSafe(type) + "\"/>\n");
    }

    public static void buildPageNumbers(OutputStream os, int total, int startIndex, int itemsPerPage) throws IOException {
        write(os, "<opensearch:totalResults>" + total + "</opensearch:totalResults>\n<opensearch:startIndex>" + startIndex
                + "</opensearch:startIndex>\n<opensearch:itemsPerPage>" + itemsPerPage + "</opensearch:itemsPerPage>\n");
    }

    public static void buildFeedFooter(OutputStream os) throws IOException {
        write(os, "</feed>\n");
    }

    public static String getAtomIdIRI(String id) {
        return "urn:jfs:" + id;
    }

    private static void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
