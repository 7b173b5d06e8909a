/*
 * Performs HTTP requests on behalf of native code and hands each result back to it. Native code
 * obtains an instance through create, binds its pointer with init, then calls fetchResponse. That
 * method runs the request on the shared executor and, whether it succeeds or throws, passes the
 * response text and status code with the stored pointer to onURLFetchComplete. writeBody and
 * readBody move the request and response bodies over the connection streams.
 */
package com.landaren.telemetry;

import android.util.Log;

import com.landaren.telemetry.base.annotations.JNINamespace;
import com.landaren.telemetry.base.annotations.NativeClassQualifiedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@JNINamespace("mihoyo::telemetry")
public class TelemetryUrlFetcherImpl {
    private static final String TAG = "TelemetryUrlFetcherImplAndroid";
    /**
     * Read on the worker thread when the request ends, so the callback carries whatever init last
     * stored, or 0 if init was never called.
     */
    private long mNativePtr;

    interface Natives {
        @NativeClassQualifiedName("MiHoYoURLFetcherAndroid")
        void onURLFetchComplete(long nativePtr, TelemetryUrlFetcherImpl caller, String response, int responseCode);
    }

    public void init(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public void fetchResponse(final String url, final byte[] body, final String method, final HashMap<String, String> headers) {
        Log.d(TAG, "fetchResponse from Java side start.");
        TelemetryJavaThreadExecutor.doTask(() -> {
            // These defaults reach native code when the request fails before a status is read,
            // giving "" and -1.
            String responseData = "";
            int responseCode = -1;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod(method.toUpperCase());
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);

                // Set before the caller's headers so a caller-supplied Content-Type replaces it; a
                // null header map throws here and is reported as "" with -1.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                // Only POST sends the body; for any other method the body argument is ignored.
                if ("POST".equals(method.toUpperCase())) {
                    urlConnection.setDoOutput(true);
                    OutputStream outputStream = urlConnection.getOutputStream();
                    writeBody(body, outputStream);
                }
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
                Log.d(TAG, "http code: " + responseCode);
                Log.d(TAG, "http message: " + urlConnection.getResponseMessage());
                // Throws for status codes of 400 and above, so a 404 reaches native code as ""
                // with code 404.
                InputStream inputStream = urlConnection.getInputStream();
                responseData = readBody(inputStream);
                Log.d(TAG, "http reponse: " + responseData);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            } finally {
                // In finally, so the callback fires once for every task the executor runs; a task
                // the pool rejects never runs and never calls back.
                TelemetryUrlFetcherImplJni.get().onURLFetchComplete(mNativePtr, this, responseData, responseCode);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        });
    }

    /**
     * readLine strips line terminators, so a body of "a\nb" is returned as "ab"; bytes are decoded
     * with the platform default charset.
     */
    private String readBody(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder bResult = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            bResult.append(line);
        }
        inputStream.close();
        return bResult.toString();
    }

    /**
     * Closes the output stream after writing, ending the request body before getResponseCode is
     * read.
     */
    private void writeBody(byte[] body, OutputStream outputStream) throws IOException {
        outputStream.write(body);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Private, so instances come only from create.
     */
    private TelemetryUrlFetcherImpl() {

    }

    public static TelemetryUrlFetcherImpl create() {
        return new TelemetryUrlFetcherImpl();
    }

}
