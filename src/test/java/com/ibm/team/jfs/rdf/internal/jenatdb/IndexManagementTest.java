/*
 * Tests JenaRdfService through its IRDFService calls, each test on a server that TestHome starts
 * before it and stops after it. Writes go in as Turtle parsed into models from createFreshModel.
 * Their effect is checked by the triple count and by SPARQL queries sent as admin over HTTP, whose
 * Atom answers are measured by counting entries. Later tests restart the server with a changed
 * property, stop it to check thread and file cleanup, or run main in a second JVM that halts
 * before persisting, to check recovery at the next start.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import static com.ibm.team.jfs.rdf.internal.jenatdb.SelectQueryTest.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;
import standin.TestHome;

/**
 * JenaRdfService as the indexing service calls it, wired by standin.Server on a copy of the
 * sample HOME.
 */
public class IndexManagementTest {

    private static final String JFS = "http://jazz.net/xmlns/foundation/1.0/";
    private static final String EX = "http://example.org/";
    /**
     * Selects every triple, URL-encoded as a query parameter; counting its entries compares whole
     * index contents before and after a change.
     */
    private static final String ALL = "query=" + TestHome.encode("SELECT ?s ?p ?o WHERE { ?s ?p ?o }");

    private TestHome home;
    private JenaRdfService rdf;

    @Before
    public void start() throws Exception {
        // A new TestHome is built for each test, and rdf is read from its server after start.
        home = new TestHome().start();
        rdf = home.server.getRdfService();
    }

    @After
    public void stop() {
        home.stop();
    }

    /**
     * Prepends the jfs: and ex: prefixes so test graphs fit in short Turtle, and parses into a
     * model from the service itself.
     */
    private Model turtle(String text) {
        Model model = rdf.createFreshModel();
        model.read(new StringReader("@prefix jfs: <" + JFS + "> .\n@prefix ex: <http://example.org/> .\n" + text), null, "TURTLE");
        return model;
    }

    private String adminQuery(String sparql) throws Exception {
        // Sent as admin, whose answers are not narrowed to one user's contexts, and with ex:
        // declared so the queries stay short.
        return home.get("admin", "query?query=" + TestHome.encode("PREFIX ex: <" + EX + "> " + sparql)).body;
    }

    @Test
    public void registerIndexGivesEachConsumerAPairWithItsOwnDirectories() {
        // The first two new consumers get live numbers 2 and 4, so each pair takes two numbers and
        // 0 and 1 are already held at start.
        assertEquals(2, rdf.registerIndex("consumerA", "consumerA"));
        assertEquals(4, rdf.registerIndex("consumerB", "consumerB"));
        // Number 3 is consumerA's history index; nothing was persisted there, and the shared
        // EMPTY_DISK_INDEX instance itself comes back.
        assertSame(IndexStoreInfo.EMPTY_DISK_INDEX, rdf.findLastProcessedTimestamp(3));
        // Registering the name the server already holds returns its existing number 0 rather than
        // a new pair.
        assertEquals(0, rdf.registerIndex("internal", "internal"));
        // The locator names a directory under indices, with jfs-rdfhistory for the history index
        // and jfs-rdfindex for the live one.
        assertTrue(new File(home.dir, "indices/consumerA/jfs-rdfhistory").isDirectory());
        assertTrue(new File(home.dir, "indices/internal/jfs-rdfindex").isDirectory());
    }

    @Test
    public void insertReplaceAndDeleteAGraph() throws Exception {
        // The index already holds the sample data, so sizes are checked relative to this starting
        // value.
        long size = rdf.getTripleIndexSize(0);
        // Two objects on one subject make two triples in graph urn:g:1, so the size grows by 2.
        rdf.insert("urn:g:1", turtle("ex:x ex:p \"one\", \"two\" ."), 0, 0L);
        assertEquals(size + 2, rdf.getTripleIndexSize(0));
        assertTrue(adminQuery("SELECT ?o WHERE { ex:x ex:p ?o }").contains("two"));
        // Replace drops the graph's old triples before adding the new one: the size goes from size
        // + 2 to size + 1, not to size + 3.
        rdf.replace("urn:g:1", turtle("ex:x ex:p \"three\" ."), 0, 0L);
        assertEquals(size + 1, rdf.getTripleIndexSize(0));
        String replaced = adminQuery("SELECT ?o WHERE { ex:x ex:p ?o }");
        assertTrue(replaced.contains("three") && !replaced.contains("two"));
        // The graph now holds one triple, and delete returns 1.
        assertEquals(1, rdf.delete("urn:g:1", 0));
        assertEquals(size, rdf.getTripleIndexSize(0));
        assertEquals(0, count(adminQuery("SELECT ?o WHERE { ex:x ex:p ?o }"), "<entry>"));
    }

