/*
 * Stand-in for the host application server (see README): it does the host's part for the
 * services and no more. It creates the host's stand-in services and the real JenaRdfService and
 * JenaQueryService, registers the "internal" index pair, loads the RDF files of HOME into it, and
 * serves the query service over HTTP with BASIC auth on 127.0.0.1.
 */
package standin;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.cache.service.internal.AbstractQueryResults;
import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.ISparqlQueryService;
import com.ibm.team.jfs.rdf.internal.jenatdb.JenaQueryService;
import com.ibm.team.jfs.rdf.internal.jenatdb.JenaRdfService;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Starts a local query server from a HOME folder and shuts it down in reverse order. start runs in
 * a fixed sequence: it registers every service in the static registry of AbstractService,
 * activates the RDF and query services, registers the internal index pair and resets either index
 * that reports a corrupted disk index, loads the sorted RDF files of data/live and data/history as
 * named graphs under one timestamp per folder, and only then opens HTTP. Each request sets a
 * thread-local user that Contexts reads to answer membership questions, and the request clears it
 * when done. stop returns at once while no Jetty server is held, so a second call does nothing;
 * otherwise it stops Jetty, deactivates the two services and clears every registration that start
 * made.
 */
public class Server {

    /** The role that every user of realm.properties has; JazzAdmins is the admin role. */
    private static final String USER_ROLE = "JazzUsers";

    private static final Log LOG = LogFactory.getLog(Server.class);

    static {
        // Jetty's own log: the SLF4J that Jena brings is older than Jetty's logger needs
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
    }

    private final File home;
    private final Properties settings;
    private final Contexts contexts;
    private final IndexingService indexingService = new IndexingService();
    private final JenaRdfService rdfService = new JenaRdfService();
    private final JenaQueryService queryService = new JenaQueryService();
    private final List<Class<?>> registered = new ArrayList<Class<?>>();
    private LiveIndexAgent agent;
    private org.eclipse.jetty.server.Server jetty;

    public Server(File home) throws IOException {
        this.home = home;
        this.settings = load(new File(home, "server.properties"));
        this.contexts = new Contexts(load(new File(home, "contexts.properties")));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: standin.Server HOME");
            System.exit(2);
        }
        Server server = new Server(new File(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        LOG.info("Serving " + server.getQueryURL() + " (Ctrl-C stops)");
    }

    public void start() throws Exception {
        // 1. the host's services and the real ones, in the registry that getService reads
        File indexRoot = new File(settings.getProperty("indexRoot"));
        IndexLocationUtil.getInstance().setIndexRoot(indexRoot.isAbsolute() ? indexRoot : new File(home, indexRoot.getPath()));
        Cache cache = new Cache();
        register(ICacheService.class, cache);
        register(ICachedContentService.class, cache);
        register(ICounterService.class, new Counters());
        register(IServerDescriptionService.class, new IServerDescriptionService() {

            @Override
            public String getPublicUriRoot() {
                return settings.getProperty("publicUriRoot");
            }

            @Override
            public String getJazzTeamServerURI() {
                return settings.getProperty("jazzTeamServerURI");
            }

            @Override
            public String getContextRoot() {
                return settings.getProperty("contextRoot");
            }
        });
        register(IContextManagerService.class, contexts);
        register(IInternalContextManagerService.class, contexts);
        register(IContributorService.class, contexts);
        register(IOAuthProviderService.class, (IOAuthProviderService) () -> null);
        register(IIndexingService.class, indexingService);
        register(IRDFService.class, rdfService);
        register(ISparqlQueryService.class, queryService);
        invoke(rdfService, AbstractService.class, "activate");
        invoke(queryService, AbstractService.class, "activate");

        // 2. the internal consumer's index pair and its agents
        int index = rdfService.registerIndex(IndexingService.INTERNAL, IndexingService.INTERNAL);
        agent = new LiveIndexAgent(rdfService, index);
        indexingService.addLiveIndexAgent(IndexingService.INTERNAL, agent);

        // 3. what the indices say of themselves, before anything connects them; a corrupted one is
        // reset, to be rebuilt
        for (AbstractIndexAgent each : new AbstractIndexAgent[] { agent, agent.getHistoryAgent() }) {
            IndexStoreInfo info = rdfService.findLastProcessedTimestamp(each.getIndex());
            LOG.info("Index " + each.getIndex() + ": " + info);
            if (info == IndexStoreInfo.CORRUPTED_DISK_INDEX) {
                rdfService.reset(each.getIndex());
                LOG.info("Index " + each.getIndex() + ": reset, now " + rdfService.findLastProcessedTimestamp(each.getIndex()));
            }
        }

        // 4. the RDF files of HOME
        load(new File(home, "data/live"), agent);
        load(new File(home, "data/history"), agent.getHistoryAgent());

        // 5. HTTP
        String contextRoot = settings.getProperty("contextRoot");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setContextPath(contextRoot.substring(0, contextRoot.length() - 1));
        context.addServlet(new ServletHolder(new QueryServlet()), "/query/*");
        context.setSecurityHandler(security(new File(home, "realm.properties")));
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(settings.getProperty("port")));
        jetty = new org.eclipse.jetty.server.Server();
        jetty.addConnector(connector);
        jetty.setHandler(context);
        jetty.start();
    }

