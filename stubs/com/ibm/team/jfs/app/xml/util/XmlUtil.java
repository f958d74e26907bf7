/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.xml.util;

public class XmlUtil {

    /** Escapes the five XML special characters. */
    public static String xmlSafe(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
