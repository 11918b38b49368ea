/*
 * Hands out servers in turn from its own list, using a cursor that wraps back to the start. init,
 * removals and picks all lock that list, so the cursor and the list are always read and changed
 * together.
 */
package com.dalrevex.server.loadbalance;

import com.dalrevex.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.dalrevex.utils.Checker.checkArgument;

public class RoundRobinPicker implements Picker {

    private final List<Server> servers = new ArrayList<>();
    /**
     * Position of the next server to hand out; reset to 0 whenever init runs.
     */
    private int index = 0;

    @Override
    public void init(List<Server> newServers) {
        synchronized (servers) {
            for (Server newServer : newServers) {
                if (!servers.contains(newServer)) {
                    servers.add(newServer);
                }
            }
            // Every init restarts the rotation at the first server, even when nothing was added.
            index = 0;
        }
    }

    @Override
    public void removeServer(String serverId) {
        synchronized (servers) {
            Iterator<Server> iterator = servers.iterator();
            while (iterator.hasNext()) {
                Server server = iterator.next();
                if (server.getId().equals(serverId)) {
                    iterator.remove();
                    // destroy acts on the same Server object that LoadBalance lists, since this
                    // picker stores servers without wrapping them.
                    server.destroy();
                    return;
                }
            }
        }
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

    @Override
    public Server pickServer() {
        checkArgument(servers.size() > 0, "Have no server to pick.");
        synchronized (servers) {
            // the list may have shrunk since the last pick
            if (index >= servers.size()) {
                index = 0;
            }
            // With three servers and index 2, this returns the third server and the wrap below
            // sets index back to 0, so the next pick returns the first.
            Server server = servers.get(index);
            index++;
            if (index == servers.size()) {
                index = 0;
            }
            return server;
        }
    }

    @Override
    public byte[] communicate(byte[] messages) throws IOException {
        // Cloned so that nothing the chosen server does with the array can change the caller's
        // bytes, which are reused on each retry.
        return pickServer().communicate(messages == null ? null : messages.clone());
    }

}
