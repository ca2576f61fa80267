// Stand-in for zipsigner's KeyStoreFileManager: hands on to the JDK's KeyStore, which reads JKS and PKCS12 files.
package kellinwood.security.zipsigner.optional;

import java.io.File;
import java.security.KeyStore;

public class KeyStoreFileManager {
    public static KeyStore loadKeyStore(String path, char[] password) throws Exception {
        return KeyStore.getInstance(new File(path), password);
    }
}
