/*
 * Performs one-shot HTTP GET and POST requests and turns each reply or failure into an HttpResult.
 * getAsync and postAsync pick the thread. From the main thread they run the request in an
 * AsyncTask and deliver the result back on the main thread; from any other thread they run it
 * inline. executeGet and executePost each build a fresh DefaultHttpClient with two interceptors: a
 * request interceptor that asks for gzip and sets a statically cached User-Agent, and a response
 * interceptor that wraps gzip-encoded bodies in GzipEntity. The body is read fully into the
 * HttpResult before the client's connection manager is shut down, and any Exception becomes an
 * HttpResult with status 666.
 */
package net.cyronor.android.g3watchdog.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.util.Util;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * General helper for simple HTTP GET and POST requests, with gzip support.
 */
public final class HttpHelper
{
    /**
     * Content format.
     */
    public static final class ContentFormat
    {
        /**
         * Selects the MIME type of a POST body in executePost: CSV sends text/csv, while JSON and
         * any unrecognized value send application/json.
         */
        public static final int CSV = 1;
        public static final int JSON = 2;
    }

    /**
     * Response callback functor to notify caller when a network event response
     * is available.
     */
    public static interface ResponseCallback
    {
        /**
         * Called when a HTTP response is available, OR a network error has
         * occurred (host not found, timeout, etc).
         *
         * @param result Result returned by the HTTP operation. Note that
         *               a network error (host not found, timeout, etc) is
         *               signalled by an internal {@link HttpResult#statusCode}.
         */
        void onResponse(HttpResult result);
    }

    /**
     * Holds one outcome, either a parsed response or a network failure. Both constructors derive
     * ok from statusCode through isErrorStatus, and both leave string fields as empty strings
     * rather than null, so callers can print or compare them without null checks.
     */
    public static final class HttpResult
    {
        /**
         *  False if {@link #statusCode} corresponds to an error; also false
         *  for network errors, see {@link #statusCode}.
         */
        public boolean ok;

        /**
         *  Standard HTTP status code or the internal network error code 666.
         *  The network error code signals an IO error which happened before
         *  a status code is available.
         */
        public int statusCode;

        /**
         *  Status message text. Note that if a network error occurred
         *  (see {@link #statusCode}) the message text will explain which error
         *  happened, e.g. "Can't POST http://host.example/foobar: host not found".
         */
        public String statusMsg;

        public String contentType;
        public String content;
        
        /**
         * A null message becomes an empty string, and content type and content stay empty because
         * no response was received.
         */
        private HttpResult(int statusCode, String statusMsg)
        {
            this.statusCode = statusCode;
            this.ok = !isErrorStatus(statusCode);
            this.statusMsg = statusMsg == null ? "" : statusMsg;
            this.contentType = "";
            this.content = "";
        }

        public HttpResult(String errorMsg)
        {
            // Example: a host lookup failure in executeGet yields statusCode 666, ok false and a
            // message such as "Can't GET <url>: <exception>".
            this(666, errorMsg);
        }
        
        public HttpResult(HttpResponse httpResp)
        {
            // The status line, the first Content-Type header and the whole body are all taken from
            // the response here; the body stream is consumed, so this must run before the client
            // is shut down.
            StatusLine sl = httpResp.getStatusLine();
            statusCode = sl.getStatusCode();
            ok = !isErrorStatus(statusCode);

            String s = sl.getReasonPhrase();
            this.statusMsg = s == null ? "" : s; 

            Header  h = httpResp.getFirstHeader(HTTP.CONTENT_TYPE);
            this.contentType = h == null ? "" : h.getValue();

            try
            {
                content = readContent(httpResp);
            }
            catch (IOException e)
            {
                // A failure while reading the body keeps the status fields, so ok can be true
                // while content is empty.
                content = "";
            }
        }

