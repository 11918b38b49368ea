/*
 * Builds one LoadBalance per configured server group from a Loader's master and backup settings,
 * then looks them up by server type or service code. For each group it turns the master servers,
 * then the backup servers, into Server objects. Their sockets get the group's read timeout, a
 * class-wide connect timeout, a socket factory chosen by connection type, and a message size
 * resolver chosen by header length. All servers in a group share one connection pool builder. The
 * connect timeout is read from a system property once, when the class loads.
 */
package com.dalrevex.config;

import com.dalrevex.interfaces.UnionServer;
import com.dalrevex.interfaces.UnionServerGroup;
import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.server.DefaultServer;
import com.dalrevex.server.Server;
import com.dalrevex.server.connection.ConnectionPoolBuilder;
import com.dalrevex.server.connection.EightBytesMessagesSizeResolver;
import com.dalrevex.server.connection.FourBytesMessagesSizeResolver;
import com.dalrevex.server.connection.SocketBuilder;
import com.dalrevex.server.connection.TSAMessagesSizeResolver;
import com.dalrevex.server.loadbalance.LoadBalance;
import com.dalrevex.utils.Checker;
import com.dalrevex.utils.UnionAuth;
import com.dalrevex.utils.UnionGMAuth;
import com.dalrevex.utils.UnionStr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

public final class LoadBalanceHolder {
    private static final Logger log = LoggerFactory.getLogger(LoadBalanceHolder.class);

    /**
     * Keyed by server type and filled only while the constructor runs, so lookups afterwards only
     * read it.
     */
    private final Map<String, LoadBalance> loadBalances = new ConcurrentHashMap<String, LoadBalance>();
    private final static int RetryTimes = 2;//重试次数
    /**
     * Not final, so the static block can replace the default and every SocketBuilder made later
     * picks up the value.
     */
    private static int connectTimeoutMillis = 100;//连接超时时间(ms) 默认100毫秒

    /**
     * 加载socket参数
     */
    static {
        // The value must be 1 to 4 characters and 1 to 5000. For example, "6000" passes the length
        // check but fails the range, and "12345" fails the length. Any exception from parsing or
        // the checks falls back to 100.
        try {
            String socket = System.getProperty("com.dalrevex.socket.connectTimeoutMillis");
            if (UnionStr.isNotBlank(socket)) {
                Checker.checkArgument(socket.length() > 0 && socket.length() <= 4);
                connectTimeoutMillis = Integer.parseInt(socket);
                Checker.checkArgument(connectTimeoutMillis > 0 && connectTimeoutMillis <= 5000);
            }
        } catch (Exception e) {
            log.error("Load property `com.dalrevex.socket.connectTimeoutMillis` failed.", e);
            log.warn("JVM property `com.dalrevex.socket.connectTimeoutMillis` must be number and must be in the range of 1 ~ 5000. This property will use default value 100ms."
            );
            connectTimeoutMillis = 100;
        }
    }

    /**
     * 获得config 的单例
     */
    public static LoadBalanceHolder getInstance() {
        // The shared holder is the one kept by the Loader singleton, not a new one.
        return Loader.getInstance().getHolder();
    }

    /**
     * 构造器
     */
    public LoadBalanceHolder(Loader loader) {
        // The whole map is built here, so a config error fails construction instead of a later
        // lookup.
        configLoadBalance(loader);
    }

