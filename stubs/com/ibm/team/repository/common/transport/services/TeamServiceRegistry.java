/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.common.transport.services;

public class TeamServiceRegistry {

    public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

    /** The stand-in has no remote services to start. */
    public void start(String[] args) {
    }
}
