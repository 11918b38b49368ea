/*
 * Keeps the list of servers for one group and passes every change on to a Picker, which chooses
 * the server for each request. addServer(s) and removeServer(s) change the list and then the
 * picker while holding the list's lock, so the two stay in step. communicate asks the picker to
 * send and retries once for each listed server. chooseServer(String) skips the picker and finds a
 * server by id.
 */
package com.dalrevex.server.loadbalance;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.server.AbstractServer;
import com.dalrevex.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 负载均衡器
 */
public final class LoadBalance {

    private static final Logger log = LoggerFactory.getLogger(LoadBalance.class);

    /**
     * Also the lock object for every update; the picker keeps its own copy of these entries.
     */
    private final List<Server> servers = new ArrayList<>();
    private final Picker picker;

    public LoadBalance(Picker picker) {
        this.picker = picker;
    }

    /**
     * Loads the picker class by name, so it needs a public no-argument constructor; any failure is
     * rethrown as IllegalStateException with the cause attached.
     */
    public LoadBalance(String className) {
        try {
            log.info("choose picker: {}", className);
            picker = (Picker) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Construct picker failed.", e);
        }
    }

    public LoadBalance addServers(List<Server> servers) {
        synchronized (this.servers) {
            for (Server server : servers) {
                if (!this.servers.contains(server)) {
                    log.warn("add server {}", server);
                    this.servers.add(server);
                }
            }
            // The picker gets the whole list, not only the new servers, and its init skips entries
            // it already holds.
            picker.init(this.servers);
        }
        return this;
    }

    public LoadBalance addServer(Server server) {
        synchronized (servers) {
            if (!servers.contains(server)) {
                servers.add(server);
                log.warn("add server {}", server);
                picker.init(servers);
            }
        }
        return this;
    }

    /**
     * Linear search by id in which the first match wins; an unknown id logs a warning and returns
     * null, and a null serverId throws NullPointerException.
     */
    public Server chooseServer(String serverId) {
        synchronized (servers) {
            for (Server server : servers) {
                if (serverId.equals(server.getId())) {
                    return server;
                }
            }
            log.warn("can not found server {} in {}", serverId, servers);
        }
        return null;
    }

    public Server chooseServer() {
        return picker.pickServer();
    }

    /**
     * The picker chooses again on every attempt. With three servers that all fail, the message
     * reads "Communicate failed: 1 --> a; 2 --> b; 3 --> c; ". With no servers the loop never runs
     * and the IOException carries only the prefix. Any exception other than IOException ends the
     * loop at once.
     */
    public byte[] communicate(byte[] messages) throws IOException {
        int size = servers.size();
        StringBuilder sb = new StringBuilder("Communicate failed: ");
        for (int i = 0; i < size; i++) {
            try {
                return picker.communicate(messages);
            } catch (IOException e) {
                sb.append(i + 1).append(" --> ").append(e.getMessage()).append("; ");
                log.warn(e.getMessage(), e);
            }
        }
        throw new IOException(sb.toString());
    }

    /**
     * The server is no longer alive, and the pickers skip it.
     */
    public void markServerDown(Server server) {
        if (server instanceof AbstractServer) {
            log.warn("mark server down {}", server);
            ((AbstractServer) server).alive(false);
        }
    }

    /**
     * Returns the internal list itself, the same one getAllServers gives, so later adds and
     * removes show through it.
     */
    public List<Server> getReachableServers() {
        return servers;
    }

    public List<Server> getAllServers() {
        return servers;
    }

    /**
     * Removes only the first server with that id, and tells the picker only when one was found.
     */
    public void removeServer(String serverId) {
        synchronized (servers) {
            Iterator<Server> iterator = servers.iterator();
            while (iterator.hasNext()) {
                Server temp = iterator.next();
                if (temp.getId().equals(serverId)) {
                    log.warn("remove server {}", temp);
                    iterator.remove();
                    picker.removeServer(serverId);
                    return;
                }
            }
        }
    }

    public void removeServers(List<String> serversId) {
        synchronized (servers) {
            Iterator<Server> iterator = servers.iterator();
            while (iterator.hasNext()) {
                Server temp = iterator.next();
                if (serversId.contains(temp.getId())) {
                    log.debug("remove server {}", temp);
                    iterator.remove();
                }
            }
            // Called even when nothing matched, so the picker drops any entries with these ids
            // that it still holds.
            picker.removeServers(serversId);
        }
    }

}
