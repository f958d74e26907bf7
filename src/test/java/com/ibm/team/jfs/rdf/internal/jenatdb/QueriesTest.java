/*
 * Sends DESCRIBE, CONSTRUCT and SELECT queries over HTTP as alice, bob or admin to one server that
 * TestHome starts for the whole class on the sample HOME. Each test checks status codes, content
 * types and counts of entries or elements in the body. The cases cover the history index and
 * baselines, scoping by a context parameter or header, and conditional headers compared against
 * the index's last processed time.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import static com.ibm.team.jfs.rdf.internal.jenatdb.SelectQueryTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;
import standin.TestHome.Answer;

/**
 * DESCRIBE, CONSTRUCT, history queries, contexts and conditional requests over HTTP through
 * standin.Server and the sample HOME.
 */
public class QueriesTest {

    private static final String TITLES = "query=" + TestHome.encode("SELECT ?s ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
    /**
     * Prefixing the parameter with history. sends the same query to the history index.
     */
    private static final String HISTORY_TITLES = "history." + TITLES;
    private static final String DESCRIBE = "query=" + TestHome.encode("DESCRIBE <http://127.0.0.1:9080/jfs/resources/req1>");
    /**
     * A baseline parameter; it is accepted only together with a history query.
     */
    private static final String RELEASE1 = "baseline=" + TestHome.encode("http://127.0.0.1:9080/jfs/baselines/release1");

    private static TestHome home;

    @BeforeClass
    public static void start() throws Exception {
        home = new TestHome().start();
    }

    @AfterClass
    public static void stop() {
        home.stop();
    }

    @Test
    public void describeFollowsBlankNodesAsDeepAsTheStrategyGoes() throws Exception {
        // the default strategy, 2, reaches the account of req1's blank-node creator
        Answer answer = home.get("alice", "query?" + DESCRIBE);
        assertEquals(200, answer.status);
        assertTrue(answer.contentType.startsWith("application/rdf+xml"));
        assertTrue(answer.body.contains("Login page") && answer.body.contains(">alice<"));
        // With depth 1 the answer stops at the creator node, which has the name Alice but not the
        // account alice.
        String depthOne = home.get("alice", "query?" + DESCRIBE + "&describeStrategy=1").body;
        assertTrue(depthOne.contains(">Alice<"));
        assertFalse(depthOne.contains(">alice<"));
        // A strategy that is not a number answers 400.
        assertEquals(400, home.get("alice", "query?" + DESCRIBE + "&describeStrategy=x").status);
        // A value of -1 also reaches the account; it is cleared in finally so the later requests
        // use the default again.
        System.setProperty("jena.tdb.query.describe.strategy", "-1");
        try {
            assertTrue(home.get("alice", "query?" + DESCRIBE).body.contains(">alice<"));
        } finally {
            System.clearProperty("jena.tdb.query.describe.strategy");
        }
        // bob's answer leaves out req1's title.
        assertFalse(home.get("bob", "query?" + DESCRIBE).body.contains("Login page"));
    }

    @Test
    public void constructGivesRdfXml() throws Exception {
        String construct = "CONSTRUCT { ?s <urn:named> ?t } WHERE { ?s <http://purl.org/dc/terms/title> ?t }";
        Answer answer = home.get("bob", "query?query=" + TestHome.encode(construct));
        assertTrue(answer.contentType.startsWith("application/rdf+xml"));
        // j.0 is the prefix Jena's RDF/XML writer makes up for urn:named; bob sees 3 titles, so 3
        // elements.
        assertEquals(3, count(answer.body, "<j.0:named>"));
    }

    @Test
    public void historyQueriesAndBaselines() throws Exception {
        // Admin sees 3 titles in history, and only 2 of them with the release1 baseline.
        assertEquals(3, count(home.get("admin", "query?" + HISTORY_TITLES).body, "<entry>"));
        String release1 = home.get("admin", "query?" + HISTORY_TITLES + "&" + RELEASE1).body;
        assertEquals(2, count(release1, "<entry>"));
        assertTrue(release1.contains("Log-in page") && release1.contains("Build release"));
        // Two baselines, or a baseline on a live query, answer 400.
        assertEquals(400, home.get("admin", "query?" + HISTORY_TITLES + "&" + RELEASE1 + "&" + RELEASE1).status);
        assertEquals(400, home.get("admin", "query?" + TITLES + "&" + RELEASE1).status);
    }

    @Test
    public void contextsScopeTheQuery() throws Exception {
        // A comma-separated list may mix a context path and a full URL; together alpha and beta
        // hold 4 titles.
        String both = home.get("admin", "query?" + TITLES + "&context=" + TestHome.encode("/projects/alpha,http://127.0.0.1:9080/jfs/projects/beta")).body;
        assertEquals(4, count(both, "<entry>"));
        // The header scopes the query like the parameter, here to beta's 2 titles.
        String header = home.get("admin", "query?" + TITLES, "X-Jazz-Owning-Context: /projects/beta").body;
        assertEquals(2, count(header, "<entry>"));
        assertTrue(header.contains("Build the release"));
        // An unknown context answers 400, a context alice may not enter 403.
        assertEquals(400, home.get("alice", "query?" + TITLES + "&context=/projects/none").status);
        assertEquals(403, home.get("alice", "query?" + TITLES + "&context=/projects/beta").status);
        // a list of no contexts allows none
        assertEquals(0, count(home.get("alice", "query?" + TITLES + "&context=,").body, "<entry>"));
        assertEquals(0, count(home.get("alice", "query?" + TITLES, "X-Jazz-Owning-Context: ,").body, "<entry>"));
        String notes = "query=" + TestHome.encode("SELECT ?d WHERE { ?s <http://purl.org/dc/terms/description> ?d }") + "&context=/users/alice";
        // alice's own user context holds her notes, and bob is refused there.
        assertTrue(home.get("alice", "query?" + notes).body.contains("Notes of Alice"));
        assertEquals(403, home.get("bob", "query?" + notes).status);
    }

    @Test
    public void conditionalHeadersAgainstTheLastProcessedTime() throws Exception {
        // A date after the last processed time answers 412, and Last-Modified is still sent.
        Answer later = home.get("alice", "query?" + TITLES, "If-Modified-Since: Thu, 01 Jan 2099 00:00:00 GMT");
        assertEquals(412, later.status);
        assertNotNull(later.lastModified);
        assertEquals(412, home.get("alice", "query?" + TITLES, "X-If-Modified-Since-XSD: 2099-01-01T00:00:00Z").status);
        Answer earlier = home.get("alice", "query?" + TITLES, "If-Modified-Since: Mon, 01 Jan 2001 00:00:00 GMT");
        assertEquals(200, earlier.status);
        assertNotNull(earlier.lastModified);
        // The XSD form accepts a time zone offset.
        assertEquals(200, home.get("alice", "query?" + TITLES, "X-If-Modified-Since-XSD: 2001-01-01T00:00:00+02:00").status);
        // Dates that do not parse answer 400, in either header.
        assertEquals(400, home.get("alice", "query?" + TITLES, "If-Modified-Since: yesterday").status);
        assertEquals(400, home.get("alice", "query?" + TITLES, "X-If-Modified-Since-XSD: 2001-13-45").status);
    }
}