    /** Puts service into the registry that getService reads. */
    private void register(Class<?> type, Object service) {
        AbstractService.register(type, service);
        registered.add(type);
    }

    /** 6. Deactivates the services, so the indices are closed cleanly. */
    public synchronized void stop() {
        if (jetty == null) {
            return;
        }
        try {
            jetty.stop();
        } catch (Exception e) {
            LOG.error("Cannot stop HTTP", e);
        }
        jetty = null;
        invoke(queryService, AbstractService.class, "deactivate");
        invoke(rdfService, AbstractService.class, "deactivate");
        for (Class<?> type : registered) {
            AbstractService.register(type, null);
        }
        registered.clear();
    }

    public String getQueryURL() {
        return "http://127.0.0.1:" + settings.getProperty("port") + settings.getProperty("contextRoot") + "query";
    }

    public JenaRdfService getRdfService() {
        return rdfService;
    }

    /**
     * Replaces each graph of the RDF files under dir in the agent's index, persists, and has the
     * agent report that time as processed. A graph is named by the public URI root, then the
     * file's path below dir.
     */
    private void load(File dir, AbstractIndexAgent agent) throws Exception {
        List<String> graphs = new ArrayList<String>();
        long time = System.currentTimeMillis();
        for (File file : files(dir, new ArrayList<File>())) {
            String path = dir.toURI().relativize(file.toURI()).getPath();
            String graph = settings.getProperty("publicUriRoot") + "/" + path;
            Model model = rdfService.createFreshModel();
            try (InputStream in = new FileInputStream(file)) {
                model.read(in, graph, path.endsWith(".ttl") ? "TURTLE" : path.endsWith(".nt") ? "N-TRIPLE" : "RDF/XML");
            }
            rdfService.replace(graph, model, agent.getIndex(), time);
            graphs.add(graph);
        }
        rdfService.persist(time, graphs, agent.getIndex());
        agent.setLastProcessedTimestamp(time);
        LOG.info("Index " + agent.getIndex() + ": loaded " + graphs.size() + " graphs from " + dir);
    }

