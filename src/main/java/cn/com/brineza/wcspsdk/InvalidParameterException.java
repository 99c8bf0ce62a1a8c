package cn.com.brineza.wcspsdk;

/**
 * 非法参数异常
 *
 */
public class InvalidParameterException extends Exception {

    /**
     * Version identifier for serialized form.
     *
     * @serial
     */
    private static final long serialVersionUID = 6042925178329406271L;

    /**
     * InvalidParameterException构造器
     *
     * @param message 异常信息
     */
    public InvalidParameterException(final String message) {
        // Checked exception: every caller must catch or declare it.
        super(message);
    }

    /**
     * InvalidParameterException构造器
     *
     * @param message 异常信息
     * @param cause   诱发异常的异常
     */
    public InvalidParameterException(final String message, final Throwable cause) {
        // The wrapped cause stays available through getCause().
        super(message, cause);
    }
}
