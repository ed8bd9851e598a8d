/*
 * Gives tests an echo server on a random local port, byte round trips through any local port, and
 * free port numbers. Each accepted connection gets its own virtual thread, which copies input back
 * until the peer closes.
 */
package dev.velrabex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A local echo server standing for the game server, and byte round trips through a tunnel to it. */
public final class TestNetwork {

    private TestNetwork() {
    }

    public static ServerSocket echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread.ofVirtual().start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    Thread.ofVirtual().start(() -> {
                        try (connection) {
                            connection.getInputStream().transferTo(connection.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException closed) {
                    // Closing the server makes accept throw, which ends this loop.
                    return;
                }
            }
        });
        return server;
    }

    public static String roundTrip(Socket socket, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.setSoTimeout(10_000);
        socket.getOutputStream().write(bytes);
        // Reads exactly as many bytes as were sent, not characters, so multi-byte text works. If
        // the peer closes early, fewer bytes come back; a silent peer times out after 10 seconds.
        return new String(socket.getInputStream().readNBytes(bytes.length), StandardCharsets.UTF_8);
    }

    public static String roundTrip(int port, String text) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            return roundTrip(socket, text);
        }
    }

    public static int freePort() throws IOException {
        // The socket closes before returning, so the port is free but may be taken by something
        // else before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
