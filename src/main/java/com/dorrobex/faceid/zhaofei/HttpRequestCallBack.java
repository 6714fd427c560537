package com.dorrobex.faceid.zhaofei;

/**
 * The answer to one request: the body of a 200, or another status (-1 when no answer came) and
 * its body, never null.
 */
public interface HttpRequestCallBack {

    void onSuccess(String response);

    void onFailure(int statusCode, byte[] responseBody);
}
