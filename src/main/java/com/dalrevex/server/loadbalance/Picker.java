/*
 * Strategy that LoadBalance delegates to: it keeps its own view of the servers, chooses one per
 * request and, through Communicator, sends a message to that choice.
 */
package com.dalrevex.server.loadbalance;

import com.dalrevex.server.Communicator;
import com.dalrevex.server.Server;

import java.util.List;

public interface Picker extends Communicator {

    /**
     * LoadBalance passes its full list on every addition, so the implementations here ignore
     * servers they already hold.
     */
    void init(List<Server> servers);

    void removeServer(String serverId);

    void removeServers(List<String> serversId);

    Server pickServer();

}
