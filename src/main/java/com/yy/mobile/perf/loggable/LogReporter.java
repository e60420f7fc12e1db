/*
 * Serialises error and common log records to JSON with Gson and posts them gzip-compressed to a
 * log server whose address can be overridden by the perf.log.url system property. Each send method
 * builds a RequestEntity naming the project and store, registers the record's custom type adapter,
 * and runs the post on PerfTaskExecutor so the caller never blocks. postByUrlConn does the HTTP
 * exchange, counts a 200 reply whose JSON code is 1000 as success, and passes every other outcome
 * to the optional Callback.
 */
package com.yy.mobile.perf.loggable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;
import com.yy.mobile.perf.loggable.model.RequestEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class LogReporter {
    private static final String TAG = "LogReporter";

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private final static String LOG_SERVER_URL = System.getProperty("perf.log.url", "https://cloud-log.logs.example/api/log/zipPut");

    private final static String logProjectName = "client-logs";
    private final static String errLogStoreName = "errlog";
    private  final static String commonLogStoreName = "normal_log";
    /**
     * The platform default verifier, applied to every HTTPS connection opened here.
     */
    private static HostnameVerifier sHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Cached by getSocketFactory; stays null while creation keeps failing.
     */
    private static SSLSocketFactory sSocketFactory;

    /**
     * send error log
     *
     * @param logData
     */
    public void send(final LogData logData) {
        // The work runs off the caller's thread; send returns at once and failures are only
        // logged.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    RequestEntity requestEntity = new RequestEntity();
                    requestEntity.project = logProjectName;
                    requestEntity.logStore = errLogStoreName;
                    requestEntity.region = "cn-shenzhen";
                    requestEntity.addContentItem(logData);
                    // The adapter is registered for the exact generic type
                    // LogData.InfoList<InfoItem>, so Gson applies it only where that type is
                    // declared.
                    Gson gson =  new GsonBuilder()
                            .registerTypeAdapter(new TypeToken<LogData.InfoList<InfoItem>>(){}.getType(),
                                    new LogData.InfoListTypeAdapter()).create();

                    String reqJsonString =   gson.toJson(requestEntity);

                    // No callback is passed, so the outcome shows only in the log.
                    String result = postByUrlConn(LOG_SERVER_URL,reqJsonString,null);
                    Log.i(TAG,"Log post result:%s", result);
                } catch (IOException e) {
                    Log.e(TAG,e, "Log post error:%s",e.getMessage());
                }
            }
        };
        PerfTaskExecutor.instance().execute(runnable, 0);
    }

    /**
     * send common log
     *
     * @param commonLogData
     */
    public void sendCommonLog(final CommonLogData commonLogData, final Callback callback) {
        // Same flow as send but into the common-log store, with the caller's callback passed
        // through to receive the result.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    RequestEntity requestEntity = new RequestEntity();
                    requestEntity.project = logProjectName;
                    requestEntity.logStore = commonLogStoreName;
                    requestEntity.region = "cn-shenzhen";
                    requestEntity.addContentItem(commonLogData);
                    // The adapter is registered for the exact type
                    // CommonLogData.InfoMap<String,String>.
                    Gson gson =  new GsonBuilder()
                            .registerTypeAdapter(new TypeToken<CommonLogData.InfoMap<String,String>>(){}.getType(),
                                    new CommonLogData.InfoMapTypeAdapter()).create();
                    String reqJsonString =   gson.toJson(requestEntity);
                    //post log
                    String result = postByUrlConn(LOG_SERVER_URL,reqJsonString,callback);
                    Log.i(TAG,"CommonLog post result:%s", result);

                } catch (IOException e) {
                    Log.e(TAG,e, "CommonLog post error:%s",e.getMessage());
                }
            }
        };
        PerfTaskExecutor.instance().execute(runnable, 0);
    }

    /**
     * Returns the cached factory or builds one from a TLS context; on failure it logs, returns
     * null and tries again on the next call.
     */
    private static SSLSocketFactory getSocketFactory() {
        if (sSocketFactory != null) {
            return sSocketFactory;
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sc.init(null, null, new SecureRandom());
            sSocketFactory = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "create SSLSocketFactory NoSuchAlgorithmException ", e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Log.e(TAG, "create SSLSocketFactory KeyManagementException ", e);
        }

        return sSocketFactory;
    }

    /**
     * post Log
     *
     * @param urlAddr        http[s] address
     * @param content        post
     * @return server response
     * @throws IOException
     */
    public static String postByUrlConn(String urlAddr, String content, final Callback callback) throws IOException {

        // Returns the response body on HTTP 200, the status reason phrase on other statuses, and
        // null when an exception occurs before the status line is read; failures are never thrown,
        // only logged and passed to callback.
        HttpURLConnection urlConn = null;
        OutputStream dos = null;
        InputStream is = null;
        String respMsg = null;
        int respCode = 0;
        URL url = null;

        try {
            url = new URL(urlAddr);
            // The choice rests only on the string prefix; any other URL gets a plain
            // HttpURLConnection.
            if (urlAddr.startsWith("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // A null factory makes setSSLSocketFactory throw IllegalArgumentException, which
                // the catch below hands to onError.
                conn.setSSLSocketFactory(getSocketFactory());
                conn.setHostnameVerifier(sHostnameVerifier);
                urlConn = conn;
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }

            // 30 s to connect and 60 s between reads.
            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(60000);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            urlConn.setInstanceFollowRedirects(true);

            // body is JSON, sent gzip-compressed
            urlConn.setRequestProperty("Accept-Charset", "text/html;charset=UTF-8");
            urlConn.setRequestProperty("Content-Type", "application/json");
            urlConn.setRequestProperty("Content-Encoding", "gzip");
            urlConn.setRequestProperty("referer", ".app.example");

            urlConn.connect();
            // The JSON is gzip-compressed to match the Content-Encoding header; closing the
            // GZIPOutputStream writes the gzip trailer, which must happen before the response is
            // read.
            dos = new GZIPOutputStream(new DataOutputStream(urlConn.getOutputStream()));
            dos.write(content.getBytes("UTF-8"));
            dos.flush();
            dos.close();

            // Reading the reason phrase sends the request and reads the status line; the code then
            // comes from the same response.
            respMsg = urlConn.getResponseMessage();
            respCode = urlConn.getResponseCode();
            Log.d(TAG,"getResponseMessage is %s",respMsg);

            // Only 200 counts as delivered; any other status, such as 204 or 500, goes to onError
            // with the code as its message, for example "500".
            if (respCode == HttpURLConnection.HTTP_OK) {

                Log.d(TAG, "post url=[%s] is ok", url);

                is = urlConn.getInputStream();
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // Reads the whole body in 1 024-byte chunks until read returns -1.
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = is.read(b)) != -1) {
                    bao.write(b, 0, len);
                }
                bao.close();
                respMsg = new String(bao.toByteArray(), "UTF-8");
                Log.d(TAG,"the result is %s",respMsg);
                // A body that is not a JSON object throws JSONException, which the outer catch
                // passes to onError.
                JSONObject respJson = new JSONObject(respMsg);
                // A missing code field reads as -1 and so counts as failure; only 1000 calls
                // onSuccess, and anything else calls onError with the raw body.
                int rcode = respJson.optInt("code",-1);
                if ( rcode == 1000){
                    if (callback != null) {
                        callback.onSuccess();
                    }

                } else {
                    if (callback != null) {
                        callback.onError(new Exception(respMsg));
                    }
                }

            } else {

                if (callback != null) {
                    callback.onError(new Exception(String.valueOf(respCode)));
                }

                Log.w(TAG, "http post [%s] error! status:%d", url, respCode);
            }

        } catch (Exception e) {

            // Every exception ends here, so callers learn of failures through callback and the
            // log.
            if (callback != null) {
                callback.onError(e);
            }

            Log.e(TAG, "http post [%s] error: %s", url, e.getMessage());

        } finally {
            // Disconnect and both closes share one try, so an exception from one skips the closes
            // after it; dos was already closed on the normal path.
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }

                if (dos != null) {
                    dos.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.e(TAG,"http post [%s] close exception: %s", url, e.getMessage());
            }
        }

        return respMsg;
    }

    /**
     * onSuccess means HTTP 200 and a JSON code of 1000; every other outcome, including exceptions,
     * reaches onError. Both run on the thread that called postByUrlConn, which for the send
     * methods is a PerfTaskExecutor thread.
     */
    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

}
