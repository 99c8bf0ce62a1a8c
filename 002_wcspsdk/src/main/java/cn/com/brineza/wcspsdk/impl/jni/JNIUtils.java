/*
 * Provides the shared return-code check and debug logging used around the native calls. WCSP_CHECK
 * turns a non-zero native status into a WCSPException unless that code is explicitly ignored.
 * WCSP_LOG_D rewrites arguments into readable text before passing them to the SLF4J logger named
 * "WCSP". It does this work only when debug logging is on.
 */
package cn.com.brineza.wcspsdk.impl.jni;

import cn.com.brineza.wcspsdk.WCSPException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JNIUtils {

    /**
     * Zero is the only status code treated as success, apart from any codes passed as ignore.
     */
    public static final int WCSP_OK = 0x00000000;

    /**
     * For example, WCSP_CHECK("X", 5, 5) returns quietly, while WCSP_CHECK("X", 5) throws with
     * message "X failed" and code 5.
     */
    public static void WCSP_CHECK(String api, int ret, int...ignore) throws  WCSPException {
        if (ret == WCSP_OK) {
            return;
        }

        for (int e : ignore) {
            if (ret == e) {
                return;
            }
        }

        throw new WCSPException(api + " failed", ret);
    }

    /**
     * Rewrites args in place, so the caller's varargs array is changed. A "0x" string marks the
     * next Long or Integer for zero-padded hex. The marker itself stays in the list, which is why
     * callers write "{}{}", e.g. "0x", 255L logs as 0x00000000000000ff.
     */
    public static void WCSP_LOG_D(String format, Object...args) {
        if (!LOG.isDebugEnabled()) {
            return;
        }

        boolean hex = false;
        for (int i = 0; i < args.length; ++i) {
            if (args[i] instanceof String && ((String) args[i]).equals("0x")) {
                hex = true;
                continue;
            }

            if (hex) {
                if (args[i] instanceof Long) {
                    args[i] = String.format("%016x", args[i]);
                }
                else if (args[i] instanceof Integer) {
                    args[i] = String.format("%08x", args[i]);
                }
            }
            else if (args[i] instanceof byte[]) {
                args[i] = toString((byte[]) args[i]);
            }
            else if (args[i] instanceof String[]) {
                args[i] = toString((String[]) args[i]);
            }
            else if (args[i] instanceof byte[][]) {
                args[i] = toString((byte[][]) args[i]);
            }
            else if (args[i] instanceof Instant) {
                args[i] = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        .format(LocalDateTime.ofInstant((Instant)args[i], ZoneId.systemDefault()));
            }

            // Hex mode covers only the one argument right after a marker and is cleared after it.
            hex = false;
        }

        LOG.debug(format, args);
    }

    /**
     * A lone String[] argument binds to this overload rather than the varargs one, and is logged
     * as space-joined text.
     */
    public static void WCSP_LOG_D(String format, String[] arg) {
        if (!LOG.isDebugEnabled()) {
            return;
        }

        LOG.debug(format, toString(arg));
    }

    /**
     * Formats as length then space-separated hex bytes, e.g. {0x0a, (byte)0xff} gives "2{0a ff}".
     * Null and empty both give "0{}".
     */
    private static String toString(byte[] data) {
        if (null == data || data.length < 1) {
            return "0{}";
        }

        StringBuilder sb = new StringBuilder(3 * data.length + 5);
        sb.append(data.length).append('{');
        for (byte e : data) {
            sb.append(String.format("%02x ", e));
        }
        // Swaps the trailing space left by the loop for the closing brace.
        sb.setCharAt(sb.length() - 1, '}');
        return sb.toString();
    }

    private static String toString(String[] data) {
        if (null == data || data.length < 1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String e : data) {
            sb.append(e).append(" ");
        }
        // Drops the final separator space; the empty case returned earlier, so there is always one
        // to drop.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private static String toString(byte[][] data) {
        if (null == data || data.length < 1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte[] e : data) {
            sb.append(toString(e)).append(" ");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private static final Logger LOG = LoggerFactory.getLogger("WCSP");
}
