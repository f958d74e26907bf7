/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    public static void copyAllBytes(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
