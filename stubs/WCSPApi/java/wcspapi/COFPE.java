/*
 * Stand-in of the maker's native library libWCSPApi (see README): format-preserving encryption of the
 * CO stand-in, for any service class to call: NIST FF1 (BouncyCastle's FPEFF1Engine) under an SM4 or
 * AES secret key, the style as its 4-byte big-endian tweak. A non-zero style keeps the valid parts the
 * SDK names (LightDataService's keepValidAreaCode, keepValidDate, keepValidBin): an 11-digit mobile
 * number keeps its first 3 digits, an 18-character ID card its 8-digit birth date and gets a new check
 * character (GB 11643), a bank card (13 to 19 digits) its 6-digit BIN and gets a new Luhn check digit.
 * Style 0, and the other formats: the characters of the alphabet
 * (digits, or digits and letters for e-mail local parts and strings) are encrypted in place, the others
 * kept; an IPv4 address stays one (FF1 over its 4 octets), an int an int (its 32 bits), a double keeps
 * its sign and exponent (FF1 over its 52 mantissa bits). FF1 needs at least a million possible inputs.
 */
package wcspapi;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;

final class COFPE {
    static final String DIGITS = "0123456789", ALNUM = DIGITS + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

    /** FF1 over symbols 0..radix-1 under the secret key, the style as tweak. */
    static byte[] ff1(COKey key, int style, int radix, byte[] symbols, boolean encrypt) {
        if (null == key.secret)
            throw new IllegalArgumentException("Not a secret key");
        FPEFF1Engine engine = new FPEFF1Engine(0x8000 == (key.algorithm & 0xFFFFFF00) ? AESEngine.newInstance() : new SM4Engine());
        engine.init(encrypt, new FPEParameters(new KeyParameter(key.secret), radix, ByteBuffer.allocate(4).putInt(style).array()));
        byte[] out = new byte[symbols.length];
        engine.processBlock(symbols, 0, symbols.length, out, 0);
        return out;
    }

    /** FF1 over the characters of text[start, end) in the alphabet; the others stay in place. */
    static String inPlace(COKey key, int style, String alphabet, String text, int start, int end, boolean encrypt) {
        StringBuilder out = new StringBuilder(text);
        int[] at = new int[end - start];
        int n = 0;
        for (int i = start; i < end; i++) {
            if (alphabet.indexOf(text.charAt(i)) >= 0)
                at[n++] = i;
        }
        byte[] symbols = new byte[n];
        for (int i = 0; i < n; i++)
            symbols[i] = (byte)alphabet.indexOf(text.charAt(at[i]));
        symbols = ff1(key, style, alphabet.length(), symbols, encrypt);
        for (int i = 0; i < n; i++)
            out.setCharAt(at[i], alphabet.charAt(symbols[i]));
        return out.toString();
    }

    private static boolean digits(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (DIGITS.indexOf(text.charAt(i)) < 0)
                return false;
        }
        return true;
    }

    static String phone(COKey key, int style, String phone, boolean encrypt) {
        if (0 == style)
            return inPlace(key, style, DIGITS, phone, 0, phone.length(), encrypt);
        if (11 != phone.length() || '1' != phone.charAt(0) || !digits(phone, 0, 11))
            throw new IllegalArgumentException("Not a mobile number");
        return inPlace(key, style, DIGITS, phone, 3, 11, encrypt);
    }

    /** The check character of the first 17 digits of an ID card number (GB 11643). */
    static char idCheck(String id) {
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        return "10X98765432".charAt(sum % 11);
    }

    static String idCard(COKey key, int style, String id, boolean encrypt) {
        if (0 == style)
            return inPlace(key, style, DIGITS, id, 0, id.length(), encrypt);
        if (18 != id.length() || !digits(id, 0, 17))
            throw new IllegalArgumentException("Not an ID card number");
        String out = inPlace(key, style, DIGITS, id.substring(0, 6) + id.substring(14, 17), 0, 9, encrypt);
        out = out.substring(0, 6) + id.substring(6, 14) + out.substring(6);
        return out + idCheck(out);
    }

    /** The Luhn check digit of digits. */
    static char luhn(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, twice = 1; i >= 0; i--, twice ^= 1) {
            int d = (digits.charAt(i) - '0') << twice;
            sum += d > 9 ? d - 9 : d;
        }
        return (char)('0' + (10 - sum % 10) % 10);
    }

    static String bankCard(COKey key, int style, String card, boolean encrypt) {
        if (0 == style)
            return inPlace(key, style, DIGITS, card, 0, card.length(), encrypt);
        if (card.length() < 13 || card.length() > 19 || !digits(card, 0, card.length()))
            throw new IllegalArgumentException("Not a bank card number");
        String out = inPlace(key, style, DIGITS, card, 6, card.length() - 1, encrypt);
        return out.substring(0, out.length() - 1) + luhn(out.substring(0, out.length() - 1));
    }

    static String ip(COKey key, int style, String ip, boolean encrypt) {
        String[] parts = ip.split("\\.", -1);
        if (4 != parts.length)
            throw new IllegalArgumentException("Not an IPv4 address");
        byte[] octets = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255)
                throw new IllegalArgumentException("Not an IPv4 address");
            octets[i] = (byte)Integer.parseInt(parts[i]);
        }
        octets = ff1(key, style, 256, octets, encrypt);
        return (octets[0] & 0xFF) + "." + (octets[1] & 0xFF) + "." + (octets[2] & 0xFF) + "." + (octets[3] & 0xFF);
    }

    static String email(COKey key, int style, String email, boolean encrypt) {
        int at = email.lastIndexOf('@');
        if (at < 1)
            throw new IllegalArgumentException("Not an e-mail address");
        return inPlace(key, style, ALNUM, email, 0, at, encrypt);
    }

    static String string(COKey key, int style, String text, boolean encrypt) {
        return inPlace(key, style, ALNUM, text, 0, text.length(), encrypt);
    }

    static int integer(COKey key, int value, boolean encrypt) {
        return (int)bits(key, value, 32, encrypt);
    }

    static double real(COKey key, double value, boolean encrypt) {
        long raw = Double.doubleToRawLongBits(value), mantissa = (1L << 52) - 1;
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException("Not a finite number");
        return Double.longBitsToDouble(raw & ~mantissa | bits(key, raw & mantissa, 52, encrypt));
    }

    /** FF1 in radix 2 over the low count bits of value. */
    private static long bits(COKey key, long value, int count, boolean encrypt) {
        byte[] symbols = new byte[count];
        for (int i = 0; i < count; i++)
            symbols[i] = (byte)(value >>> (count - 1 - i) & 1);
        symbols = ff1(key, 0, 2, symbols, encrypt);
        long out = 0;
        for (byte symbol : symbols)
            out = out << 1 | symbol;
        return out;
    }

    private COFPE() {}
}
