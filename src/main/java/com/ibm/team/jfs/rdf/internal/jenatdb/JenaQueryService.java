/*
 * Serves SPARQL queries over HTTP against the live index, or the history index, of the current
 * OAuth consumer. GET, HEAD and POST all lead to performQuery. It reads the query text, syntax,
 * contexts, baselines, describe strategy, page size and timeout, and checks conditional date
 * headers against the chosen index agent. It then parses the query with Jena and, except for HEAD,
 * hands it to the provider while holding the RDF service's optimization read lock. A request
 * carrying a token instead reads one Atom page of earlier results from the cache, after checking
 * that the user, the OAuth consumer and the page size all match. Each JfsHttpException raised
 * along the way becomes an HTTP error through sendError.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.ISparqlQueryService;
import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.Properties;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * Request handler registered as a raw service; it writes each response directly to the servlet
 * response.
 */
public class JenaQueryService extends TeamRawService implements
		ISparqlQueryService {

	/**
	 * Accepted values of the syntax parameter. Only the first syntax value is read, and any other
	 * value keeps the default Jena SPARQL syntax.
	 */
	private static final String SYNTAX_ARQ = "ARQ";
	private static final String SYNTAX_SPARQL_11 = "SPARQL_11";
	/**
	 * Cache key for stored query results. handlePageRequest reads cached pages under this key,
	 * using the request's token as the entry.
	 */
	public static final String QUERY_CACHE_KEY = "com.ibm.team.jfs.rdf.internal.jenatdb.queryResultsCache";
	/**
	 * The query-string prefix or parameter that sends the query to the history agent instead of
	 * the live agent.
	 */
	public static final String HISTORY_QUERY = "history.query";
	public static final String QUERY = "query";
	/**
	 * Joins names and values when the paging query string is built for the feed writer.
	 */
	public static final String EQUAL = "=";
	public static final String BASELINE = "baseline";
	public static final String CONTEXT = "context";
	public static final String SYNTAX = "syntax";
	public static final String DESCRIBE_STRATEGY = "describeStrategy";

	protected static final String PROP_APP_ID = Properties.NAMESPACE_JFS.namespacedName("appId");
	protected static final String PROP_RESOURCE_CONTEXT_ID = Properties.NAMESPACE_JFS.namespacedName("resourceContextId");
	protected static final String PROP_IN_BASELINE = Properties.NAMESPACE_JFS.namespacedName("inBaseline");

	/**
	 * The default behavior for queries is to secure them by context.  This system property may be set to "false" to
	 * disable security.
	 */
	private static final String SECURE_PROPERTY = "com.ibm.team.jfs.secure.queries";
	/**
	 * Read once, when the class loads. Boolean.parseBoolean returns true only for "true" (any
	 * case), so any other value turns off context and consumer securing for every query.
	 */
	private static final boolean ShouldSecure = Boolean.parseBoolean(System.getProperty(SECURE_PROPERTY, "true"));

	/**
	 * Looked up in activate and passed into every QueryContext built in performQuery.
	 */
	private ICachedContentService cachedContentService = null;
	@Override
	protected void activate() {
		super.activate();
		// Fetched once here, so performQuery does not look it up again for each request.
		cachedContentService = getService(ICachedContentService.class);
	}

	/**
	 * Resolves a local context URI to a UUID through the internal context manager. If that gives
	 * null and the URI is a user path, it falls back to the contributor's item ID. It returns null
	 * when neither applies, and performQuery turns that null into a 400.
	 */
	protected UUID getContextId(String contextURI) throws TeamRepositoryException {
		IInternalContextManagerService contextManager = getService(IInternalContextManagerService.class);
		UUID contextID = contextManager.getContextIDFor(contextURI);
		if(contextID == null)
		{
			if(contextURI.startsWith("/users/"))
			{
				IContributorService contributorService = getService(IContributorService.class);
				// "users/".length() + 1 is 7, the length of "/users/". So "/users/u1" yields "u1",
				// which is decoded before the contributor lookup.
				String userID = UriUtil.decode(contextURI.substring("users/".length() + 1));
				IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(userID);
				if(contributorHandle != null)
				{
					contextID = contributorHandle.getItemId();
				}
			}
		}
		return contextID;
	}

	public Log getServiceLog() {
		return getLog();
	}

	/**
	 * Renders one page of cached results as an Atom feed in a fixed order: header, page numbers,
	 * navigation links, entries, footer. A TeamRepositoryException from fetching or rendering
	 * becomes a 500.
	 */
	private void handlePageRequest(JenaQueryResults queryResults, String queryToken, int page, int size, HttpServletResponse response) throws IOException,
	JfsHttpException {
		try {
			JenaQueryPage queryPage = queryResults.fetchPage(page);
			// Zero-based index of the last page. For example, 250 results with size 100 give 249 /
			// 100 = 2, so the pages are 0 to 2. For 0 results, Java integer division gives -1 /
			// 100 = 0.
			int lastPage = (queryPage.getResultSize() - 1) / size;
			// Builds the self query string for the writer, for example
			// "token=abc&page=2&size=100".
			String queryStr =
				new StringBuilder("token=").append(queryToken).append("&").
				append("page").append(EQUAL).append(page).append("&").
				append("size").append(EQUAL).append(size).toString();

			SelectResultFeedWriter writer = new SelectResultFeedWriter(response.getOutputStream(), getRepositoryContextRoot(), queryStr);
			writer.renderHeader(queryResults.uuid());
			writer.renderPageNumbers(queryResults, page, size);
			// The first and last links are always written. The previous link appears only after
			// page 0, and the next link only when the fetched page reports more results.
			writer.renderPageLink("first", queryToken, 0, size);
			if (page > 0)
				writer.renderPageLink("previous", queryToken, page - 1, size);
			if (queryPage.hasNext())
				writer.renderPageLink("next", queryToken, page + 1, size);
			writer.renderPageLink("last", queryToken, lastPage, size);

			queryPage.render(page, size, writer);

			writer.renderFooter();

		} catch (TeamRepositoryException e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Checks the paging parameters, loads the cached results for the token, and confirms the
	 * requester owns them before anything is written. Only GET renders the page. HEAD gets the
	 * content type and a flushed, empty body.
	 */
	private void handlePageRequest(Http.Method httpMethod,
			HashMap<String, String[]> queryParms, HttpServletResponse response, String userId)
			throws IOException, JfsHttpException {
		// isPageRequest already ensured the token is present. Only its first value is used.
		String queryTokenStr = queryParms.get("token")[0];
		if (queryParms.get("page") == null) // Must be present
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.UnspecifiedPage1")); //$NON-NLS-1$
		if (queryParms.get("page").length > 1)
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.OnlyOnePageParameterMustBeSpecified")); //$NON-NLS-1$
		if (queryParms.get("size") != null && queryParms.get("size").length > 1)
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.OnlyOneSizeParameterMustBeSpecified")); //$NON-NLS-1$

		String pageStr = queryParms.get("page")[0];
		String sizeStr = queryParms.get("size") == null ? null : queryParms.get("size")[0];

		validatePagingParameters(queryTokenStr, pageStr);

		ICacheService cacheService = getService(ICacheService.class);

		try {
			int page = Integer.parseInt(pageStr);
			// Defaults to 100 when size is absent. The value must still equal the page size stored
			// with the results, or the request is rejected below.
			int size = sizeStr == null ? 100 : Integer.parseInt(sizeStr);

			// Extend the expiration time on the cached query results each time the next page is fetched.
			JenaQueryResults cachedResults = (JenaQueryResults)cacheService.getDeferExpiration(QUERY_CACHE_KEY, queryTokenStr, false);
			// An unknown or expired token gives a 404, and so does a TimeoutException from the
			// cache lookup.
			if (cachedResults == null) {
				throw new HttpNotFoundException();
			}
			// Only the user who ran the original query may page through its results.
			if (!userId.equals(cachedResults.getUser())) {
				throw new HttpForbiddenException(Messages.getClientString("JenaQueryService.DifferentUser")); //$NON-NLS-1$
			}
			// Get the Consumer ID from this request (if any) and check against the one in cached results
			String currentConsumer = getService(IOAuthProviderService.class).getCurrentConsumer();
			// The consumers must match exactly. Both null is allowed. Null on one side and
			// non-null on the other is forbidden. Otherwise the two strings must be equal.
			if (currentConsumer == null ? cachedResults.getConsumerKey() != null : !currentConsumer.equals(cachedResults.getConsumerKey())) {
				throw new HttpForbiddenException(Messages.getClientString("JenaQueryService.DifferentConsumer")); //$NON-NLS-1$
			}

			// We don't allow the user to change the size of each page while fetching- they must be consistent, or we give an exception
			if (size != cachedResults.getPageSize()) {
				throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.TamperedPageSize")); //$NON-NLS-1$
			}
			response.setContentType(ContentTypes.CT_APP_ATOM_FEED);
			if (httpMethod == Http.Method.GET)
			{
				handlePageRequest(cachedResults, queryTokenStr, page, size, response);
			}
			response.getOutputStream().flush();
		} catch (NumberFormatException e) {
			throw new HttpBadRequestException(e.getMessage(), e);
		} catch (TimeoutException e) {
			throw new HttpNotFoundException();
		}
	}

	/**
	 * Paging is chosen only by the presence of a token parameter. Other parameters such as query
	 * are then ignored.
	 */
	private boolean isPageRequest(HashMap<String, String[]> queryParms) {
		if (queryParms.get("token") != null) {
			return true;
		} else
			return false;
	}

	/**
	 * The path "provider" returns this class's canonical name as plain text. Every other path is
	 * treated as a query.
	 */
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException 
	{
		if(uri.equals("provider")) {
			response.setContentType("text/plain");
			response.getOutputStream().print(this.getClass().getCanonicalName());
			response.getOutputStream().flush();
		} else
		{
			performQuery(Http.Method.GET, uri, request, response);
		}
	}

	public void perform_HEAD(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		performQuery(Http.Method.HEAD, uri, request, response);
	}

	/**
	 * POST requires the SPARQL query content type, or it gets a 415. The raw URI taken under
	 * "query" must be empty or "/", or it gets a 400.
	 */
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String contentType = request.getContentType();
		if (!ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_SPARQL_QUERY)) {
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, Messages.getClientString("JenaQueryService.MustSpecifySparqlContentType")); //$NON-NLS-1$
			return;
		}

		// The uri argument is replaced by the value Http.getRawURI computes from this request.
		uri = Http.getRawURI(request, "query"); //$NON-NLS-1$
		if (!"".equals(uri) && !"/".equals(uri)) { //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		performQuery(Http.Method.POST, uri, request, response);
	}

	private void performQuery(Http.Method httpMethod, String uri,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Declared outside the try so that the error handler can stamp Last-Modified from the
		// agent, and so the context's stream can be closed after the lock is released.
		QueryContext queryContext = null;
		AbstractIndexAgent indexAgent = null;
		try {
					
            //Assert the public Url is set
            IServerDescriptionService serverDescriptionService = getService(IServerDescriptionService.class);
            HttpResourceUtil.assertPublicUrlIsSet(serverDescriptionService);
			
	        IOAuthProviderService oauthService = getService(IOAuthProviderService.class);
	        String currentConsumer = oauthService.getCurrentConsumer();
	        IIndexingService indexingService = getService(IIndexingService.class);
			// Selects the live index agent for the current OAuth consumer. If there is no agent,
			// the request gets a 400 that names the consumer.
			indexAgent = (AbstractIndexAgent)indexingService.getLiveIndexAgent(2, currentConsumer);
			if (indexAgent == null) {
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.ConsumerDoesntExist"), currentConsumer));
			}

			String queryString = request.getQueryString();
			// A missing or empty query string gives a 405, even for POST, because POST also needs
			// "query" or "history.query" in the query string.
			if (queryString == null || "".equals(queryString))   //$NON-NLS-1$
				throw new HttpMethodNotAllowedException();
			HashMap<String, String[]> queryParams = Http.parseQueryString(
					request.getQueryString(), request.getCharacterEncoding());

			String sparqlQuery = null;
			String[] baselineURLs = null;
			String[] contextURLs = null;
			Syntax syntax = Syntax.syntaxSPARQL;
			if(queryParams.containsKey(SYNTAX)) {
				String syntaxStr = queryParams.get(SYNTAX)[0];
				if(syntaxStr.equals(SYNTAX_ARQ))
				{
					syntax = Syntax.syntaxARQ;
				} else if(syntaxStr.equals(SYNTAX_SPARQL_11))
				{
					syntax = Syntax.syntaxSPARQL_11;
				}
			}

			// Each context value is parsed as an argument list, and the results are appended in
			// parameter order. Two values parsing to 2 and 1 URLs give one array of 3. An empty
			// value gives a 400.
			if(queryParams.containsKey(CONTEXT)) {
				for(String contextString:queryParams.get(CONTEXT)) {
					if(contextString == null || contextString.equals(""))
					{
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.contextMustNotBeEmpty"));
					}
					if(contextURLs == null)
					{
						contextURLs = Http.parseArgumentList(contextString);
					} else
					{
						String[] current = Http.parseArgumentList(contextString);
						String[] newContexts = new String[contextURLs.length + current.length];
						System.arraycopy(contextURLs, 0, newContexts, 0, contextURLs.length);
						System.arraycopy(current, 0, newContexts, contextURLs.length, current.length);
						contextURLs = newContexts;
					}
				}
			} else
			{
				// Used only when no context parameter is given. Every X-Jazz-Owning-Context header
				// is parsed and concatenated the same way.
				@SuppressWarnings("unchecked")
				Enumeration<String> contextStrings = request.getHeaders("X-Jazz-Owning-Context");
				if(contextStrings != null) {
					while(contextStrings.hasMoreElements())
					{
						String contextString = contextStrings.nextElement();
						if(contextURLs == null)
						{
							contextURLs = Http.parseArgumentList(contextString);
						} else
						{
							String[] current = Http.parseArgumentList(contextString);
							String[] newContexts = new String[contextURLs.length + current.length];
							System.arraycopy(contextURLs, 0, newContexts, 0, contextURLs.length);
							System.arraycopy(current, 0, newContexts, contextURLs.length, current.length);
							contextURLs = newContexts;
						}
					}
				}
			}

			// Optional. Only the first value is read, and a non-integer gives a 400 that quotes
			// the value.
			Integer describeStrategy = null;
			if (queryParams.containsKey(DESCRIBE_STRATEGY)) {
				String strategyStr = queryParams.get(DESCRIBE_STRATEGY)[0];
				try {
					describeStrategy = Integer.valueOf(strategyStr);
				} catch (NumberFormatException e) {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDescribeStrategy"), strategyStr));
				}
			}
			switch (httpMethod) {
			case GET:
			case HEAD:
				if (isPageRequest(queryParams)) { // So far, paging only supported for GET, not HEAD
					// Paging has been requested
					handlePageRequest(httpMethod, queryParams, response, request.getUserPrincipal().getName());
					return;
				}
				// Exactly one of query and history.query is allowed, each with a single value. A
				// baseline restriction is accepted only with history.query.
				if (queryParams.containsKey(QUERY)) {
					if(queryParams.containsKey(HISTORY_QUERY)) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneOfQueryOrHistoryQuery")); //$NON-NLS-1$
					}
					// Regular query parameter
					if (queryParams.get(QUERY).length > 1) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneQuery")); //$NON-NLS-1$
					}
					if(queryParams.containsKey(BASELINE)) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.BaselineRestrictionOnlyAllowedForHistoryQuery1"));
					}
					sparqlQuery = queryParams.get(QUERY)[0];
				} else if (queryParams.containsKey(HISTORY_QUERY)) {
					// History query parameter
					if (queryParams.get(HISTORY_QUERY).length > 1) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneQueryHistory"));
					}
					sparqlQuery = queryParams.get(HISTORY_QUERY)[0];
					// Switches to the live agent's history agent. The cast relies on
					// getLiveIndexAgent returning a LiveIndexAgent.
					indexAgent = ((LiveIndexAgent)indexAgent).getHistoryAgent();
					if(queryParams.containsKey(BASELINE))
					{
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.OnlyOneBaselineRestrictionMustBeSpecified"));
						}
						baselineURLs = Http.parseArgumentList(queryParams.get(BASELINE)[0]);
					}
				} else // No query, so regular error case
					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.noQueryParams")); //$NON-NLS-1$
				if (sparqlQuery == null || "".equals(sparqlQuery))   //$NON-NLS-1$
					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.QueryMustNoBeEmpty")); //$NON-NLS-1$
				break;
			case POST:
				// For POST, the branch depends on the prefix of the raw query string, not the
				// parsed map. "history.query" does not start with "query", so the checks cannot
				// overlap. The request body carries the SPARQL text.
				if (queryString.startsWith(QUERY)) {
					sparqlQuery = Http.getBody(request);
					if(queryParams.containsKey(BASELINE)) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.BaselineRestrictionOnlyAllowedForHistoryQuery2"));
					}
				} else if (queryString.startsWith(HISTORY_QUERY)) {
					sparqlQuery = Http.getBody(request);
					indexAgent = ((LiveIndexAgent)indexAgent).getHistoryAgent();
					if(queryParams.containsKey(BASELINE))
					{
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException("Must specify only one baseline restriction");
						}
						baselineURLs = Http.parseArgumentList(queryParams.get(BASELINE)[0]);
					}
				} else // No query parameter, so that's an error
					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.noQueryParams")); //$NON-NLS-1$
				break;

			default:
				throw new HttpMethodNotAllowedException();
			}
			// Runs after the agent is final, so the dates are checked against the agent that will
			// actually answer (the history agent for history queries).
			validateConditionalHeaders(request, indexAgent);
			if (sparqlQuery != null) {
				// The text with tabs as spaces is what both the parser and the provider receive;
				// tabs inside literals become spaces too. Newlines stay, since they end comments.
				sparqlQuery = sparqlQuery.replace("\t", " ");
				Query query = null;
				try {
					// Any parse failure is logged at debug level and returned to the client as a
					// 400 carrying the parser's message.
					query = QueryFactory.create(sparqlQuery, syntax);
				} catch(Exception e) {
					getLog().debug(Messages.getServerString("JenaRdfService.Exception.queryExecutionError"), e);
					throw new HttpBadRequestException(e.getMessage(), e);
				}

				// HEAD ends after a successful parse and the header checks, with a 200 and no
				// body.
				if (httpMethod == Http.Method.HEAD) {
					response.setStatus(HttpServletResponse.SC_OK); // Return 200;
					return;
				}

				IndexingContext indexingContext = indexingService.getIndexingContext();

				UUID[] allContexts = null;
				String appID = null;
				if (ShouldSecure) {
					IContextManagerService contextManagerService = getService(IContextManagerService.class);
					UUID[] contexts = null;
					if(contextURLs != null)
					{
						// Full URLs under the public repository URL or the Jazz Team Server URI
						// are reduced to local URIs before lookup. An unresolved context gives a
						// 400. A context the user is not in gives a 403, unless the user is in
						// JazzAdmins.
						allContexts = new UUID[contextURLs.length];
						int i=0;
						String repoURL = getPublicRepositoryURL();
						String jtsURI = getService(IServerDescriptionService.class).getJazzTeamServerURI();
						for(String contextURL:contextURLs)
						{
							if(Http.isCompleteRepoURL(repoURL, contextURL))
							{
								contextURL = Http.getLocalURI(repoURL, contextURL);
							} else if (Http.isCompleteRepoURL(jtsURI, contextURL))
							{
								contextURL = Http.getLocalURI(jtsURI, contextURL);
							} 
							allContexts[i] = getContextId(contextURL);
							if(allContexts[i] == null)
							{
								throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.contextNotMatched"), contextURL));
							}
							if(!contextManagerService.isUserInContext(allContexts[i]) && !request.isUserInRole("JazzAdmins"))
							{
								throw new HttpForbiddenException();
							}
							i++;
						}
					} 
					else
					{
						// With no explicit contexts, a non-admin is limited to their own contexts
						// plus the public ones. For JazzAdmins, allContexts stays null.
						if(!request.isUserInRole("JazzAdmins"))
						{
							contexts= contextManagerService.getAllUserContexts();
							UUID[] publicContexts = contextManagerService.getPublicContexts();
							allContexts = new UUID[contexts.length + publicContexts.length];
							System.arraycopy(contexts, 0, allContexts, 0, contexts.length);
							System.arraycopy(publicContexts, 0, allContexts, contexts.length, publicContexts.length);
						}
					}
					// Without an OAuth consumer, the app ID is the public context's UUID value.
					// With one, it is the indexing context's secure hash of the key. The pairing
					// is recorded with setConsumerKey.
					String consumerKey = getService(IOAuthProviderService.class).getCurrentConsumer();
					if (consumerKey == null) {
						// No OAuth consumer: use the public context
						appID = IContext.PUBLIC.getUuidValue();
					} else {
						// Secured under the OAuth context.
						appID = indexingContext.secureHash(consumerKey);
					}
					indexingContext.setConsumerKey(appID, consumerKey);
				} else
				{
					// With securing off, the provider receives neither a context list nor an app
					// ID.
					allContexts = null;
					appID = null;
				}

	            // Get header for query timeout and validate it
	            Long timeout = null;
	            // Optional per-query timeout. A value that does not parse as a long gives a 400
	            // that quotes the header.
	            String timeoutAsString = request.getHeader("X-Jazz-Query-Timeout");
	            try {
	                if (timeoutAsString != null) {
	                    timeout = Long.valueOf(timeoutAsString);
	                }
	            } catch (NumberFormatException e) {
	                throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidTimeoutHeader"), timeoutAsString));
	            }
	            
	        	//Get the lock for the optimization in the JenaTDB provider. If the lock is acquired wait for it to be released.
				IRDFService rdfService = getService(IRDFService.class);
				Lock rdfServiceReadLock = rdfService.getOptimizationLock().readLock();
				// Taken before the try so that the finally block unlocks only a lock that was
				// actually acquired. While another thread holds the optimization write lock, this
				// call blocks.
				rdfServiceReadLock.lock();
	
				try {
					//The content stream is closed after rendering has occurred
					queryContext = new QueryContext(response, getRepositoryContextRoot(), -1, getService(ICacheService.class), allContexts, indexAgent.isConsumerPrivate() ? appID : null, baselineURLs, request.getUserPrincipal().getName(), getService(IOAuthProviderService.class), cachedContentService, timeout);
					queryContext.setReturnSparqlResultXml(shouldReturnSparqlXml(request, uri));
					// The size parameter must have a single value that parses as an integer.
					// Either failure gives a 400.
					if(queryParams.get("size") != null) {
						if(queryParams.get("size").length > 1)
						{
							throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.mutliplePageSizes"));
						}
						try {
							int pageSize = Integer.parseInt(queryParams.get("size")[0]);
							queryContext.setPageSize(pageSize);
						} catch(NumberFormatException e) {
							throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.badPageSize"), e);
						}
					}
					queryContext.setDescribeStrategy(describeStrategy);
					// Checked while holding the read lock. A suspended indexing service gives a
					// 503.
					if (getService(IIndexingService.class).isSuspended()) {
						// If the indexing service is suspended, then any queries are meaningless
						throw new HttpServiceUnavailableException(Messages.getClientString("JenaQueryService.CannotQueryWhileSuspended")); //$NON-NLS-1$
					}
					// Last-Modified is the agent's last processed timestamp and is set before the
					// provider writes any output.
					Http.setLastModified(response, new Date(indexAgent.lastProcessedTimestamp()));
	
					JenaTdbProvider provider = (JenaTdbProvider)getService(IRDFService.class).getProvider(indexAgent.getIndex());
					provider.query(query, sparqlQuery, queryContext, contextURLs, indexingService, indexAgent, request);
	
				} catch(HttpServiceUnavailableException hsue) {
					throw hsue;
				} catch(HttpBadRequestException hbre) {
					// a bad page size
					throw hbre;
				} catch(Exception e) {
					getLog().error(Messages.getServerString("JenaRdfService.Exception.queryExecutionError"), e);
					throw new HttpInternalServerErrorException(e.getMessage(), e);
				} finally {
					rdfServiceReadLock.unlock();
				}
				// The output stream is closed only after the lock is released. A failure to close
				// it is ignored.
				try {
					if (queryContext != null) {
						queryContext.getOutputStream().close();
					}
				} catch (IOException e) {
					//ignore
				}
			} else
			{
				throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.BadQueryString")); //$NON-NLS-1$
			}
		} catch (JfsHttpException e) {
			getLog().debug("", e);
			if(indexAgent != null)
			{
				Http.setLastModified(response, new Date(indexAgent.lastProcessedTimestamp()));
			}
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (TeamRepositoryException e) {
			getLog().error("", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private boolean shouldReturnSparqlXml(
			HttpServletRequest request, String uri) {
		String acceptHeader = request.getHeader("Accept");
		if(acceptHeader == null || acceptHeader.equals(""))
		{
			return false;
		}
		else if (ContentTypes.CT_ANY_ANY.equals(acceptHeader)) {
			return false;
		} else {
			if(ContentTypes.isStrictContentTypeMatch("application/sparql-results+xml", acceptHeader)) {
				return true;
			}
			else {
				if(uri != null && uri.equals("ARQ/sprot"))
				{
					return true;
				}
				return false;

			}
		}
	}

	/**
	 * Rejects the request with a 503 when the agent cannot connect. Otherwise it checks a single
	 * date header. X-If-Modified-Since-XSD wins when present; only without it is If-Modified-Since
	 * read. A date that does not parse gives a 400. A date the agent has not fully processed gives
	 * a 412.
	 */
	private void validateConditionalHeaders(HttpServletRequest request, AbstractIndexAgent indexAgent) throws HttpBadRequestException, HttpPreconditionFailedException, HttpServiceUnavailableException {
		if (indexAgent.cannotConnect()) {
			// We cannot verify that the timestamp value given is valid, since the returned timestamp values will be bogus
			throw new HttpServiceUnavailableException(Messages.getClientString("JenaRdfService.Exception.connectError"));
		}
		// Check if the given "If-Modified-Since" headers are valid.  (Note that the HTTP specification has two types)
		Date ifModifiedDate;
		String header;
		if ((header = request.getHeader("X-If-Modified-Since-XSD")) != null) {
			// X-If-Modified-Since-XSD carries an XSD dateTime value.
			try {
				// The XSD value is compared as parsed, without the one-second allowance used for
				// the RFC 822 header.
				ifModifiedDate = new Date(DateFormatterUtil.parseTimeXSD(header).getTime());
			} catch (ParseException e) {
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDateValueForIfModifiedSinceXSD"), header), e); //$NON-NLS-1$
			}
			if (!indexAgent.hasProcessedAllChangeEventsUpUntil(ifModifiedDate.getTime())) {
				throw new HttpPreconditionFailedException(Messages.getClientString("JenaQueryService.GreaterDateValueForIfModifiedSinceXSD")); //$NON-NLS-1$
			}
		} else {
			if ((header = request.getHeader("If-Modified-Since")) != null) {
				try {
					ifModifiedDate = DateFormatterUtil.parseTimeRFC822(header);
				} catch (ParseException e) {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDateValueForIfModifiedSince"), header), e); //$NON-NLS-1$
				}
				// For example, a header of 10:00:00 is checked as 10:00:01.000, so an agent that
				// has processed events up to 10:00:00.700 still passes.
				if (!indexAgent.hasProcessedAllChangeEventsUpUntil(ifModifiedDate.getTime() + 1000L)) {
					// Add a 1 second grace period since HTTP dates have second resolution.
					throw new HttpPreconditionFailedException(Messages.getClientString("JenaQueryService.GreaterDateValueForIfModifiedSince")); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Returns normally only when both the token and the page are non-null. Either one missing
	 * gives a 400 with its own message.
	 */
	private void validatePagingParameters(String queryToken, String page) throws JfsHttpException {
		if (queryToken == null) {
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.QueryTokenMustBeProvided")); //$NON-NLS-1$
		}
		if (page == null) {
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.UnspecifiedPage3")); //$NON-NLS-1$
		}
	}
}
