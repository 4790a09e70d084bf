/*
 * Connects to the TLS port through the plug-in's SSL handler and checks that a data source opens,
 * lists its databases and answers PING, then shuts it down. Trust and client identity come either
 * as PEM texts read from the certificate folder or from a .p12 keystore file, and with neither the
 * connection must fail. REDIS_TEST_TLS_DIR must be set when the class loads, since Path.of throws
 * on null.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.model.RedisDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The certificates are made by test.sh, which names their folder in REDIS_TEST_TLS_DIR.
 */
class TlsTest {
    private static final Path CERTS = Path.of(System.getenv("REDIS_TEST_TLS_DIR"));

    private static DBPConnectionConfiguration tls(DBWHandlerConfiguration handler) {
        DBPConnectionConfiguration settings = settings(TLS);
        settings.setHostName("localhost");
        settings.updateHandler(handler);
        return settings;
    }

    private static DBWHandlerConfiguration withCertificates() throws Exception {
        // Each call builds a new handler, so a property added to one, as below, does not change
        // the other.
        DBWHandlerConfiguration handler = new DBWHandlerConfiguration(RedisConstants.HANDLER_SSL, true);
        handler.setSecureProperty("ssl.ca.cert.value", Files.readString(CERTS.resolve("ca.crt")));
        handler.setSecureProperty("ssl.client.cert", Files.readString(CERTS.resolve("client.crt")));
        handler.setSecureProperty("ssl.client.key", Files.readString(CERTS.resolve("client.key")));
        return handler;
    }

    private static void check(DBPConnectionConfiguration settings) throws Exception {
        RedisDataSource dataSource = open(settings);
        // finally shuts the data source down even when an assertion fails, so a failed check
        // leaves no connection open.
        try {
            assertNotNull(dataSource.getDatabases());
            assertEquals(List.of(List.of("PONG")), run(dataSource, "PING"));
        } finally {
            dataSource.shutdown(MONITOR);
        }
    }

    @Test
    void connectsWithCertificates() throws Exception {
        check(tls(withCertificates()));
        DBWHandlerConfiguration skipHost = withCertificates();
        // The same certificates with host validation skipped must connect as well.
        skipHost.setProperty(RedisConstants.PROP_SSL_SKIP_HOST_VALIDATION, true);
        check(tls(skipHost));
    }

    @Test
    void connectsWithKeyStore() throws Exception {
        DBWHandlerConfiguration handler = new DBWHandlerConfiguration(RedisConstants.HANDLER_SSL, true);
        handler.setProperty("ssl.keystore", CERTS.resolve("client.p12").toString());
        handler.setSecureProperty("ssl.keystore.password", "secret");
        check(tls(handler));
    }

    @Test
    void serverCertificateIsRefusedWithoutCustomTrust() {
        DBPConnectionConfiguration settings = tls(new DBWHandlerConfiguration(RedisConstants.HANDLER_SSL, true));
        // With the SSL handler on but no CA or client material, open must fail, and the error is a
        // DBCException with a fixed message.
        DBCException error = assertThrows(DBCException.class, () -> open(settings));
        assertEquals("Error connection to Redis database", error.getMessage());
    }
}
