package com.ibm.team.jfs.rdf.internal.jenatdb;

import static com.ibm.team.jfs.rdf.internal.jenatdb.SelectQueryTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHome;

/**
 * Queries and writes together on one index (advanced locking in JenaIndexQueryMonitor and
 * JenaTdbProvider.enterLock), with one overtaking query at a time, on a public graph of generated
 * triples whose self-join takes a few seconds.
 */
public class LockingTest {

    private static final String SLOW = "query=" + TestHome.encode("SELECT ?a ?c WHERE " + TimeLimitsTest.SLOW_PATTERN);
    private static final String TWICE_AS_SLOW = "query=" + TestHome.encode("SELECT ?a ?c WHERE { "
            + TimeLimitsTest.SLOW_PATTERN + " UNION " + TimeLimitsTest.SLOW_PATTERN + " }");
    private static final String FAST = "query=" + TestHome.encode("SELECT ?s WHERE { ?s <http://example.org/p> 2000 }");
    private static final String TOTAL = "<opensearch:totalResults>";

    private static TestHome home;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("jfs.locking.max.parallel", "1");
        System.setProperty("jena.tdb.query.log.time.threshold", "500");
        home = new TestHome();
        TimeLimitsTest.generate(new File(home.dir, "data/live/public/generated.nt"), 2000);
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.stop();
        System.clearProperty("jfs.locking.max.parallel");
        System.clearProperty("jena.tdb.query.log.time.threshold");
    }

    private static Future<String> select(ExecutorService executor, String query) {
        return executor.submit(() -> home.get("admin", "query?" + query).body);
    }

    /** Inserts, as a graph of its own, the resource numbered value with its integer value. */
    private static Future<?> insert(ExecutorService executor, String graph, long value) {
        return executor.submit(() -> {
            Model model = home.server.getRdfService().createFreshModel();
            model.addLiteral(model.createResource("http://example.org/r" + value), model.createProperty("http://example.org/p"), value);
            home.server.getRdfService().insert(graph, model, 0, 0L);
            return null;
        });
    }

    /** Waits until the index has count queries running longer than the warning threshold. */
    private static void waitForLongRunningQueries(int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            DiagnosticResult diagnosis = new DiagnosticResult();
            home.server.getRdfService().diagnose(0, diagnosis);
            if (diagnosis.getLines().size() >= count) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(count + " long-running queries expected");
    }

    @Test
    public void writesWaitForRunningQueriesWhileOthersOvertakeThemAndAreResetWhenTheWriteStarts() throws Exception {
        // The write adds one more match to the slow join and one to the fast query, so what each
        // query answers tells whether it ran before or after the write. The slow query that
        // overtakes it joins twice, so it is still running when the one running before it ends.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<String> running = select(executor, SLOW);
        waitForLongRunningQueries(1);
        Future<?> write = insert(executor, "urn:g:written", 2000L);
        Thread.sleep(300);
        String overtaking = select(executor, FAST).get();
        assertFalse(write.isDone() || running.isDone());
        Future<String> slowOvertaking = select(executor, TWICE_AS_SLOW);
        waitForLongRunningQueries(2);
        Future<String> waiting = select(executor, FAST);
        write.get();

        assertEquals("a query overtakes the waiting write", 0, count(overtaking, "<entry>"));
        assertTrue("the write waits for the query running before it", running.get().contains(TOTAL + "1999<"));
        assertTrue("an overtaking query still running is reset and runs after the write", slowOvertaking.get().contains(TOTAL + "4000<"));
        assertEquals("one overtaking query at a time", 1, count(waiting.get(), "<entry>"));
        executor.shutdown();
    }

    @Test
    public void aSlowQueryOvertakingAWaitingWriteIsResetEarlySoThatTheNextOneOvertakes() throws Exception {
        // The monitor warns of a long-running query before it resets one early, so this runs on
        // a server that does not warn. The write adds one match to the slow join and one to faster.
        final String faster = "query=" + TestHome.encode("SELECT ?s WHERE { ?s <http://example.org/p> -1 }");
        home.stop();
        System.setProperty("jena.tdb.query.log.time.threshold", "-1");
        home.start();
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            Future<String> running = select(executor, SLOW);
            Thread.sleep(500);
            Future<?> write = insert(executor, "urn:g:early", -1L);
            Thread.sleep(300);
            Future<String> slowOvertaking = select(executor, SLOW);
            Thread.sleep(300);
            String fast = select(executor, faster).get();
            assertEquals("the next query overtakes the write once the slow one is reset", 0, count(fast, "<entry>"));
            assertFalse(write.isDone());
            write.get();
            String before = running.get().replaceAll("(?s).*" + TOTAL + "(\\d+)<.*", "$1");
            assertTrue("the slow one runs again after the write, in full",
                    slowOvertaking.get().contains(TOTAL + (Integer.parseInt(before) + 1) + "<"));
        } finally {
            executor.shutdown();
            home.server.getRdfService().delete("urn:g:early", 0);
            home.stop();
            System.setProperty("jena.tdb.query.log.time.threshold", "500");
            home.start();
        }
    }

    @Test
    public void aResetAndADisconnectBothEndWhileAQueryRuns() throws Exception {
        // The disconnect waits for the running query; the reset starts meanwhile and, deleting
        // everything, disconnects too.
        JenaRdfService rdf = home.server.getRdfService();
        ExecutorService executor = Executors.newCachedThreadPool();
        select(executor, SLOW);
        waitForLongRunningQueries(1);
        Future<?> disconnect = executor.submit(() -> rdf.disconnect(0));
        Thread.sleep(50);
        Future<?> reset = executor.submit(() -> {
            rdf.reset(0);
            return null;
        });
        reset.get(30, TimeUnit.SECONDS);
        disconnect.get(30, TimeUnit.SECONDS);
        executor.shutdown();
        home.stop();
        home.start();
    }

    @Test
    public void diagnoseWarnsOfLongRunningQueries() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> slow = select(executor, SLOW);
        waitForLongRunningQueries(1);
        DiagnosticResult diagnosis = new DiagnosticResult();
        home.server.getRdfService().diagnose(0, diagnosis);
        assertTrue(diagnosis.getLines().get(0).startsWith("WARN Query _"));
        slow.get();
        executor.shutdown();
        diagnosis = new DiagnosticResult();
        home.server.getRdfService().diagnose(0, diagnosis);
        assertTrue(diagnosis.getLines().isEmpty());
    }
}
