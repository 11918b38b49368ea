/*
 * Picks a server by wrapping each one in a RequestCountServer, then on every pick sorting the
 * wrappers by their natural ordering and taking the first. pickServer returns the wrapper, not the
 * original server, so callers that match against LoadBalance's list must compare by id. Updates
 * and picks all lock the wrapper list.
 */
package com.dalrevex.server.loadbalance;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.server.RequestCountServer;
import com.dalrevex.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static com.dalrevex.utils.Checker.checkArgument;

public class MostIdlePicker implements Picker {

    private static final Logger logger = LoggerFactory.getLogger(MostIdlePicker.class);

    private final List<RequestCountServer> servers = new ArrayList<>();

    @Override
    public void init(List<Server> servers) {
        synchronized (this.servers) {
            for (Server newServer : servers) {
                RequestCountServer server = new RequestCountServer(newServer);
                // A new wrapper is built for every incoming server, so this check relies on
                // RequestCountServer's equals to recognise one already held.
                if (!this.servers.contains(server)) {
                    this.servers.add(server);
                }
            }
        }
    }

    @Override
    public void removeServer(String serverId) {
        synchronized (servers) {
            Iterator<RequestCountServer> iterator = servers.iterator();
            while (iterator.hasNext()) {
                RequestCountServer server = iterator.next();
                if (server.getId().equals(serverId)) {
                    iterator.remove();
                    // destroy is called on the wrapper after it has left the list.
                    server.destroy();
                    return;
                }
            }
        }
    }

    @Override
    public void removeServers(List<String> serversId) {
        synchronized (servers) {
            Iterator<RequestCountServer> iterator = servers.iterator();
            while (iterator.hasNext()) {
                RequestCountServer server = iterator.next();
                if (serversId.contains(server.getId())) {
                    iterator.remove();
                    server.destroy();
                }
            }
        }
    }

    @Override
    public Server pickServer() {
        // An empty list fails here, before the lock is taken.
        checkArgument(servers.size() > 0, "Have no server to pick.");
        synchronized (servers) {
            // Sorting again on each pick makes the order reflect how the wrappers compare at that
            // moment; Collections.sort is stable, so tied wrappers keep their earlier order.
            Collections.sort(servers);
            return servers.get(0);
        }
    }

    @Override
    public byte[] communicate(byte[] messages) throws IOException {
        // The array is cloned so that nothing the server does with it can change the caller's
        // bytes, which LoadBalance.communicate sends again on each retry.
        return pickServer().communicate(messages == null ? null : messages.clone());
    }

}
