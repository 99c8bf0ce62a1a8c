/*
 * Tests end-to-end encryption of text for a named recipient, with one SM4 key per recipient kept
 * in KM under the alias "E2EEncrypt" plus the recipient's name. The first test decodes a version 1
 * frame by hand, a short 0x0101, a one-byte key id length, the key id, a 16-byte IV, a short
 * length and the SM4 ciphertext, and decrypts it locally. The second test rejects damaged frames
 * and builds a version 2 frame by hand that decrypt must accept. The third starts the service from
 * an app user instead of a secret.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.util.CertFixtures;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class E2EEncryptDataServiceTest {
    /**
     * Contains non-ASCII characters so that the UTF-8 round trip is checked.
     */
    static final String TEXT = "hello, 世界";

    @TempDir
    Path workdir;

    @Test
    void encryptsForARecipientInVersion1FramesAndDecrypts() throws Exception {
        CryptoServicePlatform platform = TestPlatforms.start(workdir);
        try {
            E2EEncryptDataService service = E2EEncryptDataService.getInstance(platform);
            String encText = service.encrypt("bob", TEXT);
            assertEquals(TEXT, service.decrypt(encText));

            ByteBuffer frame = ByteBuffer.wrap(ConversionUtils.Data.fromBase64String(encText));
            assertEquals(0x0101, frame.getShort());
            byte[] keyId = new byte[frame.get()], iv = new byte[16];
            frame.get(keyId).get(iv);
            byte[] encData = new byte[frame.getShort()];
            frame.get(encData);
            String id = new String(keyId, StandardCharsets.US_ASCII);
            assertEquals(KMService.getInstance(platform).getSecretKey("KeyAlias", "E2EEncryptbob").getKeyId(), id);
            assertEquals(TEXT, new String(CertFixtures.sm4(false, KeyGenerateServiceTest.secret(platform, id), iv, encData),
                    StandardCharsets.UTF_8));
            String again = service.encrypt("bob", TEXT);
            assertNotEquals(encText, again);
            // Offset 3 skips the two version bytes and the length byte, so bob's second frame must
            // carry the same key id even though its fresh IV makes the text differ.
            assertArrayEquals(keyId, Arrays.copyOfRange(ConversionUtils.Data.fromBase64String(again), 3, 3 + keyId.length));
            // Carol gets a different key, so the beginning of her frame, which holds the key id,
            // differs.
            assertNotEquals(encText.substring(0, 20), service.encrypt("carol", TEXT).substring(0, 20));
        } finally {
            platform.finalize();
        }
    }

    @Test
    void decryptsVersion2FramesAndRejectsBrokenFrames() throws Exception {
        E2EEncryptDataService service = E2EEncryptDataService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        try {
            byte[] frame = ConversionUtils.Data.fromBase64String(service.encrypt("bob", TEXT));
            // TEXT is 13 UTF-8 bytes, padded to one 16-byte SM4 block, so the low byte of the
            // length field sits at frame.length - 17.
            for (int[] change : new int[][] {{0, 3}, {1, 2}, {frame.length - 17, 1}}) { // version, algorithm, length
                byte[] broken = frame.clone();
                broken[change[0]] ^= change[1];
                assertThrows(InvalidParameterException.class, () -> service.decrypt(ConversionUtils.Data.toBase64String(broken)));
            }
            // Thirty zero bytes are not a valid frame.
            assertThrows(InvalidParameterException.class, () -> service.decrypt(ConversionUtils.Data.toBase64String(new byte[30])));
            // version 2: 0x0201, the 10-byte key id (the KM id as a long, the version as a short), IV, length, SM4_CBC
            String keyId = KMService.getInstance(service.platform()).getSecretKey("KeyAlias", "E2EEncryptbob").getKeyId();
            // The last four hex digits of the KM id become the version short, and the rest becomes
            // an unsigned long; the header is 2 + 8 + 2 + 16 + 2 = 30 bytes, hence the allocation
            // of 30 plus the ciphertext.
            int cut = keyId.length() - 4;
            byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
            byte[] encData = CertFixtures.sm4(true, KeyGenerateServiceTest.secret(service.platform(), keyId), iv,
                    TEXT.getBytes(StandardCharsets.UTF_8));
            byte[] v2 = ByteBuffer.allocate(30 + encData.length).putShort((short) 0x0201)
                    .putLong(Long.parseUnsignedLong(keyId.substring(0, cut), 16)).putShort((short) Integer.parseInt(keyId.substring(cut), 16))
                    .put(iv).putShort((short) encData.length).put(encData).array();
            assertEquals(TEXT, service.decrypt(ConversionUtils.Data.toBase64String(v2)));
            // Bytes 28 and 29 hold the ciphertext length, so raising the low byte makes it
            // disagree with the data; it is restored before the next change.
            v2[29]++; // length
            assertThrows(InvalidParameterException.class, () -> service.decrypt(ConversionUtils.Data.toBase64String(v2)));
            v2[29]--;
            // Byte 5 lies in the eight-byte id field at offsets 2 to 9; the error code is the one
            // KMServiceTest calls KEY_NOTFOUND.
            v2[5] ^= 1; // a key id that KM does not know
            assertEquals(0x000A0070, assertThrows(WCSPException.class,
                    () -> service.decrypt(ConversionUtils.Data.toBase64String(v2))).getErrorCode());
        } finally {
            service.platform().finalize();
        }
    }

    @Test
    void startsFromAnAppUser() throws Exception {
        E2EEncryptDataService service = E2EEncryptDataService.getInstance("tenant", "app", TestPlatforms.params(workdir), "user", "code");
        try {
            assertEquals(TEXT, service.decrypt(service.encrypt("bob", TEXT)));
        } finally {
            service.platform().finalize();
        }
    }
}
