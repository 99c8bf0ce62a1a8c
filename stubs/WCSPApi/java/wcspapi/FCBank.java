/*
 * Stand-in of the maker's native library libWCSPApi (see README): the banking algorithms of the FC
 * stand-in (JNIWCSPFC) on a key of its store, a COKey with a DESede (8, 16 or 24 bytes) or SM4 secret:
 * key check values, ISO 9564 PIN blocks, the IBM 3624 PIN offset, the ANSI X9.9, X9.19, PBOC 3.0 and
 * XOR MACs, the Visa CVV, and the PBOC/EMV key diversification, ARQC and ARPC. The ciphers and the
 * X9.19 MAC are COCrypto's.
 */
package wcspapi;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

final class FCBank {
    /** COCrypto's cipher families of the FC keys. */
    static final int DESEDE = 0x8100, SM4 = 0x400;
    /** PIN block formats and MAC types, coded as WCSPFC codes them. */
    static final int ANSI98_WITH_PAN = 1, ANSI98_WITHOUT_PAN = 6, PBOC30 = 7;
    static final int ANSI99 = 10, ANSI919 = 11, MAC_PBOC30 = 12, XOR = 13;
    private static final String DECIMALIZATION = "0123456789012345";

    static int blockSize(COKey key) {
        return SM4 == key.algorithm ? 16 : 8;
    }

    /** A single-length DES key is DESede K K K. */
    private static byte[] secret(COKey key) {
        return 8 == key.secret.length ? org.bouncycastle.util.Arrays.concatenate(key.secret, key.secret, key.secret) : key.secret;
    }

    /** ECB (mode 0) or CBC (mode 1), without padding (0) or PKCS (1), as WCSPFC codes them. */
    static byte[] crypt(COKey key, int mode, int padding, byte[] iv, byte[] data, boolean encrypt) throws GeneralSecurityException {
        if (mode < 0 || mode > 1 || padding < 0 || padding > 1)
            throw new IllegalArgumentException("Mode or padding");
        return COCrypto.cipher(key.algorithm | (mode + 1), 1 - padding, secret(key), iv, 128, null, encrypt).doFinal(data);
    }

    static byte[] ecb(COKey key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        return crypt(key, 0, 0, null, data, encrypt);
    }

    /** Key check value: the first 8 bytes of a zero block encrypted under the key. */
    static byte[] kcv(COKey key) throws GeneralSecurityException {
        return Arrays.copyOf(ecb(key, new byte[blockSize(key)], true), 8);
    }

