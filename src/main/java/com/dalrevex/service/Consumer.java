/*
 * Single-argument callback that ServiceResponse.thenAccept hands the response body to.
 */
package com.dalrevex.service;

public interface Consumer<T> {

    void accept(T t);

}
