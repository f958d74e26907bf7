/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.internal.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Http {

    public enum Method {
        GET, HEAD, POST, PUT, DELETE
    }

    /**
     * The decoded parameters of a query string; a name given several times has several values,
     * and a name without "=" has the value "".
     */
    public static HashMap<String, String[]> parseQueryString(String queryString, String encoding) throws UnsupportedEncodingException {
        String charset = encoding == null ? "UTF-8" : encoding;
        HashMap<String, String[]> params = new HashMap<String, String[]>();
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), charset);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), charset);
            String[] old = params.get(name);
            String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = value;
            params.put(name, values);
        }
        return params;
    }

    /** The non-empty items of a comma-separated list. */
    public static String[] parseArgumentList(String list) {
        List<String> items = new ArrayList<String>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items.toArray(new String[items.size()]);
    }

    /** The raw request path after the segment serviceName: "" for ".../query", "/x" for ".../query/x". */
    public static String getRawURI(HttpServletRequest request, String serviceName) {
        String path = request.getRequestURI();
        String segment = "/" + serviceName;
        int at = path.indexOf(segment + "/");
        if (at < 0 && path.endsWith(segment)) {
            at = path.length() - segment.length();
        }
        return at < 0 ? path : path.substring(at + segment.length());
    }

    public static String getBody(HttpServletRequest request) throws IOException {
        StringBuilder body = new StringBuilder();
        BufferedReader reader = request.getReader();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0;) {
            body.append(buffer, 0, n);
        }
        return body.toString();
    }

    /** True when url lies under base. */
    public static boolean isCompleteRepoURL(String base, String url) {
        return base != null && !base.isEmpty() && url.startsWith(base);
    }

    /** The path of url below base, starting with "/". */
    public static String getLocalURI(String base, String url) {
        String local = url.substring(base.length());
        return local.startsWith("/") ? local : "/" + local;
    }

    public static void setLastModified(HttpServletResponse response, Date date) {
        response.setDateHeader("Last-Modified", date.getTime());
    }

    public static void setContentTypeAndCharset(HttpServletResponse response, String contentType) {
        response.setContentType(contentType + ";charset=UTF-8");
    }
}