    static byte[] zeroFill(byte[] data, int size) {
        return Arrays.copyOf(data, (data.length + size - 1) / size * size);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < Math.min(a.length, b.length); i++)
            out[i] ^= b[i];
        return out;
    }

    /* ---- PINs ---- */

    /** The 12 rightmost digits of the PAN without its check digit, zero-filled on the left to the nibbles. */
    private static String panField(String pan, int nibbles) {
        String digits = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        digits = digits.substring(Math.max(0, digits.length() - 12));
        return "0".repeat(nibbles - digits.length()) + digits;
    }

    /**
     * ISO 9564 PIN block: format 0 (ANSI X9.8 with the PAN), its PIN field alone (without the PAN) or
     * format 2 (PBOC 3.0). An SM4 block carries the same fields over 32 nibbles.
     */
    static byte[] pinBlock(int format, String pin, String pan, int size) {
        if (null == pin || !pin.matches("[0-9]{4,12}"))
            throw new IllegalArgumentException("Not a PIN");
        String field = (PBOC30 == format ? "2" : "0") + Integer.toHexString(pin.length()) + pin;
        byte[] block = Hex.decode(field + "F".repeat(2 * size - field.length()));
        if (ANSI98_WITH_PAN == format)
            return xor(block, Hex.decode(panField(pan, 2 * size)));
        if (ANSI98_WITHOUT_PAN != format && PBOC30 != format)
            throw new IllegalArgumentException("PIN block format");
        return block;
    }

    /** The PIN of a clear PIN block (see pinBlock). */
    static String pin(int format, byte[] block, String pan) {
        String field = Hex.toHexString(ANSI98_WITH_PAN == format ? xor(block, Hex.decode(panField(pan, 2 * block.length))) : block)
                .toUpperCase();
        int length = Character.digit(field.charAt(1), 16);
        if (field.charAt(0) != (PBOC30 == format ? '2' : '0') || length < 4 || length > 12
                || !field.substring(2, 2 + length).matches("[0-9]+") || !field.substring(2 + length).matches("F*")
                || ANSI98_WITH_PAN != format && ANSI98_WITHOUT_PAN != format && PBOC30 != format)
            throw new IllegalArgumentException("Not a PIN block of the format");
        return field.substring(2, 2 + length);
    }

    /** Built-in weak PINs: all digits the same, or in a constant step (123456, 975310...). */
    static boolean weak(String pin) {
        for (int i = 2; i < pin.length(); i++) {
            if (pin.charAt(i) - pin.charAt(i - 1) != pin.charAt(1) - pin.charAt(0))
                return false;
        }
        return true;
    }

    /**
     * IBM 3624 PIN offset: the validation data (the PAN field of pinBlock) encrypted under the PVK and
     * decimalized (table 0123456789012345) is the natural PIN; the offset is the PIN less it digit by
     * digit modulo 10, F-filled to 12.
     */
    static String offset(COKey pvk, String pan, String pin) throws GeneralSecurityException {
        String natural = Hex.toHexString(ecb(pvk, Hex.decode(panField(pan, 2 * blockSize(pvk))), true));
        StringBuilder offset = new StringBuilder();
        for (int i = 0; i < pin.length(); i++)
            offset.append((pin.charAt(i) - DECIMALIZATION.charAt(Character.digit(natural.charAt(i), 16)) + 10) % 10);
        return (offset + "FFFFFFFFFFFF").substring(0, 12);
    }

    /* ---- MACs ---- */

    /**
     * ANSI X9.9: CBC-MAC under the whole key; X9.19: ISO 9797-1 algorithm 3 (COCrypto's), for SM4 the
     * CBC-MAC; PBOC 3.0: the data padded with 80 00.. (ISO 9797-1 method 2), then X9.19; XOR: the IV and
     * the blocks XORed together, encrypted once. Zero fill to whole blocks otherwise.
     */
    static byte[] mac(COKey key, int type, byte[] iv, byte[] data) throws GeneralSecurityException {
        int size = blockSize(key);
        if (MAC_PBOC30 == type)
            data = zeroFill(org.bouncycastle.util.Arrays.append(data, (byte) 0x80), size);
        if (XOR == type) {
            byte[] sum = Arrays.copyOf(iv, size);
            for (int i = 0; i < data.length; i += size)
                sum = xor(sum, Arrays.copyOfRange(data, i, i + size));
            return ecb(key, sum, true);
        }
        if (ANSI99 != type && ANSI919 != type && MAC_PBOC30 != type)
            throw new IllegalArgumentException("MAC type");
        if (ANSI99 != type && DESEDE == key.algorithm)
            return COCrypto.finish(COCrypto.mac(COCrypto.MAC_ISO8583, 1, secret(key), iv), data);
        byte[] out = crypt(key, 1, 0, iv, zeroFill(data, size), true);
        return Arrays.copyOfRange(out, out.length - size, out.length);
    }

    /* ---- cards ---- */

    /**
     * Visa CVV: PAN, expiry date and service code zero-filled to 32 digits, MACed as ANSI X9.19 under
     * the CVK (an SM4 CVK encrypts them), decimalized: the decimal digits left to right, then the others less 10.
     */
    static String cvv(COKey cvk, String pan, String expiry, String serviceCode) throws GeneralSecurityException {
        byte[] data = Hex.decode((pan + expiry + serviceCode + "0".repeat(32)).substring(0, 32));
        String hex = Hex.toHexString(DESEDE == cvk.algorithm ? mac(cvk, ANSI919, new byte[8], data) : ecb(cvk, data, true));
        StringBuilder digits = new StringBuilder(hex.replaceAll("[a-f]", ""));
        for (char c : hex.replaceAll("[0-9]", "").toCharArray())
            digits.append(c - 'a');
        return digits.substring(0, 3);
    }

    /**
     * PBOC/EMV diversification: the factor and its complement, each zero-filled on the left to 8 bytes,
     * encrypted under the key (3DES: one half each; SM4: together in one block). A card key (option A)
     * takes its 8-byte factor, a session key the ATC.
     */
    static COKey derive(COKey key, byte[] factor) throws GeneralSecurityException {
        byte[] left = new byte[8], right = new byte[8];
        for (int i = 1; i <= Math.min(8, factor.length); i++)
            right[8 - i] = (byte) ~(left[8 - i] = factor[factor.length - i]);
        return new COKey(key.algorithm, SM4 == key.algorithm ? ecb(key, org.bouncycastle.util.Arrays.concatenate(left, right), true)
                : org.bouncycastle.util.Arrays.concatenate(ecb(key, left, true), ecb(key, right, true)));
    }

    /** Diversification through levels, 8 bytes of factor each. */
    static COKey derive(COKey key, int levels, byte[] factors) throws GeneralSecurityException {
        if (factors.length != 8 * levels)
            throw new IllegalArgumentException("Factors and levels do not match");
        for (int i = 0; i < levels; i++)
            key = derive(key, Arrays.copyOfRange(factors, 8 * i, 8 * i + 8));
        return key;
    }

    /** ARQC and IC card MAC: the PBOC 3.0 MAC (ISO 9797-1 method 2, algorithm 3) under the session key, 8 bytes. */
    static byte[] cardMac(COKey sessionKey, byte[] data) throws GeneralSecurityException {
        return Arrays.copyOf(mac(sessionKey, MAC_PBOC30, new byte[blockSize(sessionKey)], data), 8);
    }

    /** ARPC (EMV method 1): the ARQC XORed with the ARC, zero-filled, encrypted under the session key, 8 bytes. */
    static byte[] arpc(COKey sessionKey, byte[] arqc, byte[] arc) throws GeneralSecurityException {
        return Arrays.copyOf(ecb(sessionKey, zeroFill(xor(arqc, arc), blockSize(sessionKey)), true), 8);
    }

    private FCBank() {}
}
