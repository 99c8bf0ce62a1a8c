package cn.com.brineza.wcspsdk;

/**
 * 不适用的密钥异常
 *
 */
public class InvalidKeyException extends Exception {
    /**
     * Version identifier for serialized form.
     *
     * @serial
     */
    private static final long serialVersionUID = 7388031281427695209L;

    /**
     * InvalidKeyException构造器.
     *
     * @param message 异常信息
     */
    public InvalidKeyException(String message) {
        // Carries a message only, with no cause and no error code, unlike WCSPException.
        super(message);
    }
}
