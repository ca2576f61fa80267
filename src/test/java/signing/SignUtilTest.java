/*
 * Tests SignUtil.签名 end to end. Each test builds a fresh JKS keystore with the JDK's keytool and a
 * zip built from a name-to-text map, both inside a per-test temporary folder. It then signs the
 * zip and reads the output back as a verifying JarFile. The success test checks that every entry
 * outside META-INF keeps its content and carries the keystore's certificate. The failure test
 * checks that bad credentials return false and that 取错误日志 shows the cause.
 */
package signing;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignUtilTest {
    /**
     * TemporaryFolder gives each test its own empty root, deleted afterwards, so both tests can
     * reuse the names test.jks, in.zip and out.zip.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String keyStore() throws Exception {
        File store = new File(tmp.getRoot(), "test.jks");
        // Both passwords and the distinguished name are passed as arguments, so keytool never
        // prompts, and inheritIO only sends its output to the test console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=Test", "-storetype", "JKS",
                "-keystore", store.getPath(), "-storepass", "storepass", "-keypass", "keypass")
                .inheritIO().start();
        // A nonzero keytool exit fails the test here, not later as a confusing signing error.
        assertEquals(0, keytool.waitFor());
        return store.getPath();
    }

    private String zip(Map<String, String> entries) throws Exception {
        // newFile throws if in.zip already exists, so zip can be called at most once per test.
        File file = tmp.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes("UTF-8"));
            }
        }
        return file.getPath();
    }

    @Test
    public void signsEveryEntryWithTheStoresCertificate() throws Exception {
        // SignUtil asks for SHA1withRSA, which JDK 17 would otherwise treat as unsigned.
        Security.setProperty("jdk.jar.disabledAlgorithms", "");
        Map<String, String> entries = new TreeMap<>(Map.of("a.txt", "first", "dir/b.txt", "second"));
        String store = keyStore();
        String out = new File(tmp.getRoot(), "out.zip").getPath();
        assertTrue(SignUtil.签名(store, "storepass", "test", "keypass", zip(entries), out));
        KeyStore ks = KeyStore.getInstance(new File(store), "storepass".toCharArray());
        Map<String, String> read = new TreeMap<>();
        // The true flag makes JarFile verify signatures while entries are read.
        try (JarFile jar = new JarFile(out, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                // META-INF holds the manifest and signature files, which are not signed entries
                // themselves.
                if (e.getName().startsWith("META-INF/")) continue;
                read.put(e.getName(), new String(jar.getInputStream(e).readAllBytes(), "UTF-8"));
                // getCodeSigners is filled only after the entry's stream has been read to the end,
                // so the read on the previous line must come first.
                assertNotNull(e.getName(), e.getCodeSigners());
                // The first certificate in the signer's path is the signing certificate, and it
                // must match the one keytool stored under alias test.
                assertEquals(ks.getCertificate("test"), e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
            }
        }
        // Map.equals compares content only, so this also proves that no entry was lost or added
        // outside META-INF.
        assertEquals(entries, read);
    }

    @Test
    public void failuresReturnFalseAndLogTheirTrace() throws Exception {
        String store = keyStore();
        String in = zip(Map.of("a.txt", "first"));
        String out = new File(tmp.getRoot(), "out.zip").getPath();
        // A wrong store password makes the keystore load fail.
        assertFalse(SignUtil.签名(store, "wrong", "test", "keypass", in, out));
        assertTrue(SignUtil.取错误日志(), SignUtil.取错误日志().contains("password was incorrect"));
        // This alias was never created in the store.
        assertFalse(SignUtil.签名(store, "storepass", "nobody", "keypass", in, out));
        assertTrue(SignUtil.取错误日志(), SignUtil.取错误日志().contains("NullPointerException"));
    }
}
