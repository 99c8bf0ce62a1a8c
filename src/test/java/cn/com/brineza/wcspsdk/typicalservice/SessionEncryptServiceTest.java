/*
 * Tests a two-party session. The initiator's key-agreement data creates the responder, and the
 * responder's data is passed back to init the initiator, after which both sides encrypt and
 * decrypt data and messages for each other. The checks cover round trips in both directions,
 * batches, and that the plaintext does not appear inside a frame. They also cover rejection of
 * tampered frames and of wrong-length agreement data.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.TestPlatforms;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionEncryptServiceTest {
    @TempDir
    Path workdir;

    @Test
    void initiatorAndResponderAgreeAndExchangeBothWays(@TempDir Path responderWorkdir) throws Exception {
        CryptoServicePlatform initiatorPlatform = TestPlatforms.start(workdir);
        // The responder runs on a second platform from its own temp dir and is started from a user
        // and code.
        SessionEncryptService responderService = SessionEncryptService.getInstance("tenant", "app",
                TestPlatforms.params(responderWorkdir), "user", "code");
        // try-with-resources closes both session ends before finally finalizes the platforms.
        try (SessionEncryptService.SessionInitiator initiator = SessionEncryptService.getInstance(initiatorPlatform).getSessionInitiator();
             SessionEncryptService.SessionResponder responder = responderService.getSessionResponder(initiator.getKeyAgreementData())) {
            // This completes the exchange; the test encrypts only after it.
            initiator.init(responder.getKeyAgreementData());
            // Sizes are 100 and 70000 bytes, and fixed seeds make the data repeatable.
            byte[] small = new byte[100], large = new byte[70000];
            new Random(1).nextBytes(small);
            new Random(2).nextBytes(large);
            for (byte[] data : new byte[][] {small, large}) {
                assertArrayEquals(data, responder.decryptData(initiator.encryptData(data)));
                assertArrayEquals(data, initiator.decryptData(responder.encryptData(data)));
            }
            assertEquals("hello", responder.decryptMessage(initiator.encryptMessage("hello")));
            assertArrayEquals(new String[] {"a", "bc"}, initiator.decryptMessage(responder.encryptMessage(new String[] {"a", "bc"})));
            byte[][] batch = responder.decryptData(initiator.encryptData(new byte[][] {small, large}));
            assertArrayEquals(small, batch[0]);
            assertArrayEquals(large, batch[1]);
            // ISO-8859-1 maps each byte to one char, so contains checks whether the raw plaintext
            // appears unchanged inside the frame.
            assertFalse(new String(initiator.encryptData(large), StandardCharsets.ISO_8859_1).contains(new String(large, StandardCharsets.ISO_8859_1)));
        } finally {
            initiatorPlatform.finalize();
            responderService.platform().finalize();
        }
    }

    @Test
    void rejectsTamperedFramesAndForeignKeyAgreementData() throws Exception {
        // Both ends use one service here, since the tampering checks need no second platform.
        SessionEncryptService service = SessionEncryptService.getInstance("tenant", "app", TestPlatforms.params(workdir), "secret");
        try (SessionEncryptService.SessionInitiator initiator = service.getSessionInitiator();
             SessionEncryptService.SessionResponder responder = service.getSessionResponder(initiator.getKeyAgreementData())) {
            initiator.init(responder.getKeyAgreementData());
            for (int length : new int[] {10, 5000}) {
                byte[] frame = initiator.encryptData(new byte[length]);
                // Flipping the low bit of the last byte must fail with IllegalArgumentException.
                frame[frame.length - 1] ^= 1;
                assertThrows(IllegalArgumentException.class, () -> responder.decryptData(frame));
                // The flip is undone so the next check sees only the changed first byte.
                frame[frame.length - 1] ^= 1;
                // A first byte of 2 gives InvalidParameterException instead.
                frame[0] = 2;
                assertThrows(InvalidParameterException.class, () -> responder.decryptData(frame));
            }
            // Seven and eight zero bytes are agreement data of the wrong form for the responder
            // and the initiator.
            assertThrows(InvalidParameterException.class,
                    () -> service.getSessionResponder(ConversionUtils.Data.toBase64String(new byte[7])));
            assertThrows(InvalidParameterException.class, () -> initiator.init(ConversionUtils.Data.toBase64String(new byte[8])));
        } finally {
            service.platform().finalize();
        }
    }
}
