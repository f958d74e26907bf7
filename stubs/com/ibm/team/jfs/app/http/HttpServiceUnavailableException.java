/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpServiceUnavailableException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpServiceUnavailableException(String message) {
        super(503, message, null);
    }
}