        @Override
        public String toString()
        {
            return String.format(
                    "<Result ok: %s, statusCode: %s, statusMsg: \"%s\", "
                    + "contentType: \"%s\", content: \"%s\">",
                    ok, statusCode, statusMsg, contentType, content);
        }

        // 666 and 667 are internal error codes
        private static boolean isErrorStatus(int statusCode)
        {
            // Both internal codes count as errors, as does the whole 4xx and 5xx range; e.g. 404
            // and 503 give true, while 200 and 302 give false.
            return statusCode == 666 ||
                    statusCode == 667 ||
                    (statusCode >= 400 && statusCode <= 599);
        }

        /**
         * Returns an empty string when the response has no entity. Bytes are decoded with
         * InputStreamReader's default charset; if the response interceptor wrapped the entity,
         * getContent already yields decompressed bytes.
         */
        private static String readContent(HttpResponse httpResp)
                throws IOException
        {
            HttpEntity entity = httpResp.getEntity();
            if (entity == null)
            {
                return "";
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    entity.getContent()));
            StringBuilder text = new StringBuilder();
            String line;
            
            try
            {
                // Lines are rejoined with single '\n' separators, so line endings are normalized
                // and a trailing newline is dropped: "a\r\nb\n" becomes "a\nb".
                while ((line = br.readLine()) != null)
                {
                    if (text.length() > 0)
                    {
                        text.append('\n');
                    }
                    text.append(line);
                }
            }
            finally
            {
                // Closing the reader also closes the entity stream, and the finally block makes
                // this happen even when reading fails midway.
                br.close();
            }

