package com.dalrevex.server;

import com.dalrevex.utils.Clock;

/**
 * 服务器状态，此类不可变，线程安全。
 */
public final class ServerStatus {

    /** 服务器生存 */
    private final boolean survival;

    /** 异常时间（毫秒），存活时等于0 */
    private final long abnormalTimestampMillis;

    /** 服务器不存活时再次尝试的时间（毫秒） */
    private final int attemptTimeMillis;

    public ServerStatus(boolean survival, long abnormalTimestampMillis, int attemptTimeMillis) {
        this.survival = survival;
        this.abnormalTimestampMillis = abnormalTimestampMillis;
        this.attemptTimeMillis = attemptTimeMillis;
    }

    /**
     * 正常服务器
     * @param attemptTimeMillis 再次尝试的时间（毫秒）
     * @return 服务器存活
     */
    public static ServerStatus getNormal(int attemptTimeMillis) {
        // Live statuses keep a timestamp of 0, which canAttempt() never reads for them.
        return new ServerStatus(true, 0, attemptTimeMillis);
    }

    /**
     * 异常服务器
     * @param attemptTimeMillis 再次尝试的时间（毫秒）
     * @return 服务器不存活
     */
    public static ServerStatus getAbnormal(int attemptTimeMillis) {
        return new ServerStatus(false, Clock.getMilliSeconds(), attemptTimeMillis);
    }

    /**
     * 是否可尝试访问
     * @return {@code true for can attempt}, {@code false for can not attempt}
     */
    public boolean canAttempt() {
        // A live status can always be attempted. Otherwise this is true once the clock reaches the
        // failure time plus attemptTimeMillis, e.g. marked at 10000 with 5000 gives true from
        // 15000.
        return survival || abnormalTimestampMillis + attemptTimeMillis <= Clock.getMilliSeconds();
    }

    public boolean isSurvival() {
        return survival;
    }

    public long getAbnormalTimestampMillis() {
        return abnormalTimestampMillis;
    }

    public int getAttemptTimeMillis() {
        return attemptTimeMillis;
    }
}
