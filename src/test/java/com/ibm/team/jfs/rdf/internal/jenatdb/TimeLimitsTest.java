/*
 * Checks that query time limits cut off a slow self-join. start() sets a JVM-wide abort timeout of
 * 2000 ms, writes a 3000-triple graph into the HOME copy and then starts the server; stop()
 * reverses this. The first test sends a per-request X-Jazz-Query-Timeout header. With it, SELECT
 * must give 206 with at least one row, DESCRIBE must give 503, and a non-numeric value must give
 * 400. The second test sends no header and expects 503 within 10 seconds.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import static com.ibm.team.jfs.rdf.internal.jenatdb.SelectQueryTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;

/**
 * Time limits through JenaQueryMonitor and JenaIndexQueryMonitor, on a public graph of 3000
 * generated triples whose self-join takes far longer than the limits.
 */
public class TimeLimitsTest {

    /**
     * The two patterns share no variable, so the join may try 3000 × 3000 = 9,000,000 pairs. The
     * filter then keeps 2999 of them (b from 0 to 2998).
     */
    static final String SLOW_PATTERN = "{ ?a <http://example.org/p> ?b . ?c <http://example.org/p> ?d . FILTER(?b + 1 = ?d) }";

    /**
     * Shared by both tests, so their requests go to one running server.
     */
    private static TestHome home;

    @BeforeClass
    public static void start() throws Exception {
        // Set ahead of start() and cleared in stop(), since a system property would otherwise stay
        // in the JVM for later test classes.
        System.setProperty("jena.tdb.query.abort.timeout", "2000");
        home = new TestHome();
        // Written before home.start(), so the file is in place when the server starts.
        generate(new File(home.dir, "data/live/public/generated.nt"), 3000);
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.stop();
        System.clearProperty("jena.tdb.query.abort.timeout");
    }

    /** A public graph of count triples: resource i has the integer i. */
    static void generate(File file, int count) throws Exception {
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("<http://example.org/g> <http://jazz.net/xmlns/foundation/1.0/resourceContextId> \"_PublicContext000000000\" .");
            for (int i = 0; i < count; i++) {
                out.println("<http://example.org/r" + i + "> <http://example.org/p> \"" + i + "\"^^<http://www.w3.org/2001/XMLSchema#integer> .");
            }
        }
    }

    @Test
    public void requestTimeoutGivesPartialSelectResultsAndFailsADescribe() throws Exception {
        // One second is far below what the 9,000,000-pair join needs.
        TestHome.Answer select = home.get("alice", "query?query=" + TestHome.encode("SELECT ?a ?c WHERE " + SLOW_PATTERN), "X-Jazz-Query-Timeout: 1000");
        assertEquals(206, select.status);
        assertTrue(count(select.body, "<entry>") > 0);
        // as SPARQL XML too: the abort races with the read, so several short limits
        for (int timeout = 300; timeout < 1500; timeout += 150) {
            TestHome.Answer xml = home.get("alice", "query?query=" + TestHome.encode("SELECT ?a ?c WHERE " + SLOW_PATTERN),
                    "X-Jazz-Query-Timeout: " + timeout, "Accept: application/sparql-results+xml");
            assertEquals(timeout + " ms", 206, xml.status);
            // The body must be a whole document with a closing </sparql> and at least one result,
            // not output cut off in mid-write.
            assertTrue(xml.body, xml.body.trim().endsWith("</sparql>") && xml.body.contains("<result>"));
        }
        String describe = "query=" + TestHome.encode("DESCRIBE ?a WHERE " + SLOW_PATTERN);
        assertEquals(503, home.get("alice", "query?" + describe, "X-Jazz-Query-Timeout: 1000").status);
        // A header value that is not a number is rejected with 400 before any query runs.
        assertEquals(400, home.get("alice", "query?" + describe, "X-Jazz-Query-Timeout: soon").status);
    }

    @Test
    public void abortTimeoutAbortsASlowQuery() throws Exception {
        long start = System.currentTimeMillis();
        // With no header, only the 2000 ms abort timeout set in start() applies.
        assertEquals(503, home.get("alice", "query?query=" + TestHome.encode("SELECT ?a ?c WHERE " + SLOW_PATTERN)).status);
        // The 10-second bound leaves room above the 2000 ms abort for setup and the reply.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
