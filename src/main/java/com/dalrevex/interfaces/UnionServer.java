/*
 * Holds one configured server's address, role and state, all fixed at construction except the
 * owning group, which only UnionServerGroup.addServer or other code in this package can set.
 * toString prints the four fixed values in brackets.
 */
package com.dalrevex.interfaces;

/**
 * One server row of the configuration.
 */
public class UnionServer {

    private final String ip;
    private final int port;
    /** master or backup */
    private final String type;
    /** up or down */
    private final String status;
    /** The group that added this server. */
    private UnionServerGroup belongGroup;

    public UnionServer(String ip, int port, String type, String status) {
        this.ip = ip;
        this.port = port;
        this.type = type;
        this.status = status;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public UnionServerGroup getBelongGroup() {
        return belongGroup;
    }

    /**
     * Package-private, so a server's group changes only through a group adding it.
     */
    void setBelongGroup(UnionServerGroup belongGroup) {
        this.belongGroup = belongGroup;
    }

    @Override
    public String toString() {
        return "[" + ip + "][" + port + "][" + type + "][" + status + "]";
    }
}
