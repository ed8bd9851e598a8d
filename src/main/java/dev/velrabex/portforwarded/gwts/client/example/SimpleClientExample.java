package dev.velrabex.portforwarded.gwts.client.example;

import dev.velrabex.portforwarded.gwts.client.PortForwardedClient;
import dev.velrabex.portforwarded.gwts.client.PortForwardedClientConfig;
import dev.velrabex.portforwarded.gwts.client.Tunnel;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

public class SimpleClientExample {

  private SimpleClientExample() {}

  public static void main(String[] args) {

    String serverHost = "localhost";
    int serverPort = 7000;

    String localHost = "127.0.0.1";
    int localPort = 8000;

    // Starts from the defaults for these four endpoint values and swaps in a logger whose methods
    // all do nothing, so the client logs nothing.
    PortForwardedClientConfig config =
        PortForwardedClientConfig.defaults(serverHost, serverPort, localHost, localPort)
            .toBuilder()
            .logger(
                new ClientLogger() {
                  @Override
                  public void debug(String msg, Object... args) {}

                  @Override
                  public void info(String msg, Object... args) {}

                  @Override
                  public void warn(String msg, Object... args) {}

                  @Override
                  public void error(String msg, Object... args) {}
                })
            .build();

    PortForwardedClient client = PortForwardedClient.create(config);

    // connect to server
    client.connect().join();

    // open tunnel
    Tunnel tunnel = client.openTunnel().join();

    // Both joins above block main until their futures complete, so the tunnel here is already
    // created and its hostname is set.
    System.out.println("Tunnel created. Connect using: " + tunnel.hostname());

    // optional: listen to events
    client.addTunnelListener(event -> System.out.println(event.getState()));
  }
}
