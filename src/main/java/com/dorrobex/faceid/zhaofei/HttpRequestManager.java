/*
 * Posts a multipart body on a new thread per request and reports back on that thread. A 200 goes
 * to onSuccess as UTF-8 text, another status goes to onFailure with its raw body, and an I/O error
 * goes to onFailure with -1 and the exception message. The one shared instance keeps no
 * per-request state.
 */
package com.dorrobex.faceid.zhaofei;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the FaceID requests off the calling thread and hands the answer to the callback.
 */
public class HttpRequestManager {

    private static final HttpRequestManager INSTANCE = new HttpRequestManager();

    public static HttpRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once; the callback runs later on the worker thread, not the caller's.
     */
    public void getBizToken(Context context, final String url, final MultipartEntity entity,
                            final HttpRequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(url, entity, callBack);
            }
        }).start();
    }

    private void post(String url, MultipartEntity entity, HttpRequestCallBack callBack) {
        int status;
        byte[] response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", entity.getContentType());
            byte[] body = entity.getBody();
            // Fixing the length sends Content-Length and streams the body without the connection
            // buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            status = connection.getResponseCode();
            // On a non-200 status, getErrorStream may be null; readAll then yields an empty array,
            // so the body passed on is never null.
            response = readAll(status == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", keeping the failure body
            // non-null.
            callBack.onFailure(-1, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (status == HttpURLConnection.HTTP_OK) {
            callBack.onSuccess(new String(response, StandardCharsets.UTF_8));
        } else {
            callBack.onFailure(status, response);
        }
    }

    /**
     * Reads to end of stream in 4 KB chunks and closes it; a null stream yields an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
