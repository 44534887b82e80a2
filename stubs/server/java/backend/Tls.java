package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The https side of the backend stand-in: a self-signed certificate for the fixed hosts the app
 * names, made once with the JDK's keytool, and a trust store holding it for the app's JVM.
 */
final class Tls {

    static final String PASSWORD = "changeit";
    static final String[] HOSTS = {"api.service-host.example", "api.maptiler.com", "api.backend.example",
            "api.photo-service.example", "login.microsoftonline.com"};

    private Tls() {
    }

    /** The build makes the stores before the tests start, so the app's JVM finds its trust store at once. */
    public static void main(String[] args) throws Exception {
        ensureStores(new File(args[0]));
    }

    /** Makes dir/server.p12 (key and certificate) and dir/truststore.p12 unless both exist. */
    static synchronized void ensureStores(File dir) throws Exception {
        File keyStore = new File(dir, "server.p12");
        File trustStore = new File(dir, "truststore.p12");
        if (keyStore.exists() && trustStore.exists()) return;
        dir.mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(dir, "server.crt");
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOSTS) san.append(",dns:").append(host);
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "backend", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    static HttpsServer create(File dir, int port) throws Exception {
        ensureStores(dir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(BackendServer.HOST), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + new String(out));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