    @Test
    public void deleteAllPrefixedByAndReset() throws Exception {
        // Three names are d/a or lie below it after a slash; d/ab only shares its first
        // characters.
        for (String graph : new String[] { EX + "d/a", EX + "d/a/x", EX + "d/a/y/z", EX + "d/ab" }) {
            rdf.insert(graph, turtle("<" + graph + "> jfs:resourceLocation <" + graph + "> ."), 0, 0L);
        }
        rdf.deleteAllPrefixedBy(EX + "d/a", 0);
        String left = adminQuery("SELECT ?g WHERE { GRAPH ?g { ?s <" + JFS + "resourceLocation> ?o } }");
        // Only d/ab survives, so a prefix here means the name itself or a path below it, not a
        // plain string prefix.
        assertEquals(1, count(left, "<entry>"));
        assertTrue(left.contains(EX + "d/ab"));

        // Reset empties the whole index, the sample data included, by both the size and the
        // all-triples query.
        rdf.reset(0);
        assertEquals(0, rdf.getTripleIndexSize(0));
        assertEquals(0, count(home.get("admin", "query?" + ALL).body, "<entry>"));
        // The index still takes writes after a reset.
        rdf.insert("urn:g:after", turtle("ex:y ex:p \"after\" ."), 0, 0L);
        assertTrue(adminQuery("SELECT ?o WHERE { ?s ?p ?o }").contains("after"));
    }

    @Test
    public void tagAndUntag() throws Exception {
        // t1 carries ex:tag ex:v1 from its own insert, while t2 starts untagged.
        rdf.insert("urn:t:1", turtle("ex:t1 ex:p \"x\" ; ex:tag ex:v1 ."), 0, 0L);
        rdf.insert("urn:t:2", turtle("ex:t2 ex:p \"y\" ."), 0, 0L);
        Model model = rdf.createFreshModel();
        Resource t2 = model.createResource(EX + "t2");
        // Tag adds v1 and then v2 to graph urn:t:2, and tagging a graph that does not exist
        // returns false.
        assertTrue(rdf.tag("urn:t:2", model.createStatement(t2, model.createProperty(EX + "tag"), model.createResource(EX + "v1")), 0));
        assertTrue(rdf.tag("urn:t:2", model.createStatement(t2, model.createProperty(EX + "tag"), model.createResource(EX + "v2")), 0));
        assertFalse(rdf.tag("urn:t:none", model.createStatement(t2, model.createProperty(EX + "tag"), model.createResource(EX + "v1")), 0));
        // Both t1 and t2 now hold the v1 tag, one graph each.
        assertEquals(2, count(adminQuery("SELECT ?g WHERE { GRAPH ?g { ?s ex:tag ex:v1 } }"), "<entry>"));

        // t1 has no tag value left and is cleared; t2 keeps v2 and its other statements
        rdf.untagAllIncluding(EX + "tag", EX + "v1", 0, true);
        assertEquals(0, count(adminQuery("SELECT ?o WHERE { ex:t1 ?p ?o }"), "<entry>"));
        String t2Left = adminQuery("SELECT ?o WHERE { ex:t2 ?p ?o }");
        // t2 keeps ex:p "y" and ex:tag ex:v2, hence two entries.
        assertEquals(2, count(t2Left, "<entry>"));
        assertTrue(t2Left.contains(EX + "v2"));
    }

