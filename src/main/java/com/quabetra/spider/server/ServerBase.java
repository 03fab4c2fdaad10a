/*
 * Runs one HTTP request as a Runnable and feeds the body to a subclass. run calls Process up to
 * mRetryCount + 1 times. Each attempt resets state and notifies the listener in onStart. doRequest
 * then builds a connection from ConstructURL, ConstructPOST and addCustomConnectionInfo, sends a
 * GET, a form POST or a multipart body written through onAddMultiPartParams, and reads a 200, 201
 * or 206 body into data. A non-empty body goes to ProcessResponse, while exceptions and empty
 * bodies are mapped to response codes that decide whether run tries again; when the loop ends,
 * onFinished reports the last code to the listener.
 */
package com.quabetra.spider.server;

import android.text.TextUtils;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

public abstract class ServerBase implements Runnable
{
    /**
     * The listener is notified of start and finish through runnables posted by
     * QuabetraApp.postRunnable. When it is null, nothing is notified.
     */
    HttpRequestListener mListener = null;
    private int mReadTimeOut = HTTP_READ_TIMEOUT;
    private int mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
    /**
     * Counts extra attempts after the first, so the default of 5 allows up to six calls to
     * Process.
     */
    private int mRetryCount = 5;
    private boolean mZeroBytesAllowed = false;
    /**
     * Package-visible so subclasses can set it, as both request classes do with 500. After
     * doRequest it holds the HTTP status, and Process replaces it with codes such as 408 or 503
     * for failures.
     */
    int mResponseCode = 0;
    private int mTotalBytes = 0;
    /**
     * This is only a starting preference: doRequest forces a GET whenever ConstructPOST returns
     * null, whatever this flag says.
     */
    private boolean mDo_post = true;
    /**
     * When true, doRequest ignores the POST parameters and sends a multipart POST built by
     * onAddMultiPartParams.
     */
    boolean mMultiPart = false;
    private boolean mGzipEncoded = false;
    /**
     * When true, doRequest installs a default Authenticator before connecting.
     */
    protected boolean mDoBasicAuth = false;
    private boolean mResponseGzipped = false;
    /**
     * Set by a constructor or subclass, then overwritten by doRequest with any non-empty URL from
     * ConstructURL.
     */
    String mUrl = null;
    private String mPostParams = null;
    private String mContentType = "application/x-www-form-urlencoded;charset=utf-8";
    /**
     * onStart clears this at the beginning of every attempt, so it reflects only the latest
     * attempt.
     */
    private boolean isError = false;
    private String mResponse = null;

    /**
     * These two exist only during a multipart request. doRequest opens both before calling
     * onAddMultiPartParams and closes the writer afterwards, so the part-writing methods work only
     * from that hook.
     */
    private OutputStream outputStream;
    private PrintWriter mWriter;
    private String charset = "UTF-8";
    /**
     * One random boundary per instance, shared by every part and by the closing delimiter written
     * in doRequest.
     */
    private final String boundary = "Boundary-" + UUID.randomUUID();
    /**
     * Holds the whole response body after a successful read; ProcessResponse implementations read
     * it from here.
     */
    public byte[] data;

    private static final String LINE_FEED = "\r\n";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String GZIP = "gzip, deflate";

    /**
     * Both default timeouts are 60 seconds, given in milliseconds as HttpURLConnection expects.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 60 * 1000;
    private static final int HTTP_READ_TIMEOUT = 60 * 1000;

    private static final String POST = "POST";
    private static final String GET = "GET";
    private static final String DELETE = "DELETE";

    public ServerBase()
    {

    }

    public ServerBase(HttpRequestListener listener)
    {
        mListener = listener;
    }

    /**
     * A non-empty parameter string marks the request as a POST, but doRequest still decides from
     * ConstructPOST, which returns null unless overridden.
     */
    public ServerBase(String szUrl, String szParams)
    {
        mUrl = szUrl;
        if (szParams != null && szParams.length() > 0)
        {
            mPostParams = szParams;
            mDo_post = true;
        }
        else
        {
            mDo_post = false;
        }
    }