    /**
     * 初始化大区服务组
     *
     * @param loader
     */
    private void configLoadBalance(Loader loader) {
        log.debug("config load balance");
        Map<String, UnionServerGroup> masterServerGroup = loader.getMasterServers();
        Map<String, UnionServerGroup> backupServerGroup = loader.getBackupServers();

        // Only the counts are compared. Each master group's server type must also be a key in the
        // backup map, or the lookup below has no group to read servers from.
        Checker.checkArgument(masterServerGroup.size() == backupServerGroup.size(),
                " API :: Loader API config error.");

        for (UnionServerGroup serverGroup : masterServerGroup.values()) {
            log.debug("load server group: {}", serverGroup);

            List<UnionServer> masterServers = serverGroup.getServers();
            log.debug("master servers: {}", masterServers);
            List<UnionServer> backupServers = backupServerGroup.get(serverGroup.getServerType()).getServers();
            log.debug("backup servers: {}", backupServers);
            // Each group gets its own LoadBalance, so the picker state is not shared between
            // groups.
            LoadBalance loadBalance = initLoadBalance(loader.isEnableLoadBalance());

            ConnectionPoolBuilder poolBuilder = initConnectionPoolBuilder(
                    ConfigParams.CONNECT_TYPES_LONG.contains(serverGroup.getConnType()), serverGroup.getMaxConnCount());

            // Masters are added before backups, and this order is kept in the list handed to
            // addServers.
            List<UnionServer> unionServers = new ArrayList<UnionServer>();
            unionServers.addAll(masterServers);
            unionServers.addAll(backupServers);

            List<Server> servers = new ArrayList<Server>();
            for (UnionServer unionServer : unionServers) {
                // A new SocketBuilder is made per server because the resolver is set on it per
                // server. GM SSL is used only when the loader's GM SSL box is non-empty.
                SocketBuilder socketBuilder = initSocketBuilder(serverGroup.getTimeout(),
                        ConfigParams.CONNECT_TYPES_SSL.contains(serverGroup.getConnType()), loader.getGmsslBox().size() > 0);
                // Header length 4 or 8 picks a fixed-size resolver and 0 picks the TSA one. Any
                // other length sets no resolver here.
                if (unionServer.getBelongGroup().getHeadLen() == 4) {
                    socketBuilder.messageSizeResolver(new FourBytesMessagesSizeResolver());
                }
                if (unionServer.getBelongGroup().getHeadLen() == 8) {
                    socketBuilder.messageSizeResolver(new EightBytesMessagesSizeResolver());
                }
                if (unionServer.getBelongGroup().getHeadLen() == 0) {
                    socketBuilder.messageSizeResolver(new TSAMessagesSizeResolver());
                }
                // The group's server type is passed as the application name, and the server's own
                // type as the server group.
                servers.add(initServer(unionServer.getIp(), unionServer.getPort(),
                        serverGroup.getServerType(), unionServer.getType(),
                        serverGroup.getIntervalTime(), socketBuilder, poolBuilder));
            }
            loadBalance.addServers(servers);
            // A later group with the same server type would replace the earlier entry.
            loadBalances.put(serverGroup.getServerType(), loadBalance);
        }
    }
    
    public static LoadBalance initLoadBalance(boolean enableLB) {
        // Enabling load balancing selects the master/backup picker; otherwise the first-server
        // picker is used.
        return new LoadBalance(enableLB ? "com.dalrevex.server.loadbalance.MasterBackupPicker" : "com.dalrevex.server.loadbalance.FirstPicker");
    }
    
    public static ConnectionPoolBuilder initConnectionPoolBuilder(boolean useLongConnection, int maxConnCount) {
        // The warning size follows the group's max connection count only for long connections. A
        // short-connection group warns at 200 whatever its max is.
        return ConnectionPoolBuilder.builder()
                .retryTimes(RetryTimes)
                .longConnection(useLongConnection)
                .warnConnectionSize(useLongConnection ? maxConnCount : 200);
    }
    
    /**
     * Without SSL the default factory is used. With SSL, GM SSL selects UnionGMAuth and plain SSL
     * selects UnionAuth. Any failure is rethrown as IllegalStateException.
     */
    public static SocketBuilder initSocketBuilder(int timeout, boolean useSSL, boolean isGMSSL) {
        try {
            return SocketBuilder.builder()
                    .readTimeoutMillis(timeout)
                    .connectTimeoutMillis(connectTimeoutMillis)
                    .socketFactory(
                            useSSL ? (isGMSSL ? UnionGMAuth.getInstance() : UnionAuth.getInstance()) : SocketFactory.getDefault()
                    );
        } catch (Exception e) {
            log.error(" API :: SocketBuilder generation failed.", e);
            throw new IllegalStateException(e);
        }
    }

    public static Server initServer(String ip, int port, String applicationName, String serverGroup,
                                    int checkTime, SocketBuilder sb, ConnectionPoolBuilder cpb) {
        return DefaultServer.builder(ip, port)
                .applicationName(applicationName)
                .serverGroup(serverGroup)
                .checkTime(checkTime)
                .socketBuilder(sb)
                .connectionPoolBuilder(cpb)
                .build();
    }

    /**
     * 获取负载均衡
     */
    public Map<String, LoadBalance> getLoadBalances() {
        // Returns the live map itself.
        return loadBalances;
    }

    public LoadBalance chooseLoadBalanceByServiceCode(String serviceCode) {
        // The service code is first mapped to a service type, then resolved like a direct type
        // lookup.
        return chooseLoadBalanceByServiceType(ServiceType.getServiceType(serviceCode));
    }

    public LoadBalance chooseLoadBalanceByServiceType(String serviceType) {
        LoadBalance loadBalance = loadBalances.get(serviceType);
        // An unknown or null-mapped type fails here instead of returning null to the caller.
        Checker.checkNotNull(loadBalance, " API :: cannot find correct server group.");
        return loadBalance;
    }
}
