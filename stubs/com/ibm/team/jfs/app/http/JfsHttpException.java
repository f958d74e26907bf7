/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

/**
 * An error that the service answers with an HTTP status code: 500 unless a subclass says
 * otherwise.
 */
public class JfsHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public JfsHttpException(String message) {
        this(500, message, null);
    }

    public JfsHttpException(String message, Throwable cause) {
        this(500, message, cause);
    }

    protected JfsHttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
