/*
 * A server that also carries an appID and sysID, which ServiceExecutor uses as default head values
 * when a call goes through an explicit LoadBalance. The Builder constructor is package-private, so
 * code outside the package starts from build(host, port), sets the IDs and lets the generic
 * builder produce the server.
 */
package com.dalrevex.service;

import com.dalrevex.server.AbstractServer;

import static com.dalrevex.utils.Checker.checkArgument;

public class ServiceServer extends AbstractServer {

    public static ServiceServer.Builder build(String host, int port) {
        return new ServiceServer.Builder(host, port);
    }
    private final String appID;
    private final String sysID;

    public ServiceServer(ServiceServer.Builder builder) {
        super(builder);
        this.appID = builder.appID;
        this.sysID = builder.sysID;
    }

    public static class Builder extends AbstractServer.Builder<ServiceServer.Builder, ServiceServer> {

        /**
         * Unset values stay null, and ServiceExecutor then throws NullPointerException when it
         * needs them as defaults.
         */
        private String appID;
        private String sysID;

        Builder(String host, int port) {
            super(host, port, Builder.class);
        }

        public ServiceServer.Builder setAppID(String appID) {
            checkArgument(appID != null, "The parameter `appID` must not be null.");
            this.appID = appID;
            return this;
        }

        public ServiceServer.Builder setSysID(String sysID) {
            checkArgument(sysID != null, "The parameter `sysID` must not be null.");
            this.sysID = sysID;
            return this;
        }

        /**
         * Hands this builder to the ServiceServer constructor, which copies appID and sysID after
         * AbstractServer has taken the rest.
         */
        @Override
        protected ServiceServer internalBuild() {
            return new ServiceServer(this);
        }
    }

    public String getAppID() {
        return appID;
    }

    public String getSysID() {
        return sysID;
    }
}
