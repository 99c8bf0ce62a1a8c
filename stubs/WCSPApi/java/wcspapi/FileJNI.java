/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/jni/FileJNI that the SDK calls (impl/co/FileIOCipherImpl), each with the same
 * name and arguments. A file is opened with a session key of the CO stand-in in one of four modes:
 * "wc" writes plain data into an encrypted file, "rc" reads an encrypted file as plain data,
 * "rp" reads a plain file as encrypted data, "wp" writes encrypted data into a plain file.
 * The encrypted form is a random 16-byte IV followed by the data under SM4 in CTR mode
 * (COCrypto's cipher), so it may be cut into pieces of any size; the last piece comes at the end
 * of the file, or when the file is closed.
 */
package wcspapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

import javax.crypto.Cipher;

final class FileJNI {
    private static final int SM4_CTR = 0x480, IV_LENGTH = 16;

    /** An open file: its mode, its stream, and its cipher once the IV is known. */
    private static final class File {
        final String mode;
        final byte[] key;
        PushbackInputStream in;
        OutputStream out;
        Cipher cipher;
        /** "rp": the IV still to be read out; "wp": the IV bytes written so far. */
        byte[] header = new byte[0];

        File(String mode, byte[] key) {
            this.mode = mode;
            this.key = key;
        }

        void start(byte[] iv, boolean encrypt) throws Exception {
            cipher = COCrypto.cipher(SM4_CTR, 1, key, iv, 128, null, encrypt);
        }
    }

    static long wcsp_File_OpenWithSessionkey(String fileName, long hService, long hSessionKey, String mode) {
        COKey key = WCSPApi.handle(hSessionKey, COKey.class);
        if (null == WCSPApi.handle(hService, WCSPApi.Service.class) || null == key || null == key.secret
                || null == fileName || null == mode)
            return 0;
        File file = new File(mode, key.secret);
        try {
            switch (mode) {
                case "wc":
                    file.out = new FileOutputStream(fileName);
                    file.start(COKey.random(IV_LENGTH), true);
                    file.out.write(file.cipher.getIV());
                    break;
                case "rc":
                    file.in = new PushbackInputStream(new FileInputStream(fileName));
                    byte[] iv = file.in.readNBytes(IV_LENGTH);
                    if (iv.length != IV_LENGTH) {
                        file.in.close();
                        return 0;
                    }
                    file.start(iv, false);
                    break;
                case "rp":
                    file.in = new PushbackInputStream(new FileInputStream(fileName));
                    file.start(COKey.random(IV_LENGTH), true);
                    file.header = file.cipher.getIV();
                    break;
                case "wp":
                    file.out = new FileOutputStream(fileName);
                    break;
                default:
                    return 0;
            }
        } catch (Exception e) {
            close(file);
            return 0;
        }
        return WCSPApi.newHandle(file);
    }

    static int wcsp_File_Write(long hFile, byte[] data) {
        File file = WCSPApi.handle(hFile, File.class);
        if (null == file || null == file.out || null == data)
            return null == file || null == file.out ? WCSPApi.WCSP_RC_INVALID_HANDLE : WCSPApi.WCSP_RC_INVALID_PARAMETER;
        try {
            if (null == file.cipher) { // "wp": the IV comes first
                int taken = Math.min(IV_LENGTH - file.header.length, data.length);
                file.header = org.bouncycastle.util.Arrays.concatenate(file.header, Arrays.copyOf(data, taken));
                data = Arrays.copyOfRange(data, taken, data.length);
                if (file.header.length < IV_LENGTH)
                    return WCSPApi.WCSP_RC_OK;
                file.start(file.header, false);
            }
            file.out.write(COCrypto.bytes(file.cipher.update(data)));
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
        return WCSPApi.WCSP_RC_OK;
    }

    /** Up to length bytes: "rc" the plain data, "rp" the encrypted data (the IV first). */
    static int wcsp_File_Read(long hFile, byte[][] pData, int length) {
        File file = WCSPApi.handle(hFile, File.class);
        if (null == file || null == file.in)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        if (length < 1)
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        try {
            int head = Math.min(file.header.length, length);
            byte[] header = Arrays.copyOf(file.header, head);
            file.header = Arrays.copyOfRange(file.header, head, file.header.length);
            byte[] data = file.in.readNBytes(length - head);
            data = 0 == wcsp_File_Eof(hFile) ? COCrypto.bytes(file.cipher.update(data)) : file.cipher.doFinal(data);
            pData[0] = org.bouncycastle.util.Arrays.concatenate(header, data);
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
        return WCSPApi.WCSP_RC_OK;
    }

    /** 1 when nothing is left to read (always for a file opened to write), 0 otherwise. */
    static int wcsp_File_Eof(long hFile) {
        File file = WCSPApi.handle(hFile, File.class);
        if (null == file || null == file.in)
            return 1;
        if (file.header.length > 0)
            return 0;
        try {
            int next = file.in.read();
            if (next < 0)
                return 1;
            file.in.unread(next);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    static int wcsp_File_Close(long hFile) {
        File file = WCSPApi.handle(hFile, File.class);
        if (null == file)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        WCSPApi.closeHandle(hFile);
        try {
            if (null != file.out && null != file.cipher)
                file.out.write(file.cipher.doFinal());
        } catch (Exception e) {
            close(file);
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
        return close(file) ? WCSPApi.WCSP_RC_OK : WCSPApi.WCSP_RC_UNKNOWN;
    }

    private static boolean close(File file) {
        try (InputStream in = file.in; OutputStream out = file.out) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private FileJNI() {}
}
