/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.net;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Builds a data source's key store from the handler's certificates (PEM texts) or from its PKCS12
 * key store file, and a socket factory that trusts the certificates in it and presents its key.
 */
public class SSLHandlerTrustStoreImpl {
    private static final Map<DBPDataSource, KeyStore> TRUST_STORES = Collections.synchronizedMap(new WeakHashMap<>());

    public static void initializeTrustStore(DBRProgressMonitor monitor, DBPDataSource dataSource, DBWHandlerConfiguration configuration) throws Exception {
        char[] password = getPassword(configuration);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String keyStorePath = configuration.getStringProperty("ssl.keystore");
        if (CommonUtils.isNotEmpty(keyStorePath)) {
            try (InputStream in = new FileInputStream(keyStorePath)) {
                keyStore.load(in, password);
            }
        } else {
            keyStore.load(null, password);
            List<Certificate> caCerts = readCertificates(configuration.getSecureProperty("ssl.ca.cert.value"));
            for (int i = 0; i < caCerts.size(); i++) {
                keyStore.setCertificateEntry("ca-" + i, caCerts.get(i));
            }
            String clientKey = configuration.getSecureProperty("ssl.client.key");
            List<Certificate> clientCerts = readCertificates(configuration.getSecureProperty("ssl.client.cert"));
            if (CommonUtils.isNotEmpty(clientKey) && !clientCerts.isEmpty()) {
                keyStore.setKeyEntry("client", readPrivateKey(clientKey), password, clientCerts.toArray(new Certificate[0]));
            }
        }
        TRUST_STORES.put(dataSource, keyStore);
    }

    public static SSLSocketFactory createTrustStoreSslSocketFactory(DBPDataSource dataSource, DBWHandlerConfiguration configuration) throws Exception {
        KeyStore keyStore = TRUST_STORES.get(dataSource);
        if (keyStore == null) {
            throw new IllegalStateException("Trust store is not initialized");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, getPassword(configuration));

        // Every certificate in the store is trusted, also those that only stand in a key's chain.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        int count = 0;
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias) : new Certificate[]{keyStore.getCertificate(alias)};
            for (Certificate cert : chain == null ? new Certificate[0] : chain) {
                trusted.setCertificateEntry("trusted-" + count++, cert);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(count == 0 ? null : trusted);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private static char[] getPassword(DBWHandlerConfiguration configuration) {
        return CommonUtils.notEmpty(configuration.getSecureProperty("ssl.keystore.password")).toCharArray();
    }

    private static List<Certificate> readCertificates(String pem) throws Exception {
        if (CommonUtils.isEmpty(pem)) {
            return new ArrayList<>();
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
    }

    /**
     * Reads an unencrypted PKCS#8 key ("BEGIN PRIVATE KEY") of any of the usual algorithms.
     */
    private static PrivateKey readPrivateKey(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
        Exception lastError = null;
        for (String algorithm : new String[]{"RSA", "EC", "Ed25519"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (Exception e) {
                lastError = e;
            }
        }
        throw lastError;
    }
}
