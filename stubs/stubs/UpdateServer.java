package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server behind https://updates.example/android/, which can't be had
 * here: an HTTPS static file server that serves a folder as /android/ on 127.0.0.1:443. It runs
 * in a JVM of its own, since the JDK's TLS breaks inside Robolectric's once Conscrypt stands
 * first. Its key is target/updates.p12, made by the build, which also makes the trust store and
 * the hosts file that the app's JVM uses.
 */
public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        char[] password = "updates".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/android/".length()));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the server in a JVM of its own, serving folder; closing the handle stops it. */
    public static AutoCloseable launch(File folder) throws Exception {
        String target = System.getProperty("basedir", ".") + "/target";
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", target + "/test-classes", UpdateServer.class.getName(),
                folder.getPath(), target + "/updates.p12").inheritIO().start();
        AutoCloseable stop = () -> {
            process.destroy();
            process.waitFor();
        };
        for (int tries = 0; tries < 100; tries++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                return stop;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        stop.close();
        throw new IOException("The update server stand-in did not start");
    }
}
