/*
 * Collects pool settings through chained setters, each returning this, and turns them into a pool
 * with build. The isLongConnection flag picks a LongConnectionPool or a ShortConnectionPool, and
 * both get this builder and a SocketBuilder. The pools read the retry count, the idle threshold
 * and the warning size back through the getters, so changes made to this builder after build still
 * reach a pool built from it. The test request is cloned both when stored and when read.
 */
package com.dalrevex.server.connection;

import com.dalrevex.utils.Checker;

/**
 * SocketPool连接池构建器，用户配置连接池。
 */
public final class ConnectionPoolBuilder {

    /**
     * DEFAULT is one shared instance, and its setters change it in place, so a setter called on
     * DEFAULT changes it for every other user of DEFAULT.
     */
    public static final ConnectionPoolBuilder DEFAULT = ConnectionPoolBuilder.builder().retryTimes(2).warnConnectionSize(200);

    // 请求的超时重试次数
    private int retryTimes = 3;

    // 扫描周期，单位ms
    private int evictionIdleTimeMillis = 10 * 60 * 1000;

    // 链接闲置时间阀值，大于该值的链接将被强制清理，单位ms
    private int idleTimeMillis = 10 * 60 * 1000;

    // 设置本地连接的数量的警戒值，超过该值存在连接泄漏的可能
    private int warnConnectionSize = 200;

    // 屏幕恢复时是否清理空闲连接
    private boolean unusedTimeoutIdle = false;

    // 用于测试链接可用性的请求数据。
    private byte[] testRequest;

    private boolean isLongConnection = false;

    public static ConnectionPoolBuilder builder() {
        return new ConnectionPoolBuilder();
    }

    public ConnectionPoolBuilder retryTimes(int retryTimes) {
        // Both pools try communicate retryTimes times, so a value of 0 would make them fail
        // without a single attempt; the check rejects it.
        Checker.checkArgument(retryTimes > 0, "The retryTimes must be more than 0.");
        this.retryTimes = retryTimes;
        return this;
    }

    /**
     * 设置监控周期
     */
    public ConnectionPoolBuilder evictionIdleTimeMillis(int evictionIdleTimeMillis) {
        Checker.checkArgument(evictionIdleTimeMillis > 0, "The evictionIdleTimeMillis must be more than 0ms.");
        this.evictionIdleTimeMillis = evictionIdleTimeMillis;
        return this;
    }

    /**
     * 设置空闲连接等待时间，超时将被清理
     */
    public ConnectionPoolBuilder idleTimeMillis(int idleTimeMillis) {
        Checker.checkArgument(idleTimeMillis > 0, "The idleTimeMillis must be more than 0ms.");
        this.idleTimeMillis = idleTimeMillis;
        return this;
    }

    /**
     * 是否在屏幕恢复的时候清理空闲链接，true：启用
     */
    public ConnectionPoolBuilder unusedTimeoutIdle(boolean unusedTimeoutIdle) {
        this.unusedTimeoutIdle = unusedTimeoutIdle;
        return this;
    }

    /**
     * 设置链接的测试请求，一般用于检查Socket链接的有效性
     */
    public ConnectionPoolBuilder testRequest(byte[] testRequest) {
        // The clone keeps the caller's later changes to its own array out of the stored request.
        this.testRequest = testRequest == null ? null : testRequest.clone();
        return this;
    }

    public ConnectionPoolBuilder longConnection() {
        this.isLongConnection = true;
        return this;
    }

    public ConnectionPoolBuilder longConnection(boolean enable) {
        this.isLongConnection = enable;
        return this;
    }

    /**
     * 创建一个连接池对象
     */
    public ConnectionPool build(SocketBuilder builder) {
        // build(socketBuilder) with longConnection() set gives a caching pool; without it each
        // call opens its own socket.
        return this.isLongConnection ? new LongConnectionPool(builder, this) : new ShortConnectionPool(builder, this);
    }

    /**
     * There is no range check here; LongConnectionPool warns only when its count is strictly above
     * this value, so 200 first warns at the 201st open connection.
     */
    public ConnectionPoolBuilder warnConnectionSize(int warnConnectionSize) {
        this.warnConnectionSize = warnConnectionSize;
        return this;
    }

    public int getWarnConnectionSize() {
        return warnConnectionSize;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getEvictionIdleTimeMillis() {
        return evictionIdleTimeMillis;
    }

    public int getIdleTimeMillis() {
        return idleTimeMillis;
    }

    public boolean isUnusedTimeoutIdle() {
        return unusedTimeoutIdle;
    }

    public byte[] getTestRequest() {
        // The clone keeps callers from changing the stored request through the returned array.
        return testRequest == null ? null : testRequest.clone();
    }

}
