/*
 * Builds a throwaway HOME for tests. The constructor copies stubs/home, leaving out its indices
 * folder, into a new temporary directory, then picks a free port and appends it to
 * server.properties. start() runs a Server on that directory and stop() ends it; both can be
 * called more than once on one instance. http() and get() send requests below /jfs/ with Basic
 * credentials and gather the status, two headers and the body into an Answer.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Stream;

/**
 * A copy of the sample HOME (stubs/home, without its indices) in a temporary folder, served by
 * standin.Server on a free port; and plain HTTP requests to it.
 */
public class TestHome {

    public final File dir;
    public final int port;
    public Server server;

    public TestHome() throws IOException {
        dir = Files.createTempDirectory("home").toFile();
        Path sample = new File("stubs/home").toPath();
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path relative = sample.relativize(path);
                // Anything under indices is left out, so the copy starts with no index files.
                // Directories are not copied themselves; they are created as the files inside them
                // need them.
                if (!relative.startsWith("indices") && !Files.isDirectory(path)) {
                    Files.createDirectories(dir.toPath().resolve(relative).getParent());
                    Files.copy(path, dir.toPath().resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 lets the operating system choose a free port. The socket is closed at once, and
        // only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Opened for appending, so the sample's settings stay and the port line comes after them.
        // The leading newline keeps the line separate when the last line has no line break.
        try (FileWriter writer = new FileWriter(new File(dir, "server.properties"), true)) {
            writer.write("\nport=" + port + "\n");
        }
    }

    /**
     * Returns this, so creation and start can be chained as new TestHome().start().
     */
    public TestHome start() throws Exception {
        server = new Server(dir);
        server.start();
        return this;
    }

    /**
     * Setting server back to null makes a second stop() do nothing and lets start() create a fresh
     * Server later.
     */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The answer to a request: status, the header asked for, and body. */
    public static class Answer {
        public int status;
        public String contentType;
        public String lastModified;
        public String body;
    }

    /** A request below /jfs/; headers are name: value pairs, the body goes with a POST. */
    public Answer http(String method, String user, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/jfs/" + path).openConnection();
        connection.setRequestMethod(method);
        // The password is always the user name followed by "pw": for example, alice sends
        // alice:alicepw, Base64-encoded.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user + "pw").getBytes(StandardCharsets.UTF_8)));
        for (String header : headers) {
            // The limit of 2 keeps a value that itself holds ": " whole. A header string without
            // ": " throws ArrayIndexOutOfBoundsException.
            String[] nameValue = header.split(": ", 2);
            connection.setRequestProperty(nameValue[0], nameValue[1]);
        }
        if (body != null) {
            // Must precede getOutputStream(), or HttpURLConnection refuses to open the output
            // stream.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        // This call sends the request, so the headers and body must all be set before it.
        answer.status = connection.getResponseCode();
        answer.contentType = connection.getContentType();
        answer.lastModified = connection.getHeaderField("Last-Modified");
        // For statuses of 400 and above, getInputStream() throws, so the error stream is read
        // instead. That stream can be null when there is no body, which gives an empty string.
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        answer.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return answer;
    }

    public Answer get(String user, String pathAndQuery, String... headers) throws IOException {
        return http("GET", user, pathAndQuery, null, headers);
    }

    /**
     * Uses form encoding: for example, "SELECT ?a" becomes "SELECT+%3Fa".
     */
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
