package com.ibm.team.jfs.rdf.internal.jenatdb.compact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.rdf.internal.jenatdb.JenaRdfService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestHome;

/**
 * Compacting an index that standin.Server wrote, with TDBCompacter and with the command-line
 * tool's CompactCommand, each run as its own process.
 */
public class CompactionTest {

    // blank nodes and the index's own record aside: at start the server loads HOME's graphs
    // again, with new blank nodes, and persists a new time
    private static final String ALL = "query=" + TestHome.encode("SELECT ?s ?p ?o WHERE { ?s ?p ?o FILTER(!isBlank(?s) && !isBlank(?o)"
            + " && ?s != <http://jazz.net/xmlns/foundation/1.0/JFS-Triple-Indexer>) } ORDER BY ?s ?p ?o");

    private TestHome home;
    private File index;

    @Before
    public void start() throws Exception {
        home = new TestHome().start();
        index = new File(home.dir, "indices/internal/jfs-rdfindex");
    }

    @After
    public void stop() {
        home.stop();
    }

    /** Runs a main class in a new JVM; answers its exit code, then its output. */
    private static String[] run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", mainClasspath(), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(process.waitFor()), output };
    }

    /** The test's class path without the test classes, so the main code logs as it does for users. */
    private static String mainClasspath() {
        List<String> entries = new ArrayList<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        entries.removeIf(entry -> entry.endsWith("test-classes"));
        return String.join(File.pathSeparator, entries);
    }

    private Map<String, Long> indexFileSizes() {
        Map<String, Long> sizes = new HashMap<String, Long>();
        for (File file : index.listFiles((dir, name) -> name.matches("[GSPO]{3,4}\\.(dat|idn)"))) {
            sizes.put(file.getName(), file.length());
        }
        return sizes;
    }

    @Test
    public void tdbCompacterKeepsTheTriplesInNoLargerFiles() throws Exception {
        // a graph that the server does not load from HOME, and the blocks of a deleted one
        JenaRdfService rdf = home.server.getRdfService();
        Model kept = rdf.createFreshModel();
        kept.add(kept.createResource("http://example.org/kept"), kept.createProperty("http://example.org/p"), "kept");
        rdf.insert("urn:g:kept", kept, 0, 0L);
        Model deleted = rdf.createFreshModel();
        for (int i = 0; i < 3000; i++) {
            deleted.addLiteral(deleted.createResource("http://example.org/r" + i), deleted.createProperty("http://example.org/p"), i);
        }
        rdf.insert("urn:g:deleted", deleted, 0, 0L);
        rdf.persist(System.currentTimeMillis() + 1000, Arrays.asList("urn:g:deleted"), 0);
        rdf.delete("urn:g:deleted", 0);
        rdf.persist(System.currentTimeMillis() + 2000, Arrays.asList("urn:g:kept"), 0);
        String before = home.get("admin", "query?" + ALL).body.replaceAll("<(id|updated)>[^<]*</\\1>", "");
        assertTrue(before.contains("http://example.org/kept"));
        home.stop();
        Map<String, Long> sizesBefore = indexFileSizes();

        assertEquals("0", run(TDBCompacter.class.getName(), index.getPath())[0]);
        Map<String, Long> sizesAfter = indexFileSizes();
        assertEquals(sizesBefore.keySet(), sizesAfter.keySet());
        for (String file : sizesBefore.keySet()) {
            assertTrue(file, sizesAfter.get(file) <= sizesBefore.get(file));
        }
        assertTrue(sizesAfter.get("GSPO.dat") < sizesBefore.get("GSPO.dat"));

        home.start();
        assertEquals(before, home.get("admin", "query?" + ALL).body.replaceAll("<(id|updated)>[^<]*</\\1>", ""));
        assertTrue(run(TDBCompacter.class.getName())[1].contains("Usage: TDBCompacter"));
    }

    @Test
    public void compactCommandOfTheCommandLineTool() throws Exception {
        String srcdir = "srcdir=" + index.getPath();
        String tempdir = "tempdir=" + new File(home.dir, "compact-tmp").getPath();
        assertEquals("1", run("standin.Repotools", "-compact", srcdir, tempdir, "port=" + home.port)[0]);
        home.stop();
        String[] compacted = run("standin.Repotools", "-compact", srcdir, tempdir, "port=" + home.port);
        assertEquals("0", compacted[0]);
        assertTrue(compacted[1], compacted[1].contains("Compacting the triple store in " + index.getPath()));
        // without tempdir, in a subdirectory of the index, as TDBCompacter does
        assertEquals("0", run("standin.Repotools", "-compact", srcdir, "port=" + home.port)[0]);
        String[] noSrcdir = run("standin.Repotools", "-compact", tempdir, "port=" + home.port);
        assertEquals("5", noSrcdir[0]);
        assertTrue(noSrcdir[1].contains("The srcdir argument is required"));
        String[] missing = run("standin.Repotools", "-compact", srcdir + "-missing", tempdir, "port=" + home.port);
        assertEquals("2", missing[0]);
        assertTrue(missing[1].contains("does not exist"));
    }
}
