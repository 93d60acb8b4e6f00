/*
 * Checks that callApi returns the response body on success, and null on an error status or when
 * the HTTPS server's certificate is not accepted. The first two calls go to the servers the test
 * environment provides. The last goes to a local HTTPS server started here with its own key.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.Test;

public class CallApiTest extends TestEnv {
    @Test
    public void bodyOnSuccessNullOnErrorStatusOrUntrustedServer() throws Exception {
        AppGlobals appState = AppGlobals.getInstance();
        appState.initGlobals(app, null);

        assertTrue(appState.callApi("t", "https://api.service.example:9903/v01/appConfi/", "GET", "signa=x")
                .contains("APP_CONF__NEW_APP_VER"));
        // An unknown task path answers with an error status, so the call gives null.
        assertNull(appState.callApi("t", "https://backend.example:9903/v01/requ/nobody/f", "GET", "f_name=x.jpg"));

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/untrusted.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the certificate loaded from
        // untrusted.p12.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9904), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(ssl));
        other.createContext("/", ex -> {
            // Content length 2 matches the two bytes of "{}", so a complete 200 answer is sent,
            // yet callApi still returns null.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        try {
            assertNull(appState.callApi("t", "https://localhost:9904/v01/appConfi/", "GET", "signa=x"));
        } finally {
            other.stop(0);
        }
    }
}
