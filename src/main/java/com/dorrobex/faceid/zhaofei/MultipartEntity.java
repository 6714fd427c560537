/*
 * Accumulates form-data parts in memory under one random boundary, which getContentType also
 * reports. getBody appends the closing delimiter to a copy, so it can be called more than once,
 * and parts added later still come before the end marker.
 */
package com.dorrobex.faceid.zhaofei;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data request body, built part by part.
 */
public class MultipartEntity {

    /**
     * Four dashes plus the 32 hex digits of a random UUID give each entity its own boundary.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * The value is sent as UTF-8 text, as its header says.
     */
    public void addStringPart(String name, String value) {
        addPart("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n", bytes(value));
    }

    public void addBinaryPart(String name, byte[] value) {
        addPart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n", value);
    }

    private void addPart(String headers, byte[] value) {
        try {
            // Each part is "--boundary" and CRLF, the headers, each ending in CRLF, a blank CRLF
            // line, the value, and a closing CRLF.
            body.write(bytes("--" + boundary + "\r\n" + headers + "\r\n"));
            body.write(value);
            body.write(bytes("\r\n"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the parts into a new stream so the stored buffer never holds the closing
        // delimiter.
        out.write(body.toByteArray(), 0, body.size());
        byte[] end = bytes("--" + boundary + "--\r\n");
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
