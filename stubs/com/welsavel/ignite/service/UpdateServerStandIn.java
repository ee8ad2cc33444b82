/*
 * Stand-in for the Ignite update server, which the SDK's update job asks at
 * {R.string.serviceApiApkFetchUrl}/v2/apk/latest_version: an HTTPS server on this machine (its
 * certificate is made with the JDK's keytool at start; sslContext() trusts it). It knows the latest
 * version code of each package that setLatestVersion gave, and answers {"latest_version": bool}:
 * true unless it knows a newer version than the posted versionCode. Every request body is kept in
 * requests.
 */
package com.welsavel.ignite.service;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class UpdateServerStandIn {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Long> latestVersions = new ConcurrentHashMap<>();
    private final SSLContext sslContext;
    private final HttpsServer server;

    /** Serves on the port; while another run holds it, waits up to waitMillis for it. */
    public UpdateServerStandIn(int port, long waitMillis) throws Exception {
        sslContext = makeSslContext();
        server = bind(port, waitMillis);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/v2/apk/latest_version", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            requests.add(body);
            int status = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(body);
                Long latest = latestVersions.get(request.getString("packageName"));
                answer = new JSONObject().put("latest_version",
                        latest == null || request.getLong("versionCode") >= latest).toString();
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":\"" + e.getMessage() + "\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void setLatestVersion(String packageName, long versionCode) {
        latestVersions.put(packageName, versionCode);
    }

    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
    }

    private static HttpsServer bind(int port, long waitMillis) throws Exception {
        long until = System.currentTimeMillis() + waitMillis;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static SSLContext makeSslContext() throws Exception {
        File keyStoreFile = File.createTempFile("update-server", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        } finally {
            keyStoreFile.delete();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
