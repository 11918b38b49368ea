/*
 * Holds a group's fixed settings and the servers in it. addServer links each server back to this
 * group as it appends it, so a server's belongGroup and the list that holds it agree. clone gives
 * a copy whose list can change apart from this one, while it shares the same UnionServer objects,
 * whose belongGroup still names this group.
 */
package com.dalrevex.interfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * One group row of the configuration:
 * [serverType][sysID][appID][timeout][headLen][intervalTime][connType][maxConnCount].
 */
public class UnionServerGroup implements Cloneable {

    private final String serverType;
    private final String sysID;
    private final String appID;
    private final int timeout;
    private final int headLen;
    private final int intervalTime;
    private final String connType;
    private final int maxConnCount;
    private List<UnionServer> servers = new ArrayList<UnionServer>();

    public UnionServerGroup(String serverType, String sysID, String appID, int timeout, int headLen,
                            int intervalTime, String connType, int maxConnCount) {
        this.serverType = serverType;
        this.sysID = sysID;
        this.appID = appID;
        this.timeout = timeout;
        this.headLen = headLen;
        this.intervalTime = intervalTime;
        this.connType = connType;
        this.maxConnCount = maxConnCount;
    }

    /**
     * The server now belongs to this group.
     */
    public void addServer(UnionServer server) {
        // Adding the same server twice lists it twice.
        server.setBelongGroup(this);
        servers.add(server);
    }

    /**
     * A copy with its own server list.
     */
    @Override
    public UnionServerGroup clone() {
        try {
            UnionServerGroup copy = (UnionServerGroup) super.clone();
            // super.clone copies only the list reference, so without a fresh list an addServer on
            // the copy would change this group too.
            copy.servers = new ArrayList<UnionServer>(servers);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String getServerType() {
        return serverType;
    }

    public String getSysID() {
        return sysID;
    }

    public String getAppID() {
        return appID;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getHeadLen() {
        return headLen;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public String getConnType() {
        return connType;
    }

    public int getMaxConnCount() {
        return maxConnCount;
    }

    /**
     * Returns the live list, so callers' changes show in this group.
     */
    public List<UnionServer> getServers() {
        return servers;
    }

    @Override
    public String toString() {
        return "[" + serverType + "][" + sysID + "][" + appID + "][" + timeout + "][" + headLen + "]["
                + intervalTime + "][" + connType + "][" + maxConnCount + "] " + servers;
    }
}
