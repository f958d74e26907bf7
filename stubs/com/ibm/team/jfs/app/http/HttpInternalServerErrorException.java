/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpInternalServerErrorException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException(String message) {
        super(500, message, null);
    }

    public HttpInternalServerErrorException(String message, Throwable cause) {
        super(500, message, cause);
    }
}
