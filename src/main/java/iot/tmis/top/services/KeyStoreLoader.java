/*
 * Spring component that prepares the OPC UA client's certificate and key pair once, at
 * construction, and afterwards only hands them out. It loads client.pfx from the security
 * directory under the temp dir, or first generates a 2048-bit RSA pair with a self-signed
 * certificate and stores it there. It then restricts directory and file to their owner and reads
 * both back from the store, so either branch ends alike.
 */
package iot.tmis.top.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.springframework.stereotype.Component;

/**
 * 客户端证书: 从 java.io.tmpdir 下的 PKCS12 文件加载, 首次使用时生成自签名证书并保存.
 * 目录和文件只有属主可以读写 (支持 POSIX 权限的文件系统).
 */
@Component
public class KeyStoreLoader {

    private static final String APPLICATION_URI = "urn:iot:tmis:top:opcua:client";
    private static final String ALIAS = "client";
    /**
     * Guards both the PKCS12 file and the key entry; with another value an existing client.pfx no
     * longer loads.
     */
    private static final char[] PASSWORD = "password".toCharArray();

    private final Path loadPath = Paths.get(System.getProperty("java.io.tmpdir"), "opcua-driver", "security");
    private final X509Certificate clientCertificate;
    private final KeyPair clientKeyPair;

    public KeyStoreLoader() throws Exception {
        Files.createDirectories(loadPath);
        // Runs on each start, so a directory left open earlier is closed again; the parent is the
        // opcua-driver directory.
        ownerOnly(loadPath.getParent(), "rwx------");
        ownerOnly(loadPath, "rwx------");
        Path file = loadPath.resolve("client.pfx");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
        } else {
            // A null stream gives an empty store for the new entry.
            keyStore.load(null, PASSWORD);
            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
                    .setCommonName("AirIoT OPC UA Driver")
                    .setApplicationUri(APPLICATION_URI)
                    .addDnsName("localhost")
                    .build();
            keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
            try (OutputStream out = Files.newOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
        }
        // Applied in both branches, so an existing file with wider rights is narrowed too.
        ownerOnly(file, "rw-------");
        clientCertificate = (X509Certificate) keyStore.getCertificate(ALIAS);
        clientKeyPair = new KeyPair(clientCertificate.getPublicKey(), (PrivateKey) keyStore.getKey(ALIAS, PASSWORD));
    }

    private static void ownerOnly(Path path, String permissions) throws IOException {
        // Without a POSIX view the rights stay as the file system sets them.
        if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions));
        }
    }

    public Path getLoadPath() {
        return loadPath;
    }

    public String getApplicationURI() {
        return APPLICATION_URI;
    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }
}