    @Test
    public void persistThenFindLastProcessedTimestamp() {
        long time = System.currentTimeMillis() + 1000;
        // Records the time together with the URIs processed at it; both come back unchanged, in
        // order, from findLastProcessedTimestamp.
        rdf.persist(time, Arrays.asList("urn:u1", "urn:u2"), 0);
        IndexStoreInfo info = rdf.findLastProcessedTimestamp(0);
        assertEquals(time, info.getLastProcessedTimestamp());
        assertEquals(Arrays.asList("urn:u1", "urn:u2"), info.getLastProcessedTimestampURIs());
    }

    @Test
    public void indexSpecificationsStoredAsGraphs() throws Exception {
        // Only ex:title has a namespace and an indexer, so one rule results; ex:front has just an
        // appId.
        rdf.insert("urn:spec:rules", turtle("ex:title jfs:namespace \"urn:ns\" ; jfs:indexer \"text\" .\n"
                + "ex:front jfs:appId \"app\" ."), 0, 0L);
        rdf.insert("urn:spec:xml", turtle("ex:spec1 a jfs:IndexSpecification ; jfs:namespace \"urn:ns\" ; jfs:appId \"app\" ;\n"
                + " jfs:resourceLocation ex:loc1 ; jfs:index [ jfs:anchor \"/a\" ; jfs:predicate \"urn:p1\" ] ,\n"
                + " [ jfs:anchor \"/b\" ; jfs:object \"o\" ; jfs:objectType \"string\" ] .\n"
                + "ex:spec2 a jfs:IndexSpecification ; jfs:namespace \"urn:ns\" ; jfs:appId \"app\" ;\n"
                + " jfs:resourceLocation ex:loc2 ; jfs:onlyForType \"Task\" ; jfs:index [ jfs:anchor \"/c\" ] ."), 0, 0L);
        // The rule's predicate is the subject of the statements, ex:title.
        RdfRuleProperty[] rules = rdf.getRdfRulePropertieByNS("urn:ns", "app", 0);
        assertEquals(1, rules.length);
        assertEquals(EX + "title", rules[0].getPredicate());
        assertEquals("text", rules[0].getIndexer());

        // EX, passed as the last argument, is cut off the resource location, so ex:loc1 gives the
        // storage URI loc1.
        XmlIndexDescription[] descriptions = rdf.getXmlIndexDescriptions("urn:ns", "app", 0, EX);
        // Each IndexSpecification subject gives one description and each of its jfs:index nodes
        // one property, so spec1 has two and no onlyForType.
        assertEquals(2, descriptions.length);
        assertEquals("loc1", descriptions[0].getStorageURI());
        assertNull(descriptions[0].getOnlyForType());
        assertEquals(2, descriptions[0].getProperties().length);
        // The order of properties is not relied on: each one is checked by its anchor.
        for (XmlRuleProperty property : descriptions[0].getProperties()) {
            assertTrue(property.getAnchor().equals("/a") ? "urn:p1".equals(property.getPredicate())
                    : "string".equals(property.getObjectType()));
        }
        assertEquals("Task", descriptions[1].getOnlyForType());
        assertEquals("/c", descriptions[1].getProperties()[0].getAnchor());
    }

    @Test
    public void anIndexOpenedUnderAnotherPublicUriRootCannotConnectUntilReindexed() throws Exception {
        home.stop();
        // Appending a different publicUriRoot makes the persisted index belong to another root
        // than the one the server now runs under.
        try (FileWriter writer = new FileWriter(new File(home.dir, "server.properties"), true)) {
            writer.write("publicUriRoot=http://moved.example/jfs\n");
        }
        home.start();
        rdf = home.server.getRdfService();
        // The index reports it cannot connect, and queries over HTTP answer 503 Service
        // Unavailable.
        assertTrue(rdf.cannotConnect(0));
        assertEquals(503, home.get("admin", "query?" + ALL).status);
        // the provider, which the service hands the query, knows the index was persisted before
        IIndexingService indexing = rdf.getService(IIndexingService.class);
        Query query = QueryFactory.create("SELECT ?s WHERE { ?s ?p ?o }");
        try {
            ((JenaTdbProvider) rdf.getProvider(0)).query(query, query.toString(), null, new String[0], indexing,
                    (AbstractIndexAgent) indexing.getLiveIndexAgent(2, null), null);
            fail();
        } catch (HttpServiceUnavailableException e) {
            // a connection error, not the empty result of a never persisted index
        }
        DiagnosticResult diagnosis = new DiagnosticResult();
        rdf.diagnose(0, diagnosis);
        // The first diagnostic line names the new root, and the whole list is printed if it does
        // not.
        assertTrue(diagnosis.getLines().toString(), diagnosis.getLines().get(0).contains("http://moved.example/jfs"));
        // prepareReindex followed by connect brings the index back, and queries answer 200 again.
        rdf.prepareReindex(0);
        rdf.connect(0);
        assertFalse(rdf.cannotConnect(0));
        assertEquals(200, home.get("admin", "query?" + ALL).status);
    }

