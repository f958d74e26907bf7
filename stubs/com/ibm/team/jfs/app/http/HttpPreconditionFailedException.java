/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpPreconditionFailedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpPreconditionFailedException(String message) {
        super(412, message, null);
    }
}
