/*
 * Immutable settings for the tunnel client, built with a Lombok builder; accessors are fluent, as
 * in serverHost(). toBuilder copies an existing config with changes.
 */
package dev.velrabex.portforwarded.gwts.client;

import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder(toBuilder = true)
@Value
@Accessors(fluent = true)
public class PortForwardedClientConfig {
    String serverHost;
    int serverPort;
    String localHost;
    int localPort;
    ClientLogger logger;

    /**
     * A null logger makes the client fall back to its standard-output logger.
     */
    public static PortForwardedClientConfig defaults(String serverHost, int serverPort, String localHost, int localPort) {
        return PortForwardedClientConfig.builder()
                .serverHost(serverHost)
                .serverPort(serverPort)
                .localHost(localHost)
                .localPort(localPort)
                .logger(null)
                .build();
    }
}
