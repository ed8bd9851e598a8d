/*
 * Holds the settings for one reverse SSH tunnel, built once through the nested Builder and
 * read-only afterwards. The server host and default SSH port come from the system properties
 * serveo.host and serveo.port, falling back to serveo.net and 22. Both are read each time a config
 * or builder is created. ServeoConnection reads these getters to pick the SSH port, the forwarding
 * call and the public addresses it reports.
 */
package dev.velrabex;

public class ServeoConfig {
    private final String sshUser = "serveo";
    private final String host = System.getProperty("serveo.host", "serveo.net");
    private final int sshPort, localPort, remotePort;
    private final String subdomain, customDomain, localHost;
    private final boolean usePort443;

    public static class Builder {
        /**
         * Read when the builder is created, so setting serveo.port later only affects builders
         * made afterwards; sshPort(int) overrides it, and usePort443 overrides both at connect
         * time.
         */
        private int sshPort = Integer.getInteger("serveo.port", 22);
        private final int localPort;
        private int remotePort;
        private String subdomain, customDomain, localHost = "localhost";
        private boolean usePort443 = false;

        public Builder(int localPort) {
            this.localPort = localPort;
            // Zero asks the server to choose the remote port; ServeoConnection then tries to read
            // back the port it was given.
            this.remotePort = 0;
        }

        public Builder sshPort(int sshPort) {
            this.sshPort = sshPort;
            return this;
        }

        public Builder localHost(String localHost) {
            this.localHost = localHost;
            return this;
        }

        public Builder remotePort(int remotePort) {
            this.remotePort = remotePort;
            return this;
        }

        public Builder subdomain(String subdomain) {
            this.subdomain = subdomain;
            return this;
        }

        public Builder customDomain(String customDomain) {
            this.customDomain = customDomain;
            return this;
        }

        public Builder usePort443(boolean usePort443) {
            this.usePort443 = usePort443;
            return this;
        }

        public ServeoConfig build() {
            return new ServeoConfig(this);
        }
    }

    private ServeoConfig(Builder builder) {
        this.sshPort = builder.sshPort;
        this.localHost = builder.localHost;
        this.localPort = builder.localPort;
        this.remotePort = builder.remotePort;
        this.subdomain = builder.subdomain;
        this.customDomain = builder.customDomain;
        this.usePort443 = builder.usePort443;
    }

    public String getSshUser() { return sshUser; }
    public String getHost() { return host; }
    public int getSshPort() { return sshPort; }
    public String getLocalHost() { return localHost; }
    public int getLocalPort() { return localPort; }
    public int getRemotePort() { return remotePort; }
    public String getSubdomain() { return subdomain; }
    public String getCustomDomain() { return customDomain; }
    public boolean isUsePort443() { return usePort443; }
}
