/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpForbiddenException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpForbiddenException() {
        super(403, null, null);
    }

    public HttpForbiddenException(String message) {
        super(403, message, null);
    }
}
