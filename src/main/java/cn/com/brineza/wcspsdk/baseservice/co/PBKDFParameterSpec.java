/*
 * Holds the password, salt and iteration count for password-based key derivation. The arrays are
 * stored as given. password() and salt() return copies and throw NullPointerException if the
 * stored array is null.
 */
package cn.com.brineza.wcspsdk.baseservice.co;

public class PBKDFParameterSpec implements AlgorithmParameterSpec {

    private final byte[] password;

    private final byte[] salt;
    private final int iterationCount;

    public PBKDFParameterSpec(byte[] password, byte[] salt, int iterationCount) {
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
    }


    public byte[] password() {
        return password.clone();
    }

    public byte[] salt() {
        return salt.clone();
    }
    public int iterationCount() {
        return iterationCount;
    }
}