            return text.toString();
        }
    }

    // ---------------------------------------------------------------------------

    private static String userAgent = null;

    /**
     * Chooses the thread by comparing the caller's looper with the main looper. On the main thread
     * the GET runs in an AsyncTask and the callback fires from onPostExecute on the main thread.
     * On any other thread, including one with no looper where myLooper is null, the GET runs
     * synchronously and the callback fires before this method returns. A null callback simply
     * discards the result.
     */
    public static void getAsync(final Context ctx,
                                final String url,
                                final ResponseCallback callback)
    {
        HttpResult httpResp;

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            AsyncTask<Void, Void, HttpResult> asyncTask =
                    new AsyncTask<Void, Void, HttpResult>()
                    {
                        @Override
                        protected HttpResult doInBackground(Void... params)
                        {
                            return executeGet(ctx, url);
                        }

                        @Override
                        protected void onPostExecute(HttpResult result)
                        {
                            if (callback != null)
                            {
                                callback.onResponse(result);
                            }
                        }
                    };
            // execute returns at once; the result arrives later through onPostExecute.
            asyncTask.execute();
        }
        else
        {
            httpResp = executeGet(ctx, url);
            if (callback != null)
            {
                callback.onResponse(httpResp);
            }
        }
    }

    /**
     * Does not throw Exception: failures in client setup, in the request or in reading the reply
     * are all turned into an HttpResult with status 666 and a "Can't GET url: exception" message.
     */
    private static HttpResult executeGet(final Context ctx, String url)
    {
        try
        {
            // A new client is built for each call, so interceptors and connections are not shared
            // between requests; the finally block below releases it.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            // Add interceptors to support gzip
            httpClient.addRequestInterceptor(new HttpRequestInterceptor()
            {
                public void process(HttpRequest req, HttpContext httpCtx)
                {
                    // An Accept-Encoding header that is already present is kept; otherwise gzip is
                    // advertised, and the response interceptor then undoes the encoding.
                    if (!req.containsHeader("Accept-Encoding"))
                    {
                        req.addHeader("Accept-Encoding", "gzip");
                    }

                    // userAgent is a static cache shared with executePost. The first request that
                    // finds it null builds it from the device maker, model, Android release, app
                    // version and an install id from AnalyticsUtil, and every later request reuses
                    // it.
                    if (userAgent == null)
                    {
                        String installId = AnalyticsUtil.getInstance(ctx)
                                .getOrCreateInstallId(false);
                        userAgent = String.format("Apache-HttpClient (%s %s;"
                                + " Android %s; 3GW %s; %s)",
                                Build.MANUFACTURER, Build.MODEL,
                                Build.VERSION.RELEASE,
                                Util.getAppVersion(),
                                installId);
                    }
                    // setHeader replaces any User-Agent header already on the request rather than
                    // adding a second one.
                    req.setHeader(HTTP.USER_AGENT, userAgent);
                }
            });

            httpClient.addResponseInterceptor(new HttpResponseInterceptor()
            {
                public void process(final HttpResponse httpResp, 
                                    final HttpContext httpCtx)
                {
                    HttpEntity entity = httpResp.getEntity();
                    // A response without an entity, or whose entity declares no Content-Encoding,
                    // is left untouched.
                    Header contentEnc = entity == null ? null : entity.getContentEncoding();
                    
                    if (contentEnc != null)
                    {
                        for (HeaderElement he : contentEnc.getElements())
                        {
                            // Element names are compared case-insensitively, so "GZIP" also
                            // matches; the early return stops a second element from wrapping the
                            // entity twice.
                            if (he.getName().equalsIgnoreCase("gzip"))
                            {
                                httpResp.setEntity(new GzipEntity(
                                        httpResp.getEntity()));
                                return;
                            }
                        }
                    }
                }
            });
            
            HttpGet req = new HttpGet(url);
            try
            {
                HttpResponse httpResp = httpClient.execute(req);

                // HttpResult reads the whole body here, so the content is already in memory when
                // the finally block shuts the connection manager down.
                return new HttpResult(httpResp);
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch (Exception e)
        {
            // The exception's toString is embedded, so the message names both the URL and the kind
            // of failure.
            return new HttpResult(String.format(
                    "Can't GET %s: %s", url, e));
        }
    }

    /**
     * Follows the same threading rules as getAsync. The body is always gzip-compressed because
     * compression is passed as true.
     */
    public static void postAsync(final Context ctx,
                                 final String url,
                                 final String content,
                                 final int format,
                                 final ResponseCallback callback)
    {
        HttpResult httpResp;

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            AsyncTask<Void, Void, HttpResult> asyncTask =
                    new AsyncTask<Void, Void, HttpResult>()
                    {
                        @Override
                        protected HttpResult doInBackground(Void... params)
                        {
                            return executePost(ctx, url, content, format, true);
                        }

                        @Override
                        protected void onPostExecute(HttpResult result)
                        {
                            if (callback != null)
                            {
                                callback.onResponse(result);
                            }
                        }
                    };
            asyncTask.execute();
        }
        else
        {
            httpResp = executePost(ctx, url, content, format, true);
            if (callback != null)
            {
                callback.onResponse(httpResp);
            }
        }
    }

    /**
     * Package-visible variant that can also send an uncompressed body. With compression true, the
     * request declares Content-Encoding gzip and the body is the gzipped UTF-8 form of content;
     * with false, the raw bytes are sent. Any Exception, including one raised by a null content,
     * becomes a 666 result with a "Can't POST" message.
     */
    static HttpResult executePost(final Context ctx, 
                                   String url, 
                                   String content, 
                                   int format,
                                   final boolean compression)
    {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            // Add interceptors to support gzip
            httpClient.addRequestInterceptor(new HttpRequestInterceptor()
            {
                public void process(HttpRequest req, HttpContext httpCtx)
                {
                    // Content-Encoding is declared only when the body below is actually gzipped,
                    // which keeps the header and the body consistent.
                    if (compression && !req.containsHeader(HTTP.CONTENT_ENCODING))
                    {
                        req.addHeader(HTTP.CONTENT_ENCODING, "gzip");
                    }
                    if (!req.containsHeader("Accept-Encoding"))
                    {
                        req.addHeader("Accept-Encoding", "gzip");
                    }

                    if (userAgent == null)
                    {
                        String installId = AnalyticsUtil.getInstance(ctx)
                                .getOrCreateInstallId(false);
                        userAgent = String.format("Apache-HttpClient (%s %s;"
                                + " Android %s; 3GW %s; %s)",
                                Build.MANUFACTURER, Build.MODEL,
                                Build.VERSION.RELEASE,
                                Util.getAppVersion(), installId);
                    }
                    req.setHeader(HTTP.USER_AGENT, userAgent);
                }
            });

            httpClient.addResponseInterceptor(new HttpResponseInterceptor()
            {
                public void process(final HttpResponse httpResp, 
                                    final HttpContext httpCtx)
                {
                    HttpEntity entity = httpResp.getEntity();
                    Header contentEnc = entity == null ? null : entity.getContentEncoding();
                    
                    if (contentEnc != null)
                    {
                        for (HeaderElement he : contentEnc.getElements())
                        {
                            if (he.getName().equalsIgnoreCase("gzip"))
                            {
                                httpResp.setEntity(new GzipEntity(
                                        httpResp.getEntity()));
                                return;
                            }
                        }
                    }
                }
            });
            
            HttpPost httpPost = new HttpPost(url);

            // Entity
            String mimeType;

            // Example: format 1 sends "text/csv", while 2 or any other number, such as 0, sends
            // "application/json".
            switch (format)
            {
                case ContentFormat.CSV:
                    mimeType = "text/csv";
                    break;
                case ContentFormat.JSON:
                default:
                    mimeType = "application/json";
                    break;
            }

            ByteArrayInputStream bais;

            // Gzip the body when compression is requested
            if (compression)
            {
                // The entity length is the compressed size, so the declared length matches the
                // bytes actually sent.
                byte[] bytes = gzipCompress(content);
                bais = new ByteArrayInputStream(bytes);
                InputStreamEntity entity = new InputStreamEntity(bais,
                        bytes.length);
                entity.setContentType(mimeType);
                httpPost.setEntity(entity);
            }
            else
            {
                // getBytes uses the platform default charset here, while the compressed path
                // encodes as UTF-8 in gzipCompress.
                byte[] bytes = content.getBytes();
                bais = new ByteArrayInputStream(bytes);
                InputStreamEntity entity = new InputStreamEntity(bais,
                        bytes.length);
                entity.setContentType(mimeType);
                httpPost.setEntity(entity);
            }

            try
            {
                HttpResponse httpResp = httpClient.execute(httpPost);
                return new HttpResult(httpResp);
            }
            finally
            {
                // Runs after HttpResult has read the body, as in executeGet.
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch (Exception e)
        {
            return new HttpResult(String.format(
                    "Can't POST %s: %s", url, e));
        }
    }

    /**
     * Encodes source as UTF-8 and gzips it in memory. close must run before toByteArray: it
     * finishes the deflater and writes the gzip trailer, and reading the buffer earlier would
     * return an incomplete stream.
     */
    private static byte[] gzipCompress(String source) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        try
        {
            gos.write(source.getBytes("UTF-8"));
        }
        finally
        {
            gos.close();
        }
        return baos.toByteArray();
    }

    /**
     * Presents a gzip-encoded response entity as plain bytes. HttpEntityWrapper delegates every
     * other property to the wrapped entity.
     */
    private static final class GzipEntity extends HttpEntityWrapper
    {
        public GzipEntity(HttpEntity wrappedEntity)
        {
            super(wrappedEntity);
        }

        @Override
        public InputStream getContent() throws IOException
        {
            // Each call builds a new GZIPInputStream over the wrapped stream, which decompresses
            // as it is read.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        /**
         * The wrapped entity's length counts compressed bytes, so it cannot be passed through as
         * the length of the decompressed content.
         */
        @Override
        public long getContentLength()
        {
            // length of ungzipped content is not known
            return -1;
        }
    }
}
