/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.common.transport;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UriUtil {

    /** Percent-decoding in UTF-8; a '+' stays a '+'. */
    public static String decode(String uri) {
        return URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
