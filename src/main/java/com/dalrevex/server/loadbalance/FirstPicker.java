package com.dalrevex.server.loadbalance;

import com.dalrevex.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.dalrevex.utils.Checker.checkState;

/**
 * Basic mode: every request goes to the first alive server of the list. LoadBalance calls
 * communicate once per attempt; a server that fails an attempt is skipped for the rest of that
 * request (on that thread), so the next attempt goes to the next server in order.
 */
public class FirstPicker implements Picker {

    private final List<Server> servers = new ArrayList<>();

    /** The servers that failed the current request of each thread. */
    private final ThreadLocal<Set<Server>> failed = new ThreadLocal<Set<Server>>() {
        @Override
        protected Set<Server> initialValue() {
            return new HashSet<>();
        }
    };

    @Override
    public void init(List<Server> newServers) {
        synchronized (servers) {
            for (Server newServer : newServers) {
                if (!servers.contains(newServer)) {
                    servers.add(newServer);
                }
            }
        }
    }

    @Override
    public void removeServer(String serverId) {
        removeServers(Collections.singletonList(serverId));
    }

    @Override
    public void removeServers(List<String> serversId) {
        synchronized (servers) {
            Iterator<Server> iterator = servers.iterator();
            while (iterator.hasNext()) {
                Server server = iterator.next();
                if (serversId.contains(server.getId())) {
                    iterator.remove();
                    server.destroy();
                }
            }
        }
    }

    /**
     * The alive servers, in list order, that have not failed the current request.
     */
    final List<Server> candidates() {
        List<Server> candidates = new ArrayList<>();
        synchronized (servers) {
            for (Server server : servers) {
                if (server.isAlive() && !failed.get().contains(server)) {
                    candidates.add(server);
                }
            }
        }
        return candidates;
    }

    @Override
    public Server pickServer() {
        List<Server> candidates = candidates();
        checkState(!candidates.isEmpty(), "Have no server to pick.");
        return candidates.get(0);
    }

    /**
     * Once every alive server has failed, the request is over and the next one starts afresh.
     */
    @Override
    public byte[] communicate(byte[] messages) throws IOException {
        Server server = pickServer();
        try {
            byte[] response = server.communicate(messages == null ? null : messages.clone());
            failed.remove();
            return response;
        } catch (IOException e) {
            failed.get().add(server);
            if (candidates().isEmpty()) {
                failed.remove();
            }
            throw new IOException(server + ": " + e.getMessage(), e);
        }
    }
}