    private static List<File> files(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files(child, into);
                } else {
                    into.add(child);
                }
            }
        }
        return into;
    }

    private static ConstraintSecurityHandler security(File realm) {
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, USER_ROLE);
        constraint.setRoles(new String[] { USER_ROLE });
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        mapping.setPathSpec("/*");
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setConstraintMappings(Arrays.asList(mapping), new HashSet<String>(Arrays.asList(USER_ROLE)));
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(new HashLoginService("jfs", realm.getPath()));
        return security;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Calls a no-argument method that the host may call and others may not (such as activate). */
    static Object invoke(Object target, Class<?> declaring, String name) {
        try {
            Method method = declaring.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
        }
    }

    /** The host's servlet: hands each request below "query/" to the query service. */
    private class QueryServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse jettyResponse) throws IOException {
            // Jetty's sendError drops the headers set before it, such as Last-Modified; the
            // host's keeps them and answers the message as plain text
            HttpServletResponse response = new HttpServletResponseWrapper(jettyResponse) {

                @Override
                public void sendError(int status) throws IOException {
                    sendError(status, null);
                }

                @Override
                public void sendError(int status, String message) throws IOException {
                    resetBuffer();
                    setStatus(status);
                    setContentType("text/plain;charset=UTF-8");
                    getOutputStream().write((message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
                }
            };
            String uri = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            contexts.currentUser.set(request.getRemoteUser());
            try {
                switch (request.getMethod()) {
                case "GET":
                    queryService.perform_GET(uri, request, response);
                    break;
                case "HEAD":
                    queryService.perform_HEAD(uri, request, response);
                    break;
                case "POST":
                    queryService.perform_POST(uri, request, response);
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                }
            } finally {
                contexts.currentUser.remove();
            }
        }
    }

    /**
     * The host's contexts and contributors, from contexts.properties: context.NAME.uri, .uuid and
     * .members (comma-separated user ids), and user.ID.itemId. Each user is a member of the
     * context of their own item id, whose URI is /users/ID.
     */
    private static class Contexts implements IContextManagerService, IInternalContextManagerService, IContributorService {

        final ThreadLocal<String> currentUser = new ThreadLocal<String>();
        private final Map<String, UUID> byUri = new ConcurrentHashMap<String, UUID>();
        private final Map<String, Set<UUID>> byUser = new ConcurrentHashMap<String, Set<UUID>>();
        private final Map<String, UUID> userItemIds = new ConcurrentHashMap<String, UUID>();

        Contexts(Properties properties) {
            for (String key : properties.stringPropertyNames()) {
                String[] parts = key.split("\\.");
                if (parts[0].equals("user") && parts.length == 3) {
                    UUID itemId = UUID.valueOf(properties.getProperty(key).trim());
                    userItemIds.put(parts[1], itemId);
                    member(parts[1]).add(itemId);
                } else if (parts[0].equals("context") && parts.length == 3 && parts[2].equals("uuid")) {
                    UUID id = UUID.valueOf(properties.getProperty(key).trim());
                    byUri.put(properties.getProperty("context." + parts[1] + ".uri").trim(), id);
                    for (String user : properties.getProperty("context." + parts[1] + ".members", "").split(",")) {
                        if (!user.trim().isEmpty()) {
                            member(user.trim()).add(id);
                        }
                    }
                }
            }
        }

        private Set<UUID> member(String user) {
            return byUser.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        }

        @Override
        public UUID[] getAllUserContexts() {
            Set<UUID> ids = byUser.getOrDefault(String.valueOf(currentUser.get()), Set.of());
            return ids.toArray(new UUID[ids.size()]);
        }

        @Override
        public UUID[] getPublicContexts() {
            return new UUID[] { IContext.PUBLIC };
        }

        @Override
        public boolean isUserInContext(UUID contextId) {
            return IContext.PUBLIC.equals(contextId) || Arrays.asList(getAllUserContexts()).contains(contextId);
        }

        @Override
        public UUID getContextIDFor(String contextURI) {
            return byUri.get(contextURI);
        }

        @Override
        public IContributorHandle fetchContributorByUserId(String userId) {
            UUID itemId = userItemIds.get(userId);
            return itemId == null ? null : () -> itemId;
        }
    }

    /** The host's cache: entries live ten minutes from their last read. */
    private static class Cache implements ICacheService, ICachedContentService {

        private static final long LIFE = 10 * 60 * 1000L;

        private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

        @Override
        public void set(String cache, String key, Object value) {
            entries.put(cache + '\n' + key, new Object[] { value, System.currentTimeMillis() + LIFE });
        }

        @Override
        public Object getDeferExpiration(String cache, String key, boolean wait) {
            Object[] entry = entries.get(cache + '\n' + key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] < System.currentTimeMillis()) {
                drop(cache + '\n' + key);
                return null;
            }
            entry[1] = System.currentTimeMillis() + LIFE;
            return entry[0];
        }

        @Override
        public void purgeItems(String cache) {
            for (String key : entries.keySet()) {
                if (key.startsWith(cache + '\n')) {
                    drop(key);
                }
            }
        }

        private void drop(String key) {
            Object[] entry = entries.remove(key);
            if (entry != null && entry[0] instanceof AbstractQueryResults) {
                ((AbstractQueryResults) entry[0]).close();
            }
        }

        @Override
        public CachedContent createCachedContent(long expiry) {
            return new CachedContent();
        }
    }

    /** The host's counters. */
    private static class Counters implements ICounterService {

        @Override
        public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
            return new IIntegralRangeCounter();
        }

        @Override
        public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
            counter.update(value);
        }
    }
}
