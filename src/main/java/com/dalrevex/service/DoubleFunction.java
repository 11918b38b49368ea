/*
 * Two-argument function that ServiceResponse.thenApply uses to turn head and body into a result.
 */
package com.dalrevex.service;

public interface DoubleFunction<T, S, R> {

    R apply(T t, S s);

}
