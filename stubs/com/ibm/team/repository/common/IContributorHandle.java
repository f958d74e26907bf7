/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.common;

public interface IContributorHandle {

    UUID getItemId();
}
