package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's server, which can't be had here: it accepts TCP connections on
 * 127.0.0.1:62401 and closes them, which is all the launcher's probe needs.
 */
public final class GameServer implements Closeable {
    private final ServerSocket socket = new ServerSocket();
    private final Thread accept;

    public GameServer() throws IOException {
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 62401));
        accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                } catch (IOException ignored) {
                }
            }
        }, "game-server-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        // The port stops listening only once the blocked accept has returned.
        try {
            accept.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
