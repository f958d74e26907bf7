/*
 * Sends SPARQL SELECT over HTTP as alice, bob or admin to one server that TestHome starts for the
 * class on the sample HOME. A system property limits in-memory results to four, so bigger answers
 * spill into cached content. Answers are checked by status, content type and entry counts through
 * count, which the other test classes of the package import too. Paging follows the token in the
 * first page's links, and the cached-content files in the temporary directory show whether an
 * answer spilled.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;
import standin.TestHome.Answer;

/**
 * SPARQL SELECT over HTTP through standin.Server and the sample HOME.
 */
public class SelectQueryTest {

    private static final String TITLES = "query=" + TestHome.encode("SELECT ?s ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
    private static final String ALL = "query=" + TestHome.encode("SELECT ?s ?p ?o WHERE { ?s ?p ?o }");

    private static TestHome home;

    @BeforeClass
    public static void start() throws Exception {
        // more than 4 results are kept in cached content, fewer in memory
        System.setProperty("jena.tdb.in.memory.results", "4");
        home = new TestHome().start();
    }

    @AfterClass
    public static void stop() {
        home.stop();
        // Cleared so later test classes in the same JVM get the default limit.
        System.clearProperty("jena.tdb.in.memory.results");
    }

    @Test
    public void selectGivesAFeedOfTheUsersContextsAndAdminsSeeAll() throws Exception {
        int cachedContents = cachedContents();
        Answer alice = home.get("alice", "query?" + TITLES);
        assertEquals("an answer that fits the response buffer keeps no cached content", cachedContents, cachedContents());
        assertEquals(200, alice.status);
        assertTrue(alice.contentType.startsWith("application/atom+xml"));
        assertEquals(3, count(alice.body, "<entry>"));
        assertTrue(alice.body.contains("resources/req1") && alice.body.contains("resources/glossary"));
        assertFalse(alice.body.contains("resources/task1"));
        // Admin sees all 5 titles, while alice sees only the 3 in her contexts.
        assertEquals(5, count(home.get("admin", "query?" + TITLES).body, "<entry>"));
        // A # comment ending at the newline is part of the query text, and the answer does not
        // change.
        String commented = "SELECT ?s ?t # the titles\nWHERE { ?s <http://purl.org/dc/terms/title> ?t }";
        assertEquals(3, count(home.get("alice", "query?query=" + TestHome.encode(commented)).body, "<entry>"));
    }

    @Test
    public void acceptSparqlResultsGivesSparqlXml() throws Exception {
        // The Accept header switches the format to SPARQL results XML, whose rows are result
        // elements.
        Answer answer = home.get("bob", "query?" + TITLES, "Accept: application/sparql-results+xml");
        assertEquals(200, answer.status);
        assertTrue(answer.contentType.startsWith("application/sparql-results+xml"));
        assertTrue(answer.body.contains("<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"));
        assertEquals(3, count(answer.body, "<result>"));
        assertTrue(answer.body.contains("Write the release notes"));
    }

    @Test
    public void pagesKeptInMemoryAndInCachedContent() throws Exception {
        // alice's 3 titles stay in memory, her 11 triples go to cached content
        pages(TITLES, 2, 1);
        pages(ALL, 3, 3);
    }

    private void pages(String query, int size, int onSecondPage) throws Exception {
        Answer first = home.get("alice", "query?" + query + "&size=" + size);
        assertEquals(size, count(first.body, "<entry>"));
        assertTrue(first.body.contains("rel=\"next\"") && first.body.contains("rel=\"last\""));
        // Takes the token from the link to page 1, where & is written &amp; because the link sits
        // in XML.
        Matcher token = Pattern.compile("token=([^&]+)&amp;page=1").matcher(first.body);
        assertTrue(token.find());
        Answer second = home.get("alice", "query?token=" + token.group(1) + "&page=1&size=" + size);
        assertEquals(200, second.status);
        assertEquals(onSecondPage, count(second.body, "<entry>"));
        assertTrue(second.body.contains("rel=\"previous\""));
        // A token is bound to its page size and to its user: another size answers 400, another
        // user 403.
        assertEquals(400, home.get("alice", "query?token=" + token.group(1) + "&page=1&size=" + (size + 1)).status);
        assertEquals(403, home.get("bob", "query?token=" + token.group(1) + "&page=1&size=" + size).status);
    }

    @Test
    public void postHeadAndProvider() throws Exception {
        String query = "SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }";
        // The query goes as the POST body, which must have the type application/sparql-query;
        // text/plain answers 415.
        Answer post = home.http("POST", "alice", "query?query", query, "Content-Type: application/sparql-query");
        assertEquals(200, post.status);
        assertEquals(3, count(post.body, "<entry>"));
        assertEquals(415, home.http("POST", "alice", "query?query", query, "Content-Type: text/plain").status);
        assertEquals(200, home.http("HEAD", "alice", "query?query=" + TestHome.encode(query), null).status);
        // HEAD still parses the query, so a broken one answers 400.
        assertEquals(400, home.http("HEAD", "alice", "query?query=" + TestHome.encode("SELECT ?t WHERE {"), null).status);
        // The provider path answers with the query service's class name.
        assertEquals(JenaQueryService.class.getName(), home.get("alice", "query/provider").body);
    }

    @Test
    public void badRequests() throws Exception {
        // The query path with no parameters answers 405.
        assertEquals(405, home.get("alice", "query").status);
        assertEquals(400, home.get("alice", "query?query=").status);
        assertEquals(400, home.get("alice", "query?query=" + TestHome.encode("SELEC nothing")).status);
        // A live and a history query together answer 400, as do a size that is not a number and a
        // repeated size.
        assertEquals(400, home.get("alice", "query?" + TITLES + "&history." + TITLES).status);
        assertEquals(400, home.get("alice", "query?" + TITLES + "&size=x").status);
        assertEquals(400, home.get("alice", "query?" + TITLES + "&size=2&size=3").status);
    }

    /** The cached contents, which the stand-in keeps in temporary files. */
    private static int cachedContents() {
        // Counts the files in java.io.tmpdir whose names start with cached-content.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("cached-content")).length;
    }

    static int count(String text, String part) {
        // Splits with limit -1 so trailing empty pieces stay and a part at the very end still
        // counts, e.g. "a<entry>b<entry>" gives 3 pieces, so 2. Pattern.quote makes the part match
        // literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
