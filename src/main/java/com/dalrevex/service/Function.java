/*
 * One-argument function that ServiceResponse.thenApply uses to turn the body into a result.
 */
package com.dalrevex.service;

public interface Function<T, R> {

    R apply(T t);

}
