/*
 * Carries the settings of one query request (repository root, limit, page size, context IDs,
 * consumer key, baseline URLs, user, timeout, dataset) and owns the stream that results are
 * written to. The inner ContextOutputStream sends output straight to the servlet response while it
 * stays under the response buffer, keeping an in-memory copy of it. It spills the rest into cached
 * content from the cached content service, and close copies that spill into the response. Until
 * that copy happens the output can still be discarded: after abort(), the next write or flush
 * resets everything and throws ContextOutputStreamAbortException. The abort flag lives on the
 * outer object, is read by the stream and is cleared by reset.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.query.Dataset;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class QueryContext {
    /**
     * Routes each write by comparing usedBytes with bufferSize. Below it, bytes go to servletOs
     * and to initialBufferOs; once it is reached and nothing is committed, they go to overflowOs.
     * E.g. with a response buffer of 8192, bufferSize is 8190, so single-byte writes 1 to 8190
     * reach the response directly and byte 8191 onward is spilled.
     */
    public class ContextOutputStream extends ServletOutputStream {

        /* (non-Javadoc)
         * @see java.io.OutputStream#close()
         */
        @Override
        public void close() throws IOException {
            // commit must run before servletOs is closed so the spilled bytes reach the response;
            // this is the only place the output is actually flushed.
            commit();
            // An overflow that commit did not copy out (nothing spilled, or an abort was pending)
            // is released here.
            if (cachedContent != null) {
                overflowOs.close();
                cachedContent.expired();
                cachedContent = null;
            }
            servletOs.close();
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#flush()
         */
        @Override
        public void flush() throws IOException {
            // A pending abort is raised here too, so a caller that flushes between writes learns
            // of it at once.
            if (abort)
                abortContextOutputStream();

            // actual flush is deferred until close is called
            // so no action done to servletOs
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(byte[] b) throws IOException {
            if (abort)
                abortContextOutputStream();

            // Once full and uncommitted, whole arrays are spilled without being counted in
            // usedBytes.
            if (bufferFull && !committed)
                overflowOs.write(b);
            else {
                // An array that crosses the limit is spilled whole, not split: e.g. with
                // bufferSize 10 and usedBytes 8, a 5-byte array makes usedBytes 13 and all 5 bytes
                // go to overflowOs, so the direct path stays under bufferSize.
                usedBytes += b.length;
                bufferFull = (usedBytes >= bufferSize);
                if (bufferFull && !committed)
                    overflowOs.write(b);
                else {
                    // initialBufferOs is null when bufferSize is zero or negative, or after commit
                    // has replayed it.
                    if (initialBufferOs != null)
                        initialBufferOs.write(b);
                    servletOs.write(b);
                }
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (abort)
                abortContextOutputStream();

            // The inherited OutputStream version writes each byte through write(int), so the
            // routing and the abort check there apply byte by byte.
            super.write(b, off, len);
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int b) throws IOException {
            if (abort)
                abortContextOutputStream();

            if (bufferFull && !committed)
                overflowOs.write(b);
            else {
                // Unlike write(byte[]), the byte that brings usedBytes up to bufferSize is still
                // written directly; only the bytes after it are spilled.
                usedBytes++;
                bufferFull = (usedBytes >= bufferSize);
                if (initialBufferOs != null)
                    initialBufferOs.write(b);
                servletOs.write(b);
            }
        }

        public ContextOutputStream(HttpServletResponse response,
                CachedContent cachedContent) throws IOException {
            // Two bytes under the container's buffer, e.g. 8192 gives 8190. A buffer of 2 or less
            // gives zero or less, so bufferFull starts true, every byte is spilled and no
            // in-memory copy is kept.
            bufferSize = response.getBufferSize() - 2;
            servletOs = response.getOutputStream();
            this.cachedContent = cachedContent;
            usedBytes = 0;
            bufferFull = (usedBytes >= bufferSize);
            // The stream takes over cachedContent: commit, close or reset expires it.
            overflowOs = cachedContent.getOutputStream();
            initialBufferOs = (bufferFull ? null : new ByteArrayOutputStream(
                    bufferSize));
            committed = false;
            statusCodeChanged = false;
        }

        /**
         * Once committed, an abort is ignored and writing goes on; otherwise the output is reset
         * and the exception unwinds the writer. Because reset clears the shared flag, one abort()
         * call causes one exception.
         */
        private void abortContextOutputStream() throws IOException {
            if (committed)
                return;

            reset();
            throw new ContextOutputStreamAbortException();
        }

        /**
         * With an abort pending it returns without copying or flushing, leaving close to release
         * the spill.
         */
        private void commit() throws IOException {
            if (abort)
                return;

            // The in-memory copy is set to null afterwards, so a second commit does not replay it
            // again.
            if (statusCodeChanged && initialBufferOs != null) {
                // rewrite the bytes already sent, now after the changed status code
                response.resetBuffer();
                byte[] bytes = initialBufferOs.toByteArray();
                servletOs.write(bytes);
                servletOs.flush();
                initialBufferOs = null;
            }
            // The spill stream is closed before its content is read back; setting committed then
            // stops further spilling and makes reset refuse.
            if (bufferFull && !committed) {
                overflowOs.close();
                overflowOs = null;
                InputStream is = cachedContent.getInputStream();
                try {
                    StreamUtil.copyAllBytes(is, servletOs);
                } finally {
                    // A failure while closing the input is ignored so the cached content is still
                    // expired.
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                cachedContent.expired();
                cachedContent = null;
                committed = true;
            }
            servletOs.flush();
        }

        /**
         * Discards everything written so far: the response buffer, the byte count, the spill
         * (expired and replaced by new cached content created as in getOutputStream) and the
         * in-memory copy, and clears statusCodeChanged and the shared abort flag. After commit the
         * spilled bytes are already in the response, so it throws instead.
         */
        public void reset() throws IOException {
            if (!committed) {
                response.resetBuffer();
                usedBytes = 0;
                bufferFull = (usedBytes >= bufferSize);
                overflowOs.close();
                cachedContent.expired();
                cachedContent = cachedContentService
                        .createCachedContent(-1L);
                overflowOs = cachedContent.getOutputStream();
                initialBufferOs = (bufferFull ? null
                        : new ByteArrayOutputStream(bufferSize));
                statusCodeChanged = false;
                abort = false;
            } else {
                throw new IllegalStateException(
                        "Cannot reset the context outputstream after it is committed");
            }
        }

        /**
         * Must be called before the response is committed; it makes commit reset the response
         * buffer and resend the bytes written directly so far.
         */
        public void setStatusCodeChanged() {
            if (response.isCommitted()) {
                throw new IllegalStateException(
                        "Attempt to change status code after response has been committed");
            }
            statusCodeChanged = true;
        }

        /**
         * Spill target; replaced on reset and set to null by commit.
         */
        private OutputStream overflowOs;
        /**
         * Copy of the bytes sent directly, kept so commit can resend them when the status changed.
         */
        private ByteArrayOutputStream initialBufferOs;
        private final ServletOutputStream servletOs;
        /**
         * Bytes counted against bufferSize; arrays spilled after the buffer filled are not
         * counted.
         */
        private int usedBytes;
        private boolean bufferFull;
        private boolean committed;
        private final int bufferSize;
        private CachedContent cachedContent;
        private boolean statusCodeChanged;
    }

    /**
     * Unchecked, so it passes through writer code that does not declare it; by the time it is
     * thrown the output has been reset.
     */
    public class ContextOutputStreamAbortException extends RuntimeException {

    }

    HttpServletResponse response;

    public QueryContext(HttpServletResponse response,
            String repositoryContextroot, int limit,
            ICacheService cacheService, UUID[] contextIDs,
            String consumerKey, String[] baselineURLs, String userId,
            IOAuthProviderService oAuthProviderService,
            ICachedContentService cachedContentService, Long timeOut) throws IOException {
        this.response = response;
        this.repositoryContextRoot = repositoryContextroot;
        this.limit = limit;
        this.cacheService = cacheService;
        this.contextIDs = contextIDs;
        this.appID = consumerKey;
        this.baselineURLs = baselineURLs;
        this.userId = userId;
        this.oAuthProviderService = oAuthProviderService;
        this.timeOut = timeOut;
        this.contextOutputStream = null;
        this.cachedContentService = cachedContentService;
    }

    /**
     * Only sets the flag; the stream acts on it at its next write or flush, unless it has already
     * committed.
     */
    public void abort() {
        this.abort = true;
    }

    public String getAppID() {
        return appID;
    }

    public String[] getBaselineURLs() {
        return baselineURLs;
    }

    public ICacheService getCacheService() {
        return cacheService;
    }

    public UUID[] getContextIDs() {
        return contextIDs;
    }

    /**
     * Asked from the OAuth provider service on each call, not taken from the stored consumer key.
     */
    public String getCurrentConsumer() {
        return oAuthProviderService.getCurrentConsumer();
    }

    public Dataset getDataset() {
        return dataset;
    }

    public Integer getDescribeStrategy() {
        return describeStrategy;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Created on first call and reused afterwards, so one query context owns one stream and one
     * cached content at a time.
     */
    public ContextOutputStream getOutputStream() throws IOException {
        if (contextOutputStream == null) {
            contextOutputStream = new ContextOutputStream(response,
                    cachedContentService
                            .createCachedContent(-1L));
        }
        return contextOutputStream;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getRepositoryContextRoot() {
        return repositoryContextRoot;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
    
    public Long getTimeOut() {
        return timeOut;
    }

    public String getUserId() {
        return userId;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public long getExecTime() {
        return execTime;
    }

    public boolean isPageSizeRequested() {
        return pageSizeRequested;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void setDescribeStrategy(Integer describeStrategy) {
        this.describeStrategy = describeStrategy;
    }

    /**
     * Records the call, so isPageSizeRequested tells an explicit value apart from the default of
     * 100.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        this.pageSizeRequested = true;
    }

    public void setReturnSparqlResultXml(boolean bool) {
        this.returnSparqlResultXml = bool;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public boolean shouldReturnSparqlResultXml() {
        return this.returnSparqlResultXml;
    }
    
    /**
     * The stream reset clears buffered and spilled output and the abort flag, then response.reset
     * also clears the status and headers. This creates the stream if none exists yet, and fails
     * with IllegalStateException once the stream has committed.
     */
    public void reset() throws IOException{
        getOutputStream().reset();
        getResponse().reset();
    }

    private int limit;
    private String repositoryContextRoot;
    private int pageSize = 100;
    private Integer describeStrategy = null;
    private boolean pageSizeRequested = false;
    private UUID[] contextIDs;
    private String appID;
    private String[] baselineURLs;
    private Dataset dataset;
    private String userId;
    private IOAuthProviderService oAuthProviderService;
    private boolean returnSparqlResultXml = false;
    private long waitTime = -1;
    private long execTime = -1;
    private Long timeOut;

    /**
     * Shared with ContextOutputStream, which checks it on every write, flush and commit and clears
     * it in reset.
     */
    boolean abort = false;

    private ContextOutputStream contextOutputStream;
    private ICacheService cacheService;
    final ICachedContentService cachedContentService;

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(super.toString());
        buffer.append("\n-repositoryContextRoot: ").append(repositoryContextRoot);
        // The timeout line is left out when no timeout was given.
        if(timeOut != null){
            buffer.append("\n-queryTimeOut: ").append(timeOut);
        }
        buffer.append("\n-limit: ").append(limit);
        buffer.append("\n-pageSize: ").append(pageSize);
        buffer.append("\n-pageSizeRequested: ").append(pageSizeRequested);
        buffer.append("\n-contextIDs: ");
        // A null array prints as [] just like an empty one.
        if(contextIDs != null){
            buffer.append('[');
            int max = contextIDs.length;
            for(int i=0; i<max; ++i){
                if(i>0) buffer.append(',');
                buffer.append(contextIDs[i]);
            }
            buffer.append(']');
        }else{ 
            buffer.append("[]");
        }
        buffer.append("\n-consumerKey: ").append(appID);
        buffer.append("\n-baselineURLs: ");
        if(baselineURLs != null){
            buffer.append('[');
            int max = baselineURLs.length;
            for(int i=0; i<max; ++i){
                if(i>0) buffer.append(',');
                buffer.append(baselineURLs[i]);
            }
            buffer.append(']');
        }else{ 
            buffer.append("[]");         
        }

        return buffer.toString();
    }
}
