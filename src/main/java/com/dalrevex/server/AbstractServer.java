/*
 * Holds the fixed settings of one remote server and sends byte messages to it through a connection
 * pool. A generic Builder collects the settings and fills in defaults. It then points a socket
 * builder at the host and port, builds the pool from it and calls the subclass's internalBuild,
 * which hands the builder to the protected constructor that copies each value across. After
 * construction only the two volatile flags for liveness and readiness change; communicate forwards
 * to the pool and destroy releases it. Equality and hashing rest on id, host and port.
 */
package com.dalrevex.server;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.server.connection.ConnectionPool;
import com.dalrevex.server.connection.ConnectionPoolBuilder;
import com.dalrevex.server.connection.SocketBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Abstract implementation of the server interface
 */
public abstract class AbstractServer implements Server {
    private static final Logger log = LoggerFactory.getLogger(AbstractServer.class);


    /** Server unique id */
    private final String id;
    /** Server host */
    private final String host;
    /** Server port */
    private final int port;
    /** The application name corresponding to the server */
    private final String applicationName;
    /** Group of servers */
    private final String serverGroup;
    /** Health check interval, in milliseconds */
    private final long checkTime;
    /** Server region */
    private final String zone;
    /** Server health check status */
    private volatile boolean isAlive = true;
    /** Server ready to service status */
    private volatile boolean readyToServe = true;
    /** Character encoding method for data */
    private final Charset charset;
    /** Communication connection pool */
    private final ConnectionPool connectionPool;
    /** Communication connection */
    private final SocketBuilder socketBuilder;

    /**
     * Passes the bytes straight to the pool and returns its reply; an IOException from the pool
     * reaches the caller unchanged.
     */
    @Override public byte[] communicate(byte[] messageBytes) throws IOException {
        return connectionPool.communicate(messageBytes);
    }

    /**
     * Reads the builder's fields as build has filled them, so it relies on build having run first
     * to set the id, socket builder and pool.
     */
    protected AbstractServer(Builder<?, ?> builder) {
        this.id = builder.id;
        this.host = builder.host;
        this.port = builder.port;
        this.applicationName = builder.applicationName;
        this.serverGroup = builder.serverGroup;
        this.checkTime = builder.checkTime;
        this.zone = builder.zone;
        this.charset = builder.charset;
        this.connectionPool = builder.connectionPool;
        this.socketBuilder = builder.socketBuilder;
    }

    @Override
    public SocketBuilder getSocketBuilder() {
        // Hands out the result of copy() instead of the stored instance that the pool was built
        // from.
        return this.socketBuilder.copy();
    }

    /**
     * T is the concrete builder type that setters return for chaining, and S is the server type
     * that build returns.
     */
    public static abstract class Builder<T, S> {

        private static final String DEFAULT_GROUP = "UNKNOWN_GROUP";
        private static final String DEFAULT_ZONE = "UNKNOWN_ZONE";
        /**
         * Default health-check interval of 20000 ms; it is only a starting value, and checkTime
         * may replace it.
         */
        private static final long MIN_CHECK_TIME = 20 * 1000L;

        /** Server unique id */
        private String id;
        /** Server host */
        private final String host;
        /** Server port */
        private final int port;
        /** The application name corresponding to the server */
        private String applicationName = null;
        /** Group of servers */
        private String serverGroup = DEFAULT_GROUP;
        /** Health check interval, in milliseconds */
        private long checkTime = MIN_CHECK_TIME;
        /** Server region */
        private String zone = DEFAULT_ZONE;
        /** Character encoding method for data */
        private Charset charset = Charset.forName("UTF-8");
        /** Communication connection */
        private SocketBuilder socketBuilder;
        /** Communication connection pool */
        private ConnectionPool connectionPool;
        /** Connection pool builder */
        private ConnectionPoolBuilder connectionPoolBuilder;
        /**
         * Class object of T, used by cast to return this builder typed as the subclass.
         */
        private final Class<T> clazz;

