/*
 * Creates tunnels from configs and keeps each successfully connected ServeoConnection in a
 * synchronized list so they can be counted or closed together. Single tunnels are opened on the
 * calling thread, while batches are opened concurrently and waited for as a group.
 */
package dev.velrabex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class ServeoTunnelManager {
    private final List<ServeoConnection> connections = Collections.synchronizedList(new ArrayList<>());

    /**
     * The connection is added only after getTunnel succeeds, so a failed attempt is never tracked.
     */
    public ServeoTunnel createTunnel(ServeoConfig config) throws ServeoException {
        ServeoConnection connection = new ServeoConnection(config);
        ServeoTunnel tunnel = connection.getTunnel();
        connections.add(connection);
        return tunnel;
    }

    public List<ServeoTunnel> createTunnels(List<ServeoConfig> configs) throws ServeoException {
        List<CompletableFuture<ServeoTunnel>> futures = new ArrayList<>();

        for (ServeoConfig config : configs) {
            ServeoConnection connection = new ServeoConnection(config);
            CompletableFuture<ServeoTunnel> future = connection.getTunnelAsync();
            // Registration happens only when the future completes normally, so failed connections
            // are not tracked.
            future.thenAccept(tunnel -> connections.add(connection));
            futures.add(future);
        }

        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0])
            );
            // If any connection fails, this throws and the whole batch is reported as one
            // ServeoException, while tunnels that did succeed are still tracked for
            // closeAllTunnels.
            allFutures.get();

            // Results come back in the same order as the configs.
            return futures.stream()
                    .map(f -> {
                        try {
                            return f.get();
                        } catch (InterruptedException | ExecutionException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
        } catch (InterruptedException | ExecutionException e) {
            throw new ServeoException("Failed to create tunnels", e);
        }
    }

    public void closeAllTunnels() {
        for (ServeoConnection connection : connections) {
            connection.disconnect();
        }
        connections.clear();
    }

    public int getActiveTunnelCount() {
        return (int) connections.stream()
                .filter(ServeoConnection::isConnected)
                .count();
    }
}
