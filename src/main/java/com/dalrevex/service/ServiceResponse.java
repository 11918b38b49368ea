/*
 * Holds the decoded head and body of a service reply, or the error head built by
 * ServiceExecutor.failed, together with the charset for text. responseCode in the head decides
 * success: 0 passes, and any other value goes to an exception or a callback. These checks return
 * this, so they chain into thenAccept or thenApply, which wrap the same maps in new ServiceHead
 * and ServiceBody views.
 */
package com.dalrevex.service;

import com.dalrevex.error.ApiCallingException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ServiceResponse {

    private final Map<String, byte[]> head;
    private final Map<String, byte[]> body;
    private final Charset charset;

    /**
     * A null map, or missing "head" or "body" entries, become empty maps.
     */
    ServiceResponse(Charset charset, Map<String, Map<String, byte[]>> response) {
        this.head = response == null || response.get("head") == null ? new HashMap<>()
                : response.get("head");
        this.body = response == null || response.get("body") == null ? new HashMap<>()
                : response.get("body");
        this.charset = charset;
    }

    ServiceResponse(Charset charset, Map<String, byte[]> head, Map<String, byte[]> body) {
        this.head = head == null ? new HashMap<>() : head;
        this.body = body == null ? new HashMap<>() : body;
        this.charset = charset;
    }

    public ServiceResponse failedAsException() {
        // Throws NullPointerException if responseCode is absent and NumberFormatException if it is
        // not decimal text; the code is decoded in the platform default charset, the remark in
        // this response's charset.
        int code = Integer.parseInt(new String(head.get("responseCode")));
        if (code != 0) {
            // Negative codes are labelled API and positive ones PLATFORM; code -3 with remark
            // "timeout" gives "API :: -3 - timeout.".
            throw new ApiCallingException(
                    code,
                    String.format(
                            "%s :: %d - %s.",
                            code < 0 ? "API" : "PLATFORM", code, new String(head.get("responseRemark"), charset)
                    )
            );
        }
        return this;
    }

    /**
     * Same check with msg put in front: "query => API :: -3 - timeout.".
     */
    public ServiceResponse failedAsException(String msg) {
        int code = Integer.parseInt(new String(head.get("responseCode")));
        if (code != 0) {
            throw new ApiCallingException(
                    code,
                    String.format(
                            "%s => %s :: %d - %s.",
                            msg, code < 0 ? "API" : "PLATFORM", code, new String(head.get("responseRemark"), charset)
                    )
            );
        }
        return this;
    }

    /**
     * Never throws for a non-zero code; the callback gets the code and remark, and the chain goes
     * on.
     */
    public ServiceResponse failed(DoubleConsumer<Integer, String> doubleConsumer) {
        int code = Integer.parseInt(new String(head.get("responseCode"), charset));
        if (code != 0) {
            String message = new String(head.get("responseRemark"), charset);
            doubleConsumer.accept(code, message);
        }
        return this;
    }

    /**
     * Every view shares this response's maps, so changes made through getFields show in later
     * views.
     */
    public void thenAccept(DoubleConsumer<ServiceHead, ServiceBody> doubleConsumer) {
        doubleConsumer.accept(new ServiceHead(charset, head), new ServiceBody(charset, body));
    }

    public <T> T thenApply(DoubleFunction<ServiceHead, ServiceBody, T> function) {
        return function.apply(new ServiceHead(charset, head), new ServiceBody(charset, body));
    }

    public void thenAccept(Consumer<ServiceBody> consumer) {
        consumer.accept(new ServiceBody(charset, body));
    }

    public <T> T thenApply(Function<ServiceBody, T> function) {
        return function.apply(new ServiceBody(charset, body));
    }

    public ServiceHead getHead() {
        return new ServiceHead(charset, head);
    }

    public ServiceBody getBody() {
        return new ServiceBody(charset, body);
    }

}
