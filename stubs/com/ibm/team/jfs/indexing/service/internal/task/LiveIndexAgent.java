/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.rdf.api.IRDFService;

/**
 * The agent of a live index; its history index has the next number.
 */
public class LiveIndexAgent extends AbstractIndexAgent {

    private final AbstractIndexAgent historyAgent;

    public LiveIndexAgent(IRDFService rdfService, int index) {
        super(rdfService, index);
        historyAgent = new AbstractIndexAgent(rdfService, index + 1) {
        };
    }

    public AbstractIndexAgent getHistoryAgent() {
        return historyAgent;
    }
}
