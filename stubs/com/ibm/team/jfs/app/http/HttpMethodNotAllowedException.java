/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.app.http;

public class HttpMethodNotAllowedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpMethodNotAllowedException() {
        super(405, null, null);
    }
}