        protected Builder(String host, int port, Class<T> clazz) {
            this.host = host;
            this.port = port;
            this.clazz = clazz;
        }

        /**
         * If the runtime class is not a subclass of clazz, asSubclass throws ClassCastException,
         * so each subclass passes its own class, as DefaultServer.Builder does.
         */
        T cast() {
            // Returns this builder as the concrete builder type
            return getClass().asSubclass(clazz).cast(this);
        }

        public T id(String id) {
            this.id = id;
            return cast();
        }

        public T applicationName(String applicationName) {
            this.applicationName = applicationName;
            return cast();
        }

        public T serverGroup(String serverGroup) {
            this.serverGroup = serverGroup;
            return cast();
        }

        /**
         * Takes seconds and stores milliseconds, e.g. 30 becomes 30000.
         */
        public T checkTime(int checkTime) {
            this.checkTime = 1000 * checkTime;
            return cast();
        }

        public T zone(String zone) {
            this.zone = zone;
            return cast();
        }

        public T charset(Charset charset) {
            this.charset = charset;
            return cast();
        }

        public T connectionPoolBuilder(ConnectionPoolBuilder connectionPoolBuilder) {
            this.connectionPoolBuilder = connectionPoolBuilder;
            return cast();
        }

        public T socketBuilder(SocketBuilder socketBuilder) {
            // Keeps the result of copy() instead of the argument; build later calls target on that
            // stored value.
            this.socketBuilder = socketBuilder.copy();
            return cast();
        }

        public S build() {
            // Server ID
            if (id == null) {
                // With no id given, the id is the host and port joined by a colon, e.g. localhost
                // and 9000 give "localhost:9000".
                id = host + ":" + port;
            }
            if (socketBuilder == null) {
                socketBuilder = SocketBuilder.builder();
            }
            // Runs on every build, so the host and port given to the Builder constructor always
            // set the target, whichever socket builder was supplied.
            socketBuilder.target(host, port);
            // Connection pool
            if (connectionPoolBuilder == null) {
                connectionPoolBuilder = ConnectionPoolBuilder.builder();
            }
            // The pool is built only after the target is set, and each call to build creates a new
            // pool.
            connectionPool = connectionPoolBuilder.build(socketBuilder);

            // Must come last, since the subclass constructor reads the id, socket builder and pool
            // filled in above.
            return internalBuild();
        }

        protected abstract S internalBuild();

    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getServerGroup() {
        return serverGroup;
    }

    @Override
    public long getCheckTime() {
        return checkTime;
    }

    @Override
    public String getZone() {
        return zone;
    }

    @Override
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * alive server
     * @param alive
     */
    public void alive(boolean alive) {
        // The field is volatile, so a value written here by one thread is seen by later isAlive
        // calls in other threads; it starts as true.
        this.isAlive = alive;
    }

    @Override
    public boolean isReadyToServe() {
        return readyToServe;
    }

    @Override
    public void destroy() {
        // Releases the pool that every communicate call on this server goes through.
        connectionPool.release();
    }

    /**
     * Set the server to ready to service status
     * @param readyToServe
     */
    public void readyToServe(boolean readyToServe) {
        // Volatile like isAlive and also true by default, so a change made here is visible to
        // other threads calling isReadyToServe.
        this.readyToServe = readyToServe;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means servers of different subclasses are never equal, even with the
        // same id, host and port.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractServer that = (AbstractServer) o;
        return port == that.port && id.equals(that.id) && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal servers hash alike.
        return Arrays.hashCode(new Object[] { id, host, port });
    }

    @Override
    public String toString() {
        // With no application name set and the default group, this prints e.g.
        // "Server[localhost:9000 null UNKNOWN_GROUP]".
        return String.format("Server[%s:%d %s %s]", getHost(), getPort(), getApplicationName(), getServerGroup());
    }

}
