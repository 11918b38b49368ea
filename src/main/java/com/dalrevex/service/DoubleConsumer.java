/*
 * Two-argument callback that ServiceResponse uses for head and body, or for error code and remark.
 */
package com.dalrevex.service;

public interface DoubleConsumer<T, S> {

    void accept(T t, S s);

}
