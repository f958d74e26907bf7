/*
 * Builds and logs a multi-line report of one SPARQL query run on the shared "sparqlLogger" log4j
 * logger. logStatement formats the report from the query text, its scope contexts, the Timer and
 * the QueryContext timings, and sends it as a warning when the run took longer than the threshold,
 * otherwise as debug. configureTimeThreadOnlyToConsole can switch the same logger to print time,
 * thread and message to the console at debug level.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JenaQueryLogger {

	private static final String TITLE1 = "A Sparql query took more than ";
	private static final String TITLE2 = " to execute";
	private static final String QUERY = "\n     query => ";
	private static final String EXECUTION_TIME = "\n     execution time => ";
	private static final String NUMBER_OF_RESULTS = "\n     number of results => ";

	public static Logger getLogger() {
		return Logger.getLogger("sparqlLogger");
	}

	
	public void logStatement(String query, Timer t, long threshold, int numResults, QueryContext queryContext, String[] scopedTo) {
		
		// A negative threshold never counts as exceeded; with threshold 500 and elapsed 800 the
		// report becomes a warning.
		boolean beyondThreshold = threshold >= 0 && threshold < t.getElapsedTime();
		// Skips building the report when it would be neither warned nor shown at debug level.
		if (!beyondThreshold && !getLogger().isDebugEnabled())
			return;
		
		StringBuilder b = new StringBuilder(TITLE1);
		b.append(Timer.toTimeString(threshold)).append(TITLE2);
		b.append(QUERY);
		normalizeOn(query,  b);
		
		if (scopedTo != null) {
			b.append("\n     scoped to => ").append(scopedTo.length).append(" context(s)");
			for (int i=0; i<scopedTo.length; i++)
				b.append("\n          ").append(scopedTo[i]);
		} else {
			// Null context IDs count as zero contexts.
			int userContexts =  queryContext.getContextIDs() == null ? 0 : queryContext.getContextIDs().length;
			b.append("\n     unscoped, user belongs to => ").append(userContexts).append(" context(s)");
		}
		
		b.append(EXECUTION_TIME).append(t.toTimeString())
		 .append(" (wait: ").append(Timer.toTimeString(queryContext.getWaitTime())).append(", sparql: ").
		 			append(Timer.toTimeString(queryContext.getExecTime())).append(")");
		b.append(NUMBER_OF_RESULTS).append(numResults);
		
		if (beyondThreshold)
			getLogger().warn(b.toString());
		else
			getLogger().debug(b.toString());			
	}
	
	// normalizes whitespaces, eat all whitespace except the first one that follows a non-whitespace character.
	private String normalizeOn(String q, StringBuilder b) {
	    // Starting as true drops leading whitespace; "  a \n b" becomes "a b", keeping only the
	    // first whitespace character of each run.
	    boolean previousSpace = true;
	    for (int i=0; i<q.length(); i++) {
	    	char c = q.charAt(i);
	        if (Character.isWhitespace(c)) {
                if (!previousSpace) {
                    b.append(c);
                    previousSpace = true;
                }
            } else {
	              previousSpace = false;
	              b.append(c);
	        }
	    }        
	    return b.toString();
	}
	
	private static final String TIME_THREAD_PATTERN = "%d{ABSOLUTE} [%-30t] %m%n";
	public static void configureTimeThreadOnlyToConsole() {
		// Without this, messages would also reach the parent loggers' appenders.
		getLogger().setAdditivity(false);
		PatternLayout layout = new PatternLayout(TIME_THREAD_PATTERN);
		ConsoleAppender appender = new ConsoleAppender(layout);
		getLogger().addAppender(appender);
		getLogger().setLevel(Level.DEBUG);
	}
		
}
