package cn.com.brineza.wcspsdk;

import cn.com.brineza.wcspsdk.impl.base.WCSP;

/**
 * 平台操作异常
 *
 */
public class WCSPException extends Exception {
    int errorCode;
    String errorCodeDescription;

    /**
     * Version identifier for serialized form.
     *
     * @serial
     */
    private static final long serialVersionUID = 3832032448074928903L;

    /**
     * WCSPException构造器.
     *
     * @param message   异常信息
     * @param errorCode WCSP错误代码
     */
    public WCSPException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
        // Only codes of 99 or more are looked up through WCSP. Lower codes keep a null
        // description.
        if (this.errorCode >= 99) {
            this.errorCodeDescription = WCSP.WCSP_GetErrMessage(this.errorCode);
        }
    }

    /**
     * WCSPException构造器
     *
     * @param message 异常信息
     * @param cause   诱发异常的异常
     */
    public WCSPException(final String message, final Throwable cause) {
        super(message, cause);
        // Code 0 makes getMessage return the plain message without the code suffix.
        this.errorCode = 0;
    }

    /**
     * WCSPException构造器
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     */
    public WCSPException(final String message) {
        super(message);
        this.errorCode = 0;
    }

    /**
     * 获取异常代码.
     *
     * @return 异常代码
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * 返回异常的详细描述.
     *
     * @return 异常的详细描述
     */
    @Override
    public String getMessage() {
        if (0 == this.errorCode) {
            return super.getMessage();
        }
        // Example: message "sign failed" with code 0x1a2b gives "sign failed (0x00001a2b:
        // <description>)". A negative code prints as its 32-bit two's complement, so -1 shows as
        // ffffffff.
        return super.getMessage() + String.format(" (0x%08x: %s)", this.errorCode, this.errorCodeDescription);
    }
}
