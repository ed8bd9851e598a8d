/*
 * Immutable description of an established tunnel, built by ServeoConnection once the forward is
 * up.
 */
package dev.velrabex;

public class ServeoTunnel {
    private final String publicUrl;
    private final String publicTcpAddress;
    /**
     * Zero when the server-assigned port could not be read back.
     */
    private final int publicTcpPort;
    /**
     * HTTP when a public URL exists, meaning a custom domain or subdomain was set; otherwise TCP.
     */
    private final TunnelType type;

    public enum TunnelType {
        HTTP,
        TCP,
        UNKNOWN
    }

    public ServeoTunnel(String publicUrl, String publicTcpAddress, int publicTcpPort, TunnelType type) {
        this.publicUrl = publicUrl;
        this.publicTcpAddress = publicTcpAddress;
        this.publicTcpPort = publicTcpPort;
        this.type = type;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public String getPublicTcpAddress() {
        return publicTcpAddress;
    }

    public int getPublicTcpPort() {
        return publicTcpPort;
    }

    public TunnelType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Null addresses and ports of zero or less are left out of the text.
        return "ServeoTunnel{" +
                "type=" + type +
                (publicUrl != null ? ", publicUrl='" + publicUrl + '\'' : "") +
                (publicTcpAddress != null ? ", publicTcpAddress='" + publicTcpAddress + '\'' : "") +
                (publicTcpPort > 0 ? ", publicTcpPort=" + publicTcpPort : "") +
                '}';
    }
}