    @Test
    public void disconnectConnectAndDeactivate() throws Exception {
        int triples = count(home.get("admin", "query?" + ALL).body, "<entry>");
        // Disconnecting and reconnecting keeps the data on disk: the same number of triples
        // answers.
        rdf.disconnect(0);
        rdf.connect(0);
        assertEquals(triples, count(home.get("admin", "query?" + ALL).body, "<entry>"));

        home.stop();
        // A stop must end the thread named jena.query.monitor within two seconds of the join.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("jena.query.monitor")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
        for (String index : new String[] { "jfs-rdfindex", "jfs-rdfhistory" }) {
            // A clean stop leaves no INDEX_DIRTY_FILE in either the live or the history directory
            // of the internal index.
            assertFalse(new File(home.dir, "indices/internal/" + index + "/" + JenaTdbProvider.INDEX_DIRTY_FILE).exists());
        }
        home.start();
        // The restarted server answers with the same triples.
        assertEquals(triples, count(home.get("admin", "query?" + ALL).body, "<entry>"));
    }

    /** Started in a second JVM: writes to the index after start and dies before persisting. */
    public static void main(String[] args) throws Exception {
        try {
            Server server = new Server(new File(args[0]));
            server.start();
            Model model = server.getRdfService().createFreshModel();
            model.add(model.createResource(EX + "z"), model.createProperty(EX + "p"), "z");
            // The graph is written to index 0 but never persisted.
            server.getRdfService().insert("urn:g:lost", model, 0, 0L);
        } finally {
            // halt in finally ends the JVM with status 9 without running shutdown hooks, even when
            // start or insert throws; the test waits for that status.
            Runtime.getRuntime().halt(9);
        }
    }

    @Test
    public void anIndexWrittenButNotPersistedBeforeItsProcessDiedIsCorruptedAndResetAtStart() throws Exception {
        // Stopped first, so only the child JVM works on the HOME while it writes.
        home.stop();
        // Runs this class's main with the same java and class path, passing the HOME directory as
        // its only argument.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), getClass().getName(), home.dir.getPath()).inheritIO().start();
        assertEquals(9, process.waitFor());
        // Built directly rather than by home.start, so the appender can be attached before the
        // server starts.
        home.server = new Server(home.dir);
        rdf = home.server.getRdfService();
        List<String> said = new ArrayList<String>();
        Logger log = Logger.getLogger(Server.class);
        // Collects the rendered messages the Server logger writes while the server starts.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                said.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        log.addAppender(appender);
        // INFO lets the index state messages through; setting the level to null afterwards makes
        // the logger inherit its level again.
        log.setLevel(Level.INFO);
        try {
            home.server.start();
        } finally {
            log.removeAppender(appender);
            log.setLevel(null);
        }
        // The write the child never persisted shows up as CORRUPTED_DISK_INDEX for index 0.
        assertTrue(said.toString(), said.contains("Index 0: CORRUPTED_DISK_INDEX"));
        // the reset before the first connect: the lost graph is gone, the files are loaded again
        assertTrue(said.toString(), said.contains("Index 0: reset, now EMPTY_DISK_INDEX"));
        // Nothing of the child's ex:z remains.
        assertEquals(0, count(adminQuery("SELECT ?o WHERE { ex:z ?p ?o }"), "<entry>"));
        assertTrue(count(home.get("admin", "query?" + ALL).body, "<entry>") > 0);
        assertFalse(new File("null").exists());
    }
}
