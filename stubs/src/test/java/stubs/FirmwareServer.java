/*
 * Stand-in for the maker's version and download server of the SmartLink firmware, a server that
 * can't be had: a small HTTPS server on this machine (the JDK's own HttpsServer). It answers the
 * version check from its state (the newest firmware version, keys server.* of the state file) and
 * serves that version's firmware.bin from a file. It listens under the host name that the code
 * names: the test JVM resolves it to this machine through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file in pom.xml). Its key and certificate are stubs/fleet-portal.p12; the app's
 * pinned trust stores (res/raw/*.bks) hold that certificate.
 *
 * The host's part is done here too: the Bouncy Castle provider for the BKS trust stores, which a
 * phone has and this JVM lacks, and the certificate in the default trust of HTTPS connections, as
 * in the phone's system trust store.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FirmwareServer {

    static final String HOST = "www.fleet-portal.example";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static HttpsServer server;

    /** Starts the server unless the state names no firmware (server.firmware empty: server down). */
    public static void start(final Properties state) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        stop();
        if (state.getProperty("server.firmware", "").trim().isEmpty()) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/fleet-portal.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Every HTTPS connection in this JVM now trusts only the entries of
        // stubs/fleet-portal.p12, so a connection to any other host fails the handshake, unlike a
        // phone, whose system trust store also holds the public certificate authorities.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/versioncheck", exchange -> {
            // data={"MAC_Code":<adapter serial>,"Flag":"1","Key":<firmware version of the adapter>}
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            String newest = state.getProperty("server.firmware").trim();
            System.out.println("FirmwareServer: version check " + query + ", newest " + newest);
            if (!query.startsWith("data={") || !query.contains("\"MAC_Code\"")) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            String json = "{\"Key\":\"" + newest + "\",\"Path\":\"https://" + HOST + "/firmware/" + newest + "\"}";
            reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/firmware/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean newest = path.equals("/firmware/" + state.getProperty("server.firmware").trim() + "/firmware.bin");
            System.out.println("FirmwareServer: download " + path + (newest ? "" : ", not found"));
            reply(exchange, newest ? 200 : 404,
                    newest ? Files.readAllBytes(Paths.get(state.getProperty("server.firmware.file").trim())) : new byte[0]);
        });
        server.start();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
