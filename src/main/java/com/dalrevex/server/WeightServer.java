package com.dalrevex.server;

import com.dalrevex.server.connection.SocketBuilder;
import com.dalrevex.utils.Clock;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Weight Server, counters use atomic types such as {@linkplain AtomicLong}
 */
public class WeightServer implements Server, Comparable<WeightServer> {

    /** Total time spent since last refresh, in microseconds */
    private final AtomicLong totalConsumingTimeMicroPerMin = new AtomicLong(0L);

    /** Number of successful requests since last refresh */
    private final AtomicInteger successTimes = new AtomicInteger(0);

    /** Previously calculated RTT value, Long.MAX_VALUE when not calculated */
    private long rtt = Long.MAX_VALUE;

    /** weight */
    private Integer weight = 0;

    /** Correspond to the server */
    private final Server server;


    public WeightServer(Server server) {
        this.server = server;
    }

    @Override public SocketBuilder getSocketBuilder() {
        return this.server.getSocketBuilder();
    }

    @Override public byte[] communicate(byte[] messageBytes) throws IOException {
        // Accumulate the time spent on the request
        long startTime = Clock.getMicroSeconds();
        // If the wrapped call throws, neither time nor count is recorded, so the average covers
        // successful requests only.
        byte[] value = server.communicate(messageBytes);
        totalConsumingTimeMicroPerMin.addAndGet(Clock.getMicroSeconds() - startTime);
        // Count the successful request
        successTimes.incrementAndGet();
        return value;
    }

    /**
     * set rtt
     * @param rtt rtt
     */
    public void setRtt(long rtt) {
        if (rtt >= 0) {
            this.rtt = rtt;
            totalConsumingTimeMicroPerMin.set(rtt);
        }
    }

    /**
     * 获取RTT
     * @return 微秒
     */
    public long getRtt() {
        // Return the cached rtt value if already calculated
        if (rtt != Long.MAX_VALUE) {
            // The cached value holds until setWeight() clears it; calls made meanwhile keep
            // accumulating into the counters.
            return rtt;
        }
        // Average time per successful request, zero when there were none
        if (successTimes.get() == 0) {
            rtt = 0;
        } else {
            // Average over successful calls since the last reseed, e.g. 9000 µs over 3 calls gives
            // 3000.
            rtt = totalConsumingTimeMicroPerMin.get() / successTimes.get();
        }
        // Reseeds the counters as one sample equal to the result, so later averages blend the old
        // value with new calls: after 3000, one more 1000 µs call gives (3000+1000)/2 = 2000.
        this.successTimes.set(1);
        this.totalConsumingTimeMicroPerMin.set(rtt);
        return rtt;
    }

    public Integer getWeight() {
        return weight;
    }

    /**
     * 设置权重
     * @param weight weight
     */
    public void setWeight(Integer weight) {
        this.weight = weight;
        // Force rtt to be recalculated on the next call
        rtt = Long.MAX_VALUE;
    }

    @Override
    public Charset getCharset() {
        return server.getCharset();
    }

    @Override
    public String getId() {
        return server.getId();
    }

    @Override
    public String getHost() {
        return server.getHost();
    }

    @Override
    public int getPort() {
        return server.getPort();
    }

    @Override
    public String getApplicationName() {
        return server.getApplicationName();
    }

    @Override
    public String getServerGroup() {
        return server.getServerGroup();
    }

    @Override
    public long getCheckTime() {
        return server.getCheckTime();
    }

    @Override
    public String getZone() {
        return server.getZone();
    }

    @Override
    public boolean isAlive() {
        return server.isAlive();
    }

    @Override
    public boolean isReadyToServe() {
        return server.isReadyToServe();
    }

    @Override public void destroy() {
        server.destroy();
    }

    @Override
    public int compareTo(WeightServer o) {
        // Orders by weight ascending; a null passed to setWeight() makes this throw
        // NullPointerException.
        return this.weight.compareTo(o.getWeight());
    }

    public AtomicLong getTotalConsumingTimeMicroPerMin() {
        // Returns the live counter rather than a snapshot; changes made through it feed the next
        // getRtt() average.
        return totalConsumingTimeMicroPerMin;
    }

    public void setTotalConsumingTimeMicroPerMin(long totalConsumingTimeMicroPerMin) {
        this.totalConsumingTimeMicroPerMin.set(totalConsumingTimeMicroPerMin);
    }

    public AtomicInteger getSuccessTimes() {
        return successTimes;
    }

    public void setSuccessTimes(int successTimes) {
        this.successTimes.set(successTimes);
    }

    @Override
    public int hashCode() {
        return server.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WeightServer that = (WeightServer) obj;
        return server.equals(that.server);
    }

    @Override
    public String toString() {
        return this.server.toString();
    }

}
