/*
 * Shared helpers for the SDK wrappers: debug logging that puts the caller's method name first, a
 * result-code check that turns an unexpected native return into a WCSPException named after the
 * caller, big- and little-endian int/byte conversion, and array concatenation, comparison and
 * search. The logging and the check find their caller by indexing Thread.getStackTrace with an
 * offset computed once in the static initializer. They must therefore be called directly from the
 * method whose name should appear. If they are routed through another helper, that helper's name
 * is reported instead.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
    /**
     * Index of the Thread.getStackTrace frame inside the array that call returns; this index can
     * differ between JVMs, so it is measured at class load rather than assumed.
     */
    private static int firstStack;

    static {
        // 定位Thread.getStackTrace在调用栈中的位置，用于计算调用者的栈帧下标
        StackTraceElement[] stes = java.lang.Thread.currentThread().getStackTrace();
        for (firstStack = 0; firstStack < stes.length; firstStack += 1) {
            if (!stes[firstStack].getClassName().equals("java.lang.Thread")) continue;
            if (!stes[firstStack].getMethodName().equals("getStackTrace")) continue;
            break;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("WCSP");

    /**
     * 写入调试日志
     *
     * @param fmt 日志内容格式字符串，以{}作为占位符，日志前自动加上调用者的方法名
     *
     * @param args 可变参数，与fmt对应；参数"0x"表示其后的Long或Integer以16进制输出，字节数组、字符串数组和Instant会被格式化
     */
    public static void WCSP_LOG_D(String fmt, Object... args) {
        if (!LOG.isDebugEnabled()) return;

        // Index firstStack is getStackTrace, firstStack+1 is this method, and firstStack+2 is its
        // caller. For example, with firstStack 0 the name is read from index 2.
        String func = java.lang.Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        fmt = func + " " + fmt;

        // A "0x" marker stays in args and is printed by its own placeholder, which is why callers
        // write {}{}. For example, ("hPlatform[{}{}]", "0x", 255L) prints
        // hPlatform[0x00000000000000ff].
        boolean hexFlag = false;
        for (int i = 0; i < args.length; i += 1) {
            if (args[i] instanceof String && ((String) args[i]).equals("0x")) {
                hexFlag = true;
            } else {
                // Only the element right after a marker is affected. If it is neither Long nor
                // Integer, it is left unformatted, even if it is a byte array.
                if (hexFlag) {
                    if (args[i] instanceof Long) {
                        args[i] = String.format("%016x", args[i]);
                    } else if (args[i] instanceof Integer) {
                        args[i] = String.format("%08x", args[i]);
                    }
                } else if (args[i] instanceof byte[]) {
                    args[i] = toString((byte[]) args[i]);
                } else if (args[i] instanceof String[]) {
                    args[i] = toString((String[]) args[i]);
                } else if (args[i] instanceof byte[][]) {
                    args[i] = toString((byte[][]) args[i]);
                } else if (args[i] instanceof Instant) {
                    // The time is shown in the JVM's default zone to whole seconds, so the same
                    // Instant logs differently on hosts with different zones.
                    args[i] = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.ofInstant((Instant) args[i], ZoneId.systemDefault()));
                }
                // The marker is reset after one value, so a later Long without its own "0x" prints
                // in decimal.
                hexFlag = false;
            }
        }

        LOG.debug(fmt, args);
    }

    /**
     * A lone String[] argument selects this overload as the more specific match. Without it, the
     * array would be spread as the varargs array itself, with each element filling a separate
     * placeholder.
     */
    public static void WCSP_LOG_D(String fmt, String[] args) {
        if (!LOG.isDebugEnabled()) return;

        String func = java.lang.Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        fmt = func + " " + fmt;

        LOG.debug(fmt, toString((String[])args));
    }

    /**
     * 整型转字节数组，网络字节序
     * @param v 待转整型
     * @return 字节数组
     */
    public static byte[] intToByteArrayB(final int v) {
        // Most significant byte first; for example, 0x01020304 becomes {01, 02, 03, 04}.
        return new byte[]{
                (byte) ((v >>> 24) & 0xFF),
                (byte) ((v >>> 16) & 0xFF),
                (byte) ((v >>> 8) & 0xFF),
                (byte) ((v >>> 0) & 0xFF)
        };
    }

    /**
     * 整型转字节数组，小端字节序
     * @param value 待转整型
     * @return 字节数组
     */
    public static byte[] intToByteArrayL(int value) {
        // Least significant byte first; for example, 0x01020304 becomes {04, 03, 02, 01}.
        return new byte[]{
            (byte) ((value >>> 0) & 0xFF),
            (byte) ((value >>> 8) & 0xFF),
            (byte) ((value >>> 16) & 0xFF),
            (byte) ((value >>> 24) & 0xFF)
        };
    }

    /**
     * 字节数组转整型，网络字节序
     * @param value 字节数组
     * @return 整型
     */
    public static int byteArrayToIntB(byte[] value) {
        return byteArrayToIntB(value, 0);
    }

    /**
     * 字节数组转整型，网络字节序
     * @param value 字节数组
     * @param offset 起始索引
     * @return 整型
     */
    public static int byteArrayToIntB(byte[] value, int offset) {
        // Masking with 0xFF stops sign extension; without it, a byte 0xFF would add -1 shifted
        // instead of 255. Needs offset+3 within the array, otherwise
        // ArrayIndexOutOfBoundsException.
        return ((value[offset + 0] & 0xFF) << 24)
                + ((value[offset + 1] & 0xFF) << 16)
                + ((value[offset + 2] & 0xFF) << 8)
                + ((value[offset + 3] & 0xFF) << 0);
    }

    /**
     * 字节数组转整型，小端字节序
     * @param value 字节数组
     * @return 整型
     */
    public static int byteArrayToIntL(byte[] value) {
        return byteArrayToIntL(value, 0);
    }

    /**
     * 字节数组转整型，小端字节序
     * @param value 字节数组
     * @param offset 起始索引
     * @return 整型
     */
    public static int byteArrayToIntL(byte[] value, int offset) {
        return ((value[offset + 0] & 0xFF) << 0)
                + ((value[offset + 1] & 0xFF) << 8)
                + ((value[offset + 2] & 0xFF) << 16)
                + ((value[offset + 3] & 0xFF) << 24);
    }

    /**
     * 拼接字节数组
     * @param a 字节数组a
     * @param b 字节数组b
     * @param cs 其余字节数组
     * @return 拼接后的字节数组
     */
    public static byte[] arrayConcatenate(byte[] a, byte[] b, byte[] ...cs) {
        // The total length is summed first so the result is allocated once; a null array in any
        // position throws NullPointerException.
        int len = a.length + b.length;
        for (byte[] c : cs) {
            len += c.length;
        }

        // The copy already holds a's bytes at the front, so only b and cs need to be written after
        // it.
        byte[] d = Arrays.copyOf(a, len);

        System.arraycopy(b, 0, d, a.length, b.length);
        len = a.length + b.length;

        for (byte[] c : cs) {
            System.arraycopy(c, 0, d, len, c.length);
            len += c.length;
        }

        return d;
    }

    /**
     * 拼接对象数组
     * @param a 数组a
     * @param b 数组b
     * @param cs 其余数组
     * @return 拼接后的数组
     */
    @SafeVarargs
    public static <T> T[] arrayConcatenate(T[] a, T[] b, T[]... cs) {
        int len = a.length + b.length;
        for (T[] c : cs) {
            len += c.length;
        }

        // The result keeps a's runtime component type, so elements of b or cs that don't fit that
        // type make arraycopy throw ArrayStoreException.
        T[] d = Arrays.copyOf(a, len);

        System.arraycopy(b, 0, d, a.length, b.length);
        len = a.length + b.length;

        for (T[] c : cs) {
            System.arraycopy(c, 0, d, len, c.length);
            len += c.length;
        }

        return d;
    }

    /**
     * Arrays of unequal length are rejected before any byte is compared.
     */
    public static boolean arrayEquals(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }

        return arrayEquals(a, 0, b, 0, a.length);
    }

    /**
     * The caller must keep both ranges inside their arrays; a len of 0 returns true.
     */
    public static boolean arrayEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        for (int i = 0; i < len; i+=1) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when every one of the len bytes from off equals e, and also when len is 0.
     */
    public static boolean arrayEquals(byte[] array, int off, int len, byte e) {
        for (int i = 0; i < len; i += 1) {
            if (e != array[off + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls equals on o, so o must not be null; null elements in the array are tolerated.
     */
    public static <T> boolean arrayContains(T[] array, T o) {
        for (T e : array) {
            if (o.equals(e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes when rc equals c or any extra accepted code. For example, WCSP_CHECK(rc, 0) throws
     * for every non-zero rc, with the caller's method name in the message.
     */
    static void WCSP_CHECK(int rc, int c, int... args) throws WCSPException {
        if (c == rc) return;

        for (int arg : args) {
            if (rc == arg) return;
        }

        String func = java.lang.Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        throw new WCSPException(func + " failed", rc);
    }

    private Utils() {
    }

    private static String toString(byte[] data) {
        // Null and empty arrays both print as "0{}", so the two cannot be told apart in the log.
        if (null == data || data.length < 1) return "0{}";

        // Capacity is 3 characters per byte minus the final space, plus 2 braces and 5 characters
        // for the length prefix. For three bytes this gives 9 - 1 + 2 + 5 = 15, and the output is
        // 3{0a 0b 0c}.
        StringBuilder builder = new StringBuilder(data.length * 3 - 1 + 2 + 5);
        builder.append(data.length).append('{');
        for (byte e : data) {
            builder.append(String.format("%02x ", e));
        }
        // The trailing separator after the last element is overwritten by the closing brace.
        builder.setCharAt(builder.length() - 1, '}');
        return builder.toString();
    }

    private static String toString(String[] data) {
        if (null == data || data.length < 1) return "0{}";

        StringBuilder builder = new StringBuilder();
        builder.append(data.length).append('{');
        for (String e : data) {
            builder.append("\"");
            // A null element is appended as the text null inside the quotes.
            builder.append(e);
            builder.append("\" ");
        }
        builder.setCharAt(builder.length() - 1, '}');
        return builder.toString();
    }

    private static String toString(byte[][] data) {
        if (null == data || data.length < 1) return "0{}";

        StringBuilder builder = new StringBuilder();
        builder.append(data.length).append('{');
        for (byte[] e : data) {
            // Each inner array is printed with its own length prefix, so ragged arrays stay
            // readable.
            builder.append(toString(e));
            builder.append(" ");
        }
        builder.setCharAt(builder.length() - 1, '}');
        return builder.toString();
    }
}
