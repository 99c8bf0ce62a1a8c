/*
 * Checked SDK exception that may carry a numeric error code. When the code is non-zero, getMessage
 * appends it in hex, along with the text that WCSP.WCSP_GetErrMessage returned for it at
 * construction.
 */
package cn.com.brineza.wcspsdk;

import cn.com.brineza.wcspsdk.impl.base.WCSP;

public class WCSPException extends Exception {

	public WCSPException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
		this.errorCodeDescription = WCSP.WCSP_GetErrMessage(errorCode);
	}

	public WCSPException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
	}

	public WCSPException(String message) {
		super(message);
		this.errorCode = 0;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String getMessage() {
		// Zero means no code, so the two constructors without a code print only the base message.
		// For example, code 255 with message "failed" gives "failed (0x000000ff: <description>)".
		if (0 == this.errorCode) {
			return super.getMessage();
		}
		else {
			return super.getMessage() + String.format(" (0x%08x: %s)", this.errorCode, this.errorCodeDescription);
		}
	}

	private static final long serialVersionUID = 3832032448074928903L;
	int errorCode;
    String errorCodeDescription;
}
