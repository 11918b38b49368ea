/*
 * Typed read access to a reply body's fields; ServiceResponse builds a new one each time the body
 * is requested.
 */
package com.dalrevex.service;

import java.nio.charset.Charset;
import java.util.Map;

public class ServiceBody extends ServiceFields {

    public ServiceBody(Charset charset, Map<String, byte[]> fields) {
        super(charset, fields);
    }

}
