/*
 * Signs a zip-format file with a private key taken from a keystore file, using the ZipSigner
 * library. The signing method loads the keystore, reads the key and the alias's certificate, and
 * passes them to setKeys through reflection with SHA1withRSA. It then writes a signed copy to the
 * target path. Any exception is caught, its stack trace is stored as text in a static field, and
 * the method returns false. That field is only written on failure, so after a success the getter
 * still returns the last failure's log, or null.
 */
package signing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.security.zipsigner.optional.KeyStoreFileManager;

public final class SignUtil {
    /**
     * Static, so every call to the signing method shares it.
     */
    private static String errorLog;

    public static String 取错误日志(){
        return errorLog;
    }

    /**
     * The main trace already ends with its Caused by sections; the loop then appends each cause's
     * own trace after it.
     */
    private static void logException(final Throwable e){
        // 获取完整的打印堆栈
        e.printStackTrace();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        errorLog = writer.toString();
    }
    // 签名方法
    public static boolean 签名(final String keyStorePath,final String keyStorePass,final String aliasName,
                               final String aliasPass,final String srcFile,final String targetFile){
        try {
            // 创建签名对象
            final ZipSigner zipSigner = new ZipSigner();
            // 加载证书
            final KeyStore keyStore = KeyStoreFileManager.loadKeyStore(keyStorePath,keyStorePass.toCharArray());
            // 读取私钥
            final PrivateKey privateKey = (PrivateKey)keyStore.getKey(aliasName, aliasPass.toCharArray());
            Class<?> zipSignerClass;
            // Filled in setKeys parameter order: String, X509Certificate, PrivateKey, String,
            // byte[] ("[B" is the JVM name for byte[]).
            Class<?>[] parameterTypes = new Class[5];
            try {
                zipSignerClass = Class.forName("kellinwood.security.zipsigner.ZipSigner");
            } catch (ClassNotFoundException ex) {
                // An Error is not caught by the outer catch (Exception), so this reaches the
                // caller instead of returning false.
                throw new NoClassDefFoundError(ex.getMessage());
            }

            Class<?> parameterType;
            try {
                parameterType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            parameterTypes[0] = parameterType;
            try {
                parameterType = Class.forName("java.security.cert.X509Certificate");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            parameterTypes[1] = parameterType;
            try {
                parameterType = Class.forName("java.security.PrivateKey");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            parameterTypes[2] = parameterType;
            try {
                parameterType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            parameterTypes[3] = parameterType;
            try {
                parameterType = Class.forName("[B");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            parameterTypes[4] = parameterType;
            // 通过反射设置签名信息
            Method method = zipSignerClass.getMethod("setKeys", parameterTypes);
            Object[] args = { "ExampleSigner", keyStore.getCertificate(aliasName), privateKey, "SHA1withRSA", null };
            // Exceptions thrown inside setKeys arrive wrapped in InvocationTargetException, so the
            // real error shows in the logged cause chain.
            method.invoke(zipSigner, args);
            // 签名
            zipSigner.signZip(srcFile,targetFile);
        } catch (Exception e) {
            logException(e);
            return false;
        }
        // Reached only when signZip returns without throwing.
        return true;
    }
}
