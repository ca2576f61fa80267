// Stand-in for zipsigner's ZipSigner: hands on to the JDK's jdk.security.jarsigner.JarSigner to sign.
package kellinwood.security.zipsigner;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class ZipSigner {
    private String name;
    private X509Certificate certificate;
    private PrivateKey privateKey;
    private String signatureAlgorithm;

    /**
     * This stub ignores signatureBlockTemplate, and the JDK's JarSigner builds the signature block
     * itself. zipsigner's ZipSigner uses a given template to build that block.
     */
    public void setKeys(String name, X509Certificate certificate, PrivateKey privateKey,
                        String signatureAlgorithm, byte[] signatureBlockTemplate) {
        this.name = name;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void signZip(String inputFile, String outputFile) throws Exception {
        // JarSigner takes a signer name of at most 8 characters of A-Z, a-z, 0-9, _ and -.
        String signerName = name.replaceAll("[^A-Za-z0-9_-]", "_");
        JarSigner signer = new JarSigner.Builder(privateKey,
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate)))
                .signatureAlgorithm(signatureAlgorithm)
                .signerName(signerName.substring(0, Math.min(8, signerName.length())))
                .build();
        try (ZipFile in = new ZipFile(inputFile); OutputStream out = new FileOutputStream(outputFile)) {
            signer.sign(in, out);
        }
    }
}