    public void addParam(StringBuilder sb, String key, String val)
    {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?') // not the first param?
        {
            sb.append("&");
        }
        sb.append(key);
        sb.append("=");
        try
        {
            // On UnsupportedEncodingException only the stack trace is printed, leaving "key=" with
            // no value.
            sb.append(URLEncoder.encode(val, "UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same separator rule as the String overload; an int needs no encoding.
     */
    public void addParam(StringBuilder sb, String key, int val)
    {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?') // not the first param?
        {
            sb.append("&");
        }
        sb.append(key);
        sb.append("=");
        sb.append(val);
    }

    /**
     * doRequest calls this after mWriter and outputStream are open and before the closing boundary
     * is written; subclasses add their parts here.
     */
    protected void onAddMultiPartParams() throws IOException
    {

    }

    /**
     * Writes one text part: the boundary line, its headers, a blank line, the value and a CRLF.
     * The flush makes sure it reaches the stream before anything written directly to outputStream.
     */
    public void addFormField(String name, String value)
    {
        mWriter.append("--" + boundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"" + name + "\"").append(
                LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        mWriter.append(LINE_FEED);
        mWriter.append(value).append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Unlike addFormField, this part starts with a CRLF before its boundary and ends without one;
     * the closing delimiter in doRequest begins with its own CRLF. The field name is fixed as
     * userfile, and .json is appended to the given name.
     */
    public void addJsonPart(String filename, String json)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n--" + boundary + "\r\n");
        sb.append("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + filename + ".json\"\r\n");
        sb.append("Content-Type: application/json;\r\n\r\n");
        sb.append(json);
        Debugging.d(TAG(), sb.toString());
        mWriter.append(sb);

        mWriter.flush();
    }

    public void addFilePart(String fieldName, String szName, File fileUpload) throws IOException
    {
        // An empty szName falls back to the file's own name.
        String fileName = TextUtils.isEmpty(szName) ? fileUpload.getName() : szName;

        mWriter.append("--" + boundary).append(LINE_FEED);
        mWriter.append(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                        + fileName + "\"").append(LINE_FEED);
        mWriter.append(
                "Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(
                LINE_FEED);
        mWriter.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // The headers must be flushed before the raw bytes go straight to outputStream; otherwise
        // the writer's buffered text would land after the file content.
        mWriter.flush();

        FileInputStream inputStream = new FileInputStream(fileUpload);
        try
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                // The file is copied in 4 KB chunks, bypassing the character writer so the bytes
                // are sent unchanged.
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        finally
        {
            inputStream.close();
        }

        // This trailing CRLF separates the file bytes from the next boundary.
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Writes a header line into the multipart body, not onto the HTTP connection, so it only
     * applies inside onAddMultiPartParams.
     */
    public void addHeaderField(String name, String value)
    {
        mWriter.append(name + ": " + value).append(LINE_FEED);
        mWriter.flush();
    }

    public void disableGzipEncoding()
    {
        mGzipEncoded = false;
    }

    /**
     * Set from the Content-Encoding response header; the bytes in data are stored exactly as read
     * from the stream.
     */
    public boolean isResponseGzipped()
    {
        return mResponseGzipped;
    }

    public void setListener(HttpRequestListener listener)
    {
        mListener = listener;
    }

    public boolean isSuccess()
    {
        return !isResponseError();
    }

    public boolean isResponseError()
    {
        return isError;
    }

    /**
     * Returns an empty string rather than null when no text was stored.
     */
    public String getResponeString()
    {
        if (mResponse != null)
            return mResponse;

        return "";
    }

    public void setResponeString(StringBuilder szResponse)
    {
        if (szResponse != null)
        {
            mResponse = szResponse.toString();
        }
    }

    /**
     * Both overloads always flag the error. The String overload keeps any earlier text when the
     * message is empty or null, as with an exception whose getMessage is null.
     */
    public void setErrorResponse(StringBuilder szResponse)
    {
        if (szResponse != null)
        {
            mResponse = szResponse.toString();
        }
        isError = true;
    }

    public void setErrorResponse(String szResponse)
    {
        if (!TextUtils.isEmpty(szResponse))
        {
            mResponse = szResponse;
        }
        isError = true;
    }

    public void setRetryCount(int count)
    {
        mRetryCount = count;
    }

    public void setConnectTimeout(int timeout)
    {
        mConnectTimeOut = timeout;
    }

    public void setReadTimeout(int timeout)
    {
        mReadTimeOut = timeout;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public int getTotalBytes()
    {
        return mTotalBytes;
    }

    /**
     * Joins the URL and POST strings. With the default ConstructPOST, Java string concatenation
     * appends the text null after the URL.
     */
    public String key()
    {
        String s = ConstructURL();
        s += ConstructPOST();
        return s;
    }

    public int hashCode()
    {
        String s = key();
        return s.hashCode();
    }

    /**
     * Compares the stored mUrl and mPostParams, treating two nulls as equal. doRequest rewrites
     * both fields, so the result can change once a request has run.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof ServerBase))
            return false;

        ServerBase rhs = (ServerBase) other;
        boolean urlsEqual = (rhs.mUrl != null && mUrl != null ? rhs.mUrl.equals(mUrl) : rhs.mUrl == mUrl);
        boolean paramsEqual = (rhs.mPostParams != null && mPostParams != null ? rhs.mPostParams.equals(mPostParams) : rhs.mPostParams == mPostParams);
        return urlsEqual && paramsEqual;
    }

    /**
     * A failed attempt is retried only for 408, 503, 204 and 406; any other code, such as 404 or
     * 500, ends the loop at once. For example, an SSL handshake failure sets 406 and is retried
     * without a warning.
     */
    public void run()
    {
        try
        {
            int retries = mRetryCount + 1;
            while (retries > 0 && !Process(mDo_post))
            {
                if (mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                {
                    Debugging.w(TAG(), "Request timed out.");
                }
                else if (mResponseCode == HttpURLConnection.HTTP_UNAVAILABLE)
                {
                    Debugging.w(TAG(), "Server unavailable.");
                }
                else if (mResponseCode == HttpURLConnection.HTTP_NO_CONTENT)
                {
                    Debugging.w(TAG(), "No content returned.");
                }
                else if (mResponseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
                {
                    // retry silently
                }
                else
                {
                    break;
                }
                --retries;
            }
            // Reports the last attempt's code once, after every retry is spent or the loop ends.
            onFinished(mResponseCode);
        }
        catch (Exception e)
        {
            Debugging.reportError(e);
        }
    }

    /**
     * Subclasses override this to build the URL per request, as RequestWinningDeals does. A
     * non-empty result replaces mUrl in doRequest.
     */
    protected String ConstructURL()
    {
        if (mUrl != null && mUrl.length() > 0)
        {
            return mUrl;
        }
        else
        {
            return "";
        }
    }

    /**
     * Returning null makes doRequest send a GET. A non-null string, even an empty one, keeps a
     * POST possible when mDo_post is true.
     */
    protected String ConstructPOST()
    {
        return null;
    }

    /**
     * This hook runs after the standard headers are set and before the method and body, so a
     * subclass can add request properties such as Range.
     */
    protected void addCustomConnectionInfo(HttpURLConnection urlConnection)
    {

    }

    /**
     * Returns true only when the attempt finished: a non-empty body was passed to ProcessResponse,
     * or an empty one is allowed. The value ProcessResponse returns is ignored.
     */
    private boolean Process(boolean do_post)
    {
        try
        {
            onStart(); //update progress bar
            mTotalBytes = doRequest(ConstructURL(), do_post, ConstructPOST());
            Debugging.d(TAG(), "bytes returned=" + mTotalBytes);
            if (mTotalBytes > 0)
            {
                ProcessResponse();
                return true;
            }
            else if (mZeroBytesAllowed)
            {
                return true;
            }
            else
            {
                // An empty result with no status, or with 400, becomes 204 so that run retries it.
                // For example, an empty URL makes doRequest return 0 with the code still 0 on a
                // first attempt. Other statuses such as 404 are kept and stop the loop.
                if (mResponseCode <= 0 || mResponseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    mResponseCode = HttpURLConnection.HTTP_NO_CONTENT;
                }
                // not the best place to conclude zero byte error without knowing it mResponseCode is 200, 201, or 100
                // doRequest might catch the problem already
                isError = true;
            }
        }
        catch (SocketTimeoutException ste)
        {
            // SocketTimeoutException and SSLHandshakeException are subclasses of IOException, so
            // their handlers must come before the IOException one. This 408 code makes run retry.
            mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            Debugging.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
            setErrorResponse("Request timed out.  Please try again.");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            // A bad URL maps to 500, which run does not retry.
            mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            Debugging.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
            isError = true;
        }
        catch (SSLHandshakeException sne)
        {
            // run retries 406 without logging a warning.
            mResponseCode = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
            Debugging.w(TAG(), sne);
            setErrorResponse("Security exception.  Please check your connection and try again.");
        }
        catch (IOException e)
        {
            // Any other I/O failure maps to 503, which run retries.
            mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
            Debugging.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
            setErrorResponse("Unable to to complete request, server is unavailable.  Please check your connection.");
            Debugging.w(TAG(), e);
        }
        catch (OutOfMemoryError e)
        {
            // Leaves mResponseCode unchanged, so whether run retries depends on the code doRequest
            // last stored.
            Debugging.w(TAG(), e);
            isError = true;
        }
        catch (Exception e)
        {
            // The code is left as it was here too, so a retry happens only if the earlier status
            // was one run retries.
            Debugging.reportError(e);
            setErrorResponse("Unknown error.  Please check your connection and try again.");
        }

        return false;
    }

    /**
     * Holds one read chunk and the number of valid bytes in it.
     */
    private static class Buffer
    {
        byte[] buffer = null;
        int bytes = 0;
    }

    /**
     * Returns the number of body bytes stored in data. It returns 0 when the URL is empty, the
     * status is not 200, 201 or 206, or memory ran out while reading.
     */
    private int doRequest(String szURL, boolean do_post, String szParams) throws IOException
    {
        int nBytesRead = 0;
        final int lenBuf = 8 * 1024; // read buffer size

        // A non-empty URL from ConstructURL replaces mUrl; an empty one keeps the URL set earlier.
        if (szURL != null && szURL.length() > 0)
        {
            mUrl = szURL;
        }

        if (mUrl == null || mUrl.length() == 0)
            return 0;

        // A null parameter string forces a GET even when do_post is true.
        if (szParams != null)
        {
            mPostParams = szParams;
        }
        else
        {
            mPostParams = "";
            do_post = false;
        }

        Debugging.d(TAG(), mUrl);
        Debugging.d(TAG(), mPostParams);

        if (mDoBasicAuth)
        {
            // Authenticator.setDefault applies to the whole process, so it stays in effect for
            // later connections. When no user id or client id is stored, CreateAccount runs
            // synchronously inside the callback and the values are read again.
            Authenticator.setDefault(new Authenticator()
                                     {
                                         protected PasswordAuthentication getPasswordAuthentication()
                                         {
                                             String userid = Utils.getUserid();
                                             String clientId = Utils.getClientId();

                                             if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(clientId))
                                             {
                                                 CreateAccount account = new CreateAccount(null);
                                                 account.run();
                                                 userid = Utils.getUserid();
                                                 clientId = Utils.getClientId();
                                             }

                                             return new PasswordAuthentication(userid, clientId.toCharArray());
                                         }
                                     }
            );
        }
        URL url = new URL(mUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("X-Quabetra-Version", Utils.getVersionName());
        urlConnection.setConnectTimeout(mConnectTimeOut);
        urlConnection.setReadTimeout(mReadTimeOut);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        if (mGzipEncoded)
        {
            urlConnection.setRequestProperty(ACCEPT_ENCODING, GZIP);
        }
        if (mContentType.length() > 0)
        {
            urlConnection.setRequestProperty(CONTENT_TYPE, mContentType);
        }
        // Called before the method is chosen and before any body stream is opened, because
        // HttpURLConnection rejects new request properties once connected.
        addCustomConnectionInfo(urlConnection);

        if (mMultiPart)
        {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(POST);

            // Replaces the form content type set above with one that names the boundary.
            urlConnection.setRequestProperty(CONTENT_TYPE,
                                             "multipart/form-data; boundary=" + boundary);

            outputStream = urlConnection.getOutputStream();
            // The autoflush writer shares outputStream, so text parts and raw file bytes stay in
            // call order as long as each writer step is flushed.
            mWriter = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

            onAddMultiPartParams();
            StringBuilder sb = new StringBuilder();
            // The closing delimiter ends with -- after the boundary. Closing the writer also
            // closes the request body stream.
            sb.append("\r\n--" + boundary + "--\r\n");
            Debugging.d(TAG(), sb.toString());
            mWriter.append(sb);
            mWriter.flush();
            mWriter.close();
        }
        else
        {

            if (do_post && mPostParams != null)
            {
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod(POST);

                // A POST with empty parameters sends no body.
                if (!TextUtils.isEmpty(mPostParams))
                {
                    OutputStream os = urlConnection.getOutputStream();
                    // getBytes here uses the platform default charset.
                    os.write(mPostParams.getBytes());
                }
            }
            else
            {
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod(GET);
            }
        }

        // getResponseCode sends the request if it has not gone yet and blocks for the status line.
        mResponseCode = urlConnection.getResponseCode();

        InputStream is = null;
        switch (mResponseCode)
        {
            // Only these three statuses have their body read. Any other status leaves is null, so
            // the connection is closed and 0 is returned.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_PARTIAL:
                // if mResponseCode is HTTP_PARTIAL, then it is already ready to read starting at returned Range Field
                is = urlConnection.getInputStream();
                break;
        }

        if (is != null)
        {
            // Read the headers before reading the body
            processResponseHeaders(urlConnection.getHeaderFields());

            mResponseGzipped = "gzip".equalsIgnoreCase(
                    urlConnection.getContentEncoding());

            ArrayList<Buffer> listOfBuffers = null;
            BufferedInputStream bis = null;

            try
            {
                bis = new BufferedInputStream(is, lenBuf);
                listOfBuffers = new ArrayList<Buffer>();
                nBytesRead = 0;
                // Starting n at lenBuf makes the loop run at least once. A read of 0 adds nothing,
                // and reading continues until end of stream returns -1.
                int n = lenBuf;
                // OutOfMemoryError is caught below
                while (n != -1)
                {
                    byte[] buffer = new byte[lenBuf];
                    n = bis.read(buffer, 0, lenBuf);
                    if (n > 0)
                    {
                        Buffer bb = new Buffer();
                        bb.buffer = buffer;
                        bb.bytes = n;
                        nBytesRead += bb.bytes;
                        listOfBuffers.add(bb);
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                // On running out of memory, the partial body is dropped and 0 bytes are reported,
                // which Process treats as an empty response.
                e.printStackTrace();
                nBytesRead = 0;
                listOfBuffers = null;
            }

            finally
            {
                // The stream and connection are closed here whether reading finished or failed.
                if (bis != null)
                    bis.close();
                urlConnection.disconnect();
            }

            if (nBytesRead > 0 && listOfBuffers != null)
            {
                try
                {
                    // Chunks are copied in order into one array of exactly nBytesRead bytes. Each
                    // chunk is released after copying to lower peak memory.
                    data = new byte[nBytesRead];
                    int nOffset = 0;
                    for (int index = 0; index < listOfBuffers.size(); ++index)
                    {
                        Buffer bufLocal = listOfBuffers.get(index);
                        for (int i = 0; i < bufLocal.bytes && nOffset < nBytesRead; ++i)
                            data[nOffset++] = bufLocal.buffer[i];
                        bufLocal.buffer = null;
                    }
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                    // Reporting 0 keeps Process from handing a partial body to ProcessResponse.
                    nBytesRead = 0; // no response to process
                }
            }
        }
        else
        {
            urlConnection.disconnect();
        }
        return nBytesRead;
    }

    private void processResponseHeaders(Map<String, List<String>> headers)
    {

    }

    /**
     * Logs every response header at error level, but only when Debugging.Enabled is set.
     */
    protected void dumpHeaders(Map<String, List<String>> map)
    {
        if (Debugging.Enabled)
        {
            Debugging.e(TAG(), "dumpHeaders");
            Set keys = map.keySet();
            Iterator iterator = keys.iterator();
            String key = "";
            while (iterator.hasNext())
            {
                key = (String) iterator.next();
                Debugging.e(TAG(), key + "=" + map.get(key));
            }
        }
    }

    /**
     * The default does nothing. Process calls it only for a non-empty body and ignores the
     * returned value.
     */
    public boolean ProcessResponse() throws EOFException
    {
        return false;
    }

    /**
     * Runs at the start of every attempt. It clears the byte count and error flag, then posts the
     * listener's start notice through QuabetraApp.postRunnable; listener exceptions are printed
     * and swallowed.
     */
    private void onStart()
    {
        mTotalBytes = 0;
        isError = false;
        QuabetraApp.postRunnable(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (mListener != null)
                    {
                        mListener.onStartProgress(ServerBase.this);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * resultCode is final because the posted runnable reads it later, after run has returned.
     */
    private void onFinished(final int resultCode)
    {
        QuabetraApp.postRunnable(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (mListener != null)
                    {
                        mListener.onFinishedProgress(ServerBase.this, resultCode);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tag used for every log line of the request.
     */
    protected abstract String TAG();
}
