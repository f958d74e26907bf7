/*
 * Shared cancellation for describe strategies: abort sets a volatile flag the describe loops poll,
 * and aborts and closes the registered query execution, including one registered after abort.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.describe;

import com.hp.hpl.jena.query.QueryExecution;

public class AbstractDescribeStragey {

	protected volatile boolean abort = false;

	private QueryExecution qe = null;

	public synchronized void abort() {
		this.abort = true;
		
		if (qe != null) {
			try {
				qe.abort();
				qe.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
	public synchronized void setExecutionQuery(QueryExecution qe) {
		this.qe = qe;
		if (abort) {
			try {
				this.qe.abort();
				this.qe.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
