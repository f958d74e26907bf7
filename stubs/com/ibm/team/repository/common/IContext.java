/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.common;

public interface IContext {

    /** The public context: resources in it are readable by every user. */
    UUID PUBLIC = UUID.valueOf("_PublicContext000000000");
}
