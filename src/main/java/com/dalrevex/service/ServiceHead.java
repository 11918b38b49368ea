/*
 * Typed read access to a reply head's fields; ServiceResponse builds a new one each time the head
 * is requested.
 */
package com.dalrevex.service;

import java.nio.charset.Charset;
import java.util.Map;

public class ServiceHead extends ServiceFields {

    public ServiceHead(Charset charset, Map<String, byte[]> fields) {
        super(charset, fields);
    }

}
