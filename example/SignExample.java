/*
 * Signs srcFile into targetFile with a key from the keystore, then prints the target path or, on
 * failure, SignUtil's error log.
 */
import signing.SignUtil;

public class SignExample {
    // Arguments: keyStorePath keyStorePass aliasName aliasPass srcFile targetFile
    public static void main(String[] args) {
        if (SignUtil.签名(args[0], args[1], args[2], args[3], args[4], args[5])) {
            System.out.println("Signed: " + args[5]);
        } else {
            System.out.println(SignUtil.取错误日志());
        }
    }
}
