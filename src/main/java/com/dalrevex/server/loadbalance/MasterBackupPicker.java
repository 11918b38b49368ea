package com.dalrevex.server.loadbalance;

import com.dalrevex.server.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dalrevex.utils.Checker.checkState;

/**
 * Load-balance mode: requests rotate among the alive master servers. A backup server serves a
 * request only when no master could; the backups are tried in list order.
 */
public class MasterBackupPicker extends FirstPicker {

    private final AtomicInteger next = new AtomicInteger(0);

    @Override
    public Server pickServer() {
        List<Server> masters = new ArrayList<>();
        List<Server> backups = new ArrayList<>();
        for (Server server : candidates()) {
            ("master".equals(server.getServerGroup()) ? masters : backups).add(server);
        }
        if (!masters.isEmpty()) {
            return masters.get((next.getAndIncrement() & Integer.MAX_VALUE) % masters.size());
        }
        checkState(!backups.isEmpty(), "Have no server to pick.");
        return backups.get(0);
    }
}
