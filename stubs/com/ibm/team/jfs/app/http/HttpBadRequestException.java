/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpBadRequestException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpBadRequestException(String message) {
        super(400, message, null);
    }

    public HttpBadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
