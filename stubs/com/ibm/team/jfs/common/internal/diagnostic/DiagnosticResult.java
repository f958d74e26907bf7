/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.common.internal.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and warnings of a diagnosis, in order, each line prefixed with its kind.
 */
public class DiagnosticResult {

    private final List<String> lines = new ArrayList<String>();

    public void error(String message) {
        lines.add("ERROR " + message);
    }

    public void warn(String message) {
        lines.add("WARN " + message);
    }

    public List<String> getLines() {
        return lines;
    }
}
