package com.dalrevex.server;

/**
 * Default server implementation
 */
public final class DefaultServer extends AbstractServer {

    protected DefaultServer(Builder builder) {
        super(builder);
    }

    /**
     * New default server
     * @param host Server host
     * @param port Server port
     * @return Builder
     */
    public static Builder builder(String host, int port) {
        return new Builder(host, port);
    }

    /**
     *  Default server builder implementation
     */
    public static class Builder extends AbstractServer.Builder<Builder, DefaultServer> {

        public Builder(String host, int port) {
            // Passing Builder.class lets the inherited setters return this type, so calls chain
            // straight into build(), which returns a DefaultServer.
            super(host, port, Builder.class);
        }

        @Override
        protected DefaultServer internalBuild() {
            return new DefaultServer(this);
        }
    }
}
