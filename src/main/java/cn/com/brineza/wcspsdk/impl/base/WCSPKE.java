/*
 * Bridges Java callers to a native key-service library through JNA, taking the service handle as a
 * long and turning it into a Pointer. Each JNA-based method packs its string and byte inputs, plus
 * output areas of fixed or derived size, into one native Memory block carved up with share at
 * running offsets. It then calls the matching JNAWCSPSDK function, passes the return code to
 * Utils.WCSP_CHECK with expected value 0, and copies results into element 0 of caller-supplied
 * arrays. Most operations come in two forms, one addressing the key by key ID and one by key
 * label, and variable-length outputs use a 4-byte cell preset to capacity and checked after the
 * call. Certificate fetches call the native side twice, first to learn sizes and then to fill
 * buffers, while listing goes through JNIWCSPKE instead and no Java state is shared between calls.
 */
package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.WCSPException;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Holds only static methods and no fields, so calls share no Java-side state; each call allocates
 * and owns its own native memory for the duration of that call.
 */
public final class WCSPKE {

    /**
     * Requests a fresh signing key pair rather than a replacement by forwarding an empty old key
     * ID to the overload below, so the key ID buffer starts with only a terminator.
     */
    public static void WCSP_KE_RequestSignKeyPair(long hKEService, String pin, String[] pKeyId, byte[][] pPublicKeyData) throws WCSPException {
        WCSP_KE_RequestSignKeyPair(hKEService, "", pin, pKeyId, pPublicKeyData);
    }

    /** oldKeyId非空时申请新密钥对替换原密钥, 经密钥ID的输入输出缓冲区传入 */
    public static void WCSP_KE_RequestSignKeyPair(long hKEService, String oldKeyId, String pin, String[] pKeyId, byte[][] pPublicKeyData) throws WCSPException {
        // The PIN is masked as ****** in the log while the old key ID is logged as given; the same
        // masking is used for every PIN in this class.
        Utils.WCSP_LOG_D("IN hKEService[{}{}] oldKeyId[{}] pin[{}]", "0x", hKEService, oldKeyId, "******");
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        // Native.toByteArray encodes with JNA's default string encoding and appends a NUL, so
        // PIN_SIZE equals the byte count setString writes later; for example "1234" in ASCII gives
        // 5.
        int PIN_SIZE = Native.toByteArray(pin).length;
        //out
        int KEYID_SIZE = 128;
        // Fixed output capacities: 128 bytes for the key ID text and 65 for the public key, and
        // after the call all 65 public key bytes are copied back regardless of how many the native
        // side wrote.
        int PUBLICKEY_SIZE = 65;
        // One allocation holds every buffer, laid out PIN | key ID | public key; with a 5-byte PIN
        // the key ID area starts at offset 5 and the public key at 133, for a 198-byte block.
        Memory jnaMemory = new Memory(PIN_SIZE + KEYID_SIZE + PUBLICKEY_SIZE);
        long offset = 0;
        //in
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        // The region is zeroed before the string is written, so its bytes are exactly the encoded
        // PIN followed by its terminator.
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        //out
        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        // The key ID area serves both ways: it is zeroed across all 128 bytes and then loaded with
        // oldKeyId before the call, and the same area is read as the new key ID afterwards.
        jnapKeyId.clear(KEYID_SIZE);
        jnapKeyId.setString(0, oldKeyId);
        // This is the last region, so the offset is not advanced; the public key area is not
        // zeroed before the call.
        Pointer jnapPublicKeyData = jnaMemory.share(offset, PUBLICKEY_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_RequestSignKeyPair(jnahKEService, jnaPIN, jnapKeyId, jnapPublicKeyData);
        // Outputs are read only after WCSP_CHECK has been given rc, so the copies below run on the
        // path that continues past that check.
        Utils.WCSP_CHECK(rc, 0);
        //out
        pKeyId[0] = jnapKeyId.getString(0);
        pPublicKeyData[0] = jnapPublicKeyData.getByteArray(0, PUBLICKEY_SIZE);
        Utils.WCSP_LOG_D("OUT keyId[{}] publicKeyData[{}]", pKeyId[0], pPublicKeyData[0]);
    }

    /**
     * Same request addressed by key label instead of by key ID; the layout is label | PIN | key ID
     * | public key, and the key ID area is zeroed but not preloaded.
     */
    public static void WCSP_KE_RequestSignKeyPairByKeyLabel(long hKEService, String label, String pin, String[] pKeyId, byte[][] pPublicKeyData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}]", "0x", hKEService, label, "******");
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        // Both sizes include the trailing NUL added by Native.toByteArray, matching what setString
        // writes into each region.
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        //out
        int KEYID_SIZE = 128;
        int PUBLICKEY_SIZE = 65;
        // With a 6-byte label and a 5-byte PIN the block is 6 + 5 + 128 + 65 = 204 bytes, and the
        // key ID area begins at offset 11.
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + KEYID_SIZE + PUBLICKEY_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        //in
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        //out
        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        // Zeroing the 128-byte area lets getString after the call find the end of a key ID shorter
        // than the buffer.
        jnapKeyId.clear(KEYID_SIZE);
        Pointer jnapPublicKeyData = jnaMemory.share(offset, PUBLICKEY_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_RequestSignKeyPairByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnapKeyId, jnapPublicKeyData);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pKeyId[0] = jnapKeyId.getString(0);
        pPublicKeyData[0] = jnapPublicKeyData.getByteArray(0, PUBLICKEY_SIZE);
        Utils.WCSP_LOG_D("OUT keyId[{}] publicKeyData[{}]", pKeyId[0], pPublicKeyData[0]);
    }

    /**
     * Generates a signing key pair and also returns CSR data built from subjectDN and attributes,
     * together with the key ID and 65-byte public key.
     */
    public static void WCSP_KE_RequestSignKeyPairWithP10(long hKEService, String pin, String subjectDN, String attributes, String[] pKeyId, byte[][] pPublicKeyData, byte[][] pCSRData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] pin[{}] subjectDN[{}] attributes[{}]", "0x", hKEService, "******", subjectDN, attributes);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int PIN_SIZE = Native.toByteArray(pin).length;
        // Subject DN and attributes sizes include their terminators and also drive the CSR
        // capacity below.
        int SUBJECTDN_SIZE = Native.toByteArray(subjectDN).length;
        int ATTRIBUTES_SIZE = Native.toByteArray(attributes).length;
        //out
        int KEYID_SIZE = 128;
        int PUBLICKEY_SIZE = 65;
        // CSR capacity rounds the subject DN plus attributes byte count up to a multiple of 1024
        // and adds one more 1024; for example 41 + 2 = 43 bytes gives (43 + 1023) / 1024 = 1, plus
        // 1, times 1024 = 2048, and 2500 bytes gives 4096.
        int CSRDATA_SIZE = ((SUBJECTDN_SIZE + ATTRIBUTES_SIZE + 1023) / 1024 + 1) * 1024;
        // A 4-byte int cell that carries the CSR capacity into the native call and the produced
        // CSR length out of it.
        int LENGTH_SIZE = 4;
        // Layout: PIN | subject DN | attributes | key ID | public key | CSR | length cell, all in
        // one block.
        Memory jnaMemory = new Memory(PIN_SIZE + SUBJECTDN_SIZE + ATTRIBUTES_SIZE + KEYID_SIZE + PUBLICKEY_SIZE + CSRDATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaSubjectDN = jnaMemory.share(offset, SUBJECTDN_SIZE);
        offset += SUBJECTDN_SIZE;
        jnaSubjectDN.clear(SUBJECTDN_SIZE);
        jnaSubjectDN.setString(0, subjectDN);

        Pointer jnaAttributes = jnaMemory.share(offset, ATTRIBUTES_SIZE);
        offset += ATTRIBUTES_SIZE;
        jnaAttributes.clear(ATTRIBUTES_SIZE);
        jnaAttributes.setString(0, attributes);
        //out
        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        // The key ID output area is zeroed so getString later stops at a terminator.
        jnapKeyId.clear(KEYID_SIZE);

        Pointer jnapPublicKeyData = jnaMemory.share(offset, PUBLICKEY_SIZE);
        offset += PUBLICKEY_SIZE;

        Pointer jnapCSRData = jnaMemory.share(offset, CSRDATA_SIZE);
        offset += CSRDATA_SIZE;

        Pointer jnapCSRDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length cell is preset to the CSR capacity before the call and read back afterwards
        // as the number of CSR bytes produced.
        jnapCSRDataLength.setInt(0, CSRDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_RequestSignKeyPairWithP10(jnahKEService, jnaPIN, jnaSubjectDN, jnaAttributes, jnapKeyId, jnapPublicKeyData, jnapCSRData, jnapCSRDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int csrDataLength = jnapCSRDataLength.getInt(0);
        // A negative reported length maps to WCSP_RC_UNKNOWN and one larger than the buffer to
        // WCSP_RC_BUFFER_TOO_SMALL, so the copy below stays inside the CSR area; a reported 0
        // yields an empty array.
        if (csrDataLength < 0) {
            throw new WCSPException("WCSP_KE_RequestSignKeyPairWithP10 failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (csrDataLength > CSRDATA_SIZE) {
            throw new WCSPException("WCSP_KE_RequestSignKeyPairWithP10 failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pKeyId[0] = jnapKeyId.getString(0);
        pPublicKeyData[0] = jnapPublicKeyData.getByteArray(0, PUBLICKEY_SIZE);
        // Only csrDataLength bytes are copied, unlike the public key, which is always copied at
        // its fixed 65 bytes.
        pCSRData[0] = jnapCSRData.getByteArray(0, csrDataLength);
        Utils.WCSP_LOG_D("OUT keyId[{}] publicKeyData[{}] csrData[{}]", pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * Label-addressed counterpart of the CSR request: same sizing rule, same length checks, with
     * the label placed first in the block.
     */
    public static void WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(long hKEService, String label, String pin, String subjectDN, String attributes, String[] pKeyId, byte[][] pPublicKeyData, byte[][] pCSRData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}] subjectDN[{}] attributes[{}]", "0x", hKEService, label, "******", subjectDN, attributes);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int SUBJECTDN_SIZE = Native.toByteArray(subjectDN).length;
        int ATTRIBUTES_SIZE = Native.toByteArray(attributes).length;
        //out
        int KEYID_SIZE = 128;
        int PUBLICKEY_SIZE = 65;
        // The label size is not part of the CSR capacity; only subject DN and attributes sizes
        // feed the rounding.
        int CSRDATA_SIZE = ((SUBJECTDN_SIZE + ATTRIBUTES_SIZE + 1023) / 1024 + 1) * 1024;
        int LENGTH_SIZE = 4;
        // Layout: label | PIN | subject DN | attributes | key ID | public key | CSR | length cell.
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + SUBJECTDN_SIZE + ATTRIBUTES_SIZE + KEYID_SIZE + PUBLICKEY_SIZE + CSRDATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        //in
        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaSubjectDN = jnaMemory.share(offset, SUBJECTDN_SIZE);
        offset += SUBJECTDN_SIZE;
        jnaSubjectDN.clear(SUBJECTDN_SIZE);
        jnaSubjectDN.setString(0, subjectDN);

        Pointer jnaAttributes = jnaMemory.share(offset, ATTRIBUTES_SIZE);
        offset += ATTRIBUTES_SIZE;
        jnaAttributes.clear(ATTRIBUTES_SIZE);
        jnaAttributes.setString(0, attributes);
        //out
        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnapKeyId.clear(KEYID_SIZE);

        Pointer jnapPublicKeyData = jnaMemory.share(offset, PUBLICKEY_SIZE);
        offset += PUBLICKEY_SIZE;

        Pointer jnapCSRData = jnaMemory.share(offset, CSRDATA_SIZE);
        offset += CSRDATA_SIZE;

        Pointer jnapCSRDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // Preset the length cell to the CSR capacity; the native call reads it as available room
        // and leaves the produced length in it.
        jnapCSRDataLength.setInt(0, CSRDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnaSubjectDN, jnaAttributes, jnapKeyId, jnapPublicKeyData, jnapCSRData, jnapCSRDataLength);
        Utils.WCSP_CHECK(rc, 0);
        // The reported length is checked against zero and the capacity before any output is
        // copied.
        int csrDataLength = jnapCSRDataLength.getInt(0);
        if (csrDataLength < 0) {
            throw new WCSPException("WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (csrDataLength > CSRDATA_SIZE) {
            throw new WCSPException("WCSP_KE_RequestSignKeyPairWithP10ByKeyLabel failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pKeyId[0] = jnapKeyId.getString(0);
        pPublicKeyData[0] = jnapPublicKeyData.getByteArray(0, PUBLICKEY_SIZE);
        pCSRData[0] = jnapCSRData.getByteArray(0, csrDataLength);
        Utils.WCSP_LOG_D("OUT keyId[{}] publicKeyData[{}] csrData[{}]", pKeyId[0], pPublicKeyData[0], pCSRData[0]);
    }

    /**
     * Input-only call: key ID, old PIN and new PIN are packed back to back and nothing is copied
     * back to the caller.
     */
    public static void WCSP_KE_ModifyPin(long hKEService, String keyId, String oldPIN, String newPIN) throws WCSPException {
        // Both PINs are masked in the log; the key ID is logged as given.
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] oldPIN[{}] newPIN[{}]", "0x", hKEService, keyId, "******", "******");
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int OLDPIN_SIZE = Native.toByteArray(oldPIN).length;
        int NEWPIN_SIZE = Native.toByteArray(newPIN).length;
        // The block is exactly the three encoded strings with their terminators; an 8-byte key ID
        // and two 5-byte PINs give 18 bytes.
        Memory jnaMemory = new Memory(KEYID_SIZE + OLDPIN_SIZE + NEWPIN_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaOldPIN = jnaMemory.share(offset, OLDPIN_SIZE);
        offset += OLDPIN_SIZE;
        jnaOldPIN.clear(OLDPIN_SIZE);
        jnaOldPIN.setString(0, oldPIN);

        // The new PIN is the last region, so the offset is not advanced past it.
        Pointer jnaNewPIN = jnaMemory.share(offset, NEWPIN_SIZE);
        jnaNewPIN.clear(NEWPIN_SIZE);
        jnaNewPIN.setString(0, newPIN);

        int rc = JNAWCSPSDK.WCSP_KE_ModifyPin(jnahKEService, jnaKeyId, jnaOldPIN, jnaNewPIN);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Label-addressed form of the PIN change, with the label region taking the place of the key ID
     * region.
     */
    public static void WCSP_KE_ModifyPinByKeyLabel(long hKEService, String label, String oldPIN, String newPIN) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] oldPIN[{}] newPIN[{}]", "0x", hKEService, label, "******", "******");
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int OLDPIN_SIZE = Native.toByteArray(oldPIN).length;
        int NEWPIN_SIZE = Native.toByteArray(newPIN).length;
        Memory jnaMemory = new Memory(LABEL_SIZE + OLDPIN_SIZE + NEWPIN_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaOldPIN = jnaMemory.share(offset, OLDPIN_SIZE);
        offset += OLDPIN_SIZE;
        jnaOldPIN.clear(OLDPIN_SIZE);
        jnaOldPIN.setString(0, oldPIN);

        Pointer jnaNewPIN = jnaMemory.share(offset, NEWPIN_SIZE);
        jnaNewPIN.clear(NEWPIN_SIZE);
        jnaNewPIN.setString(0, newPIN);

        int rc = JNAWCSPSDK.WCSP_KE_ModifyPinByKeyLabel(jnahKEService, jnaLabel, jnaOldPIN, jnaNewPIN);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Uploads a signing certificate for the key named by keyId; no PIN is taken.
     */
    public static void WCSP_KE_UploadCert(long hKEService, String keyId, byte[] signCertData) throws WCSPException {
        // The certificate bytes are logged as given, unlike PINs.
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] signCertData[{}]", "0x", hKEService, keyId, signCertData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        // signCertData must be non-null, since its length is read here; that length is both the
        // region size and the count passed to the native call.
        int SIGNCERTDATA_SIZE = signCertData.length;
        Memory jnaMemory = new Memory(KEYID_SIZE + SIGNCERTDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
        // The certificate is copied raw with write rather than setString, so no terminator is
        // appended and the native call relies on the separate length argument.
        jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_UploadCert(jnahKEService, jnaKeyId, jnaSignCertData, SIGNCERTDATA_SIZE);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Label-addressed form of the certificate upload; layout is label | certificate.
     */
    public static void WCSP_KE_UploadCertByKeyLabel(long hKEService, String label, byte[] signCertData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] signCertData[{}]", "0x", hKEService, label, signCertData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int SIGNCERTDATA_SIZE = signCertData.length;
        Memory jnaMemory = new Memory(LABEL_SIZE + SIGNCERTDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
        // Raw copy of the certificate bytes; SIGNCERTDATA_SIZE tells the native side where they
        // end.
        jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_UploadCertByKeyLabel(jnahKEService, jnaLabel, jnaSignCertData, SIGNCERTDATA_SIZE);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Uploads the signing certificate, the encryption certificate and the enveloped key pair for
     * keyId in one call, gated by the PIN.
     */
    public static void WCSP_KE_UploadSignAndEncCert(long hKEService, String keyId, String pin, byte[] signCertData, byte[] encCertData, byte[] envelopedEncKeyPairData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] pin[{}]", "0x", hKEService, keyId, "******");
        Utils.WCSP_LOG_D("IN signCertData[{}]", (Object) signCertData);
        Utils.WCSP_LOG_D("IN encCertData[{}]", (Object) encCertData);
        Utils.WCSP_LOG_D("IN envelopedEncKeyPairData[{}]", (Object) envelopedEncKeyPairData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        // All three byte arrays must be non-null because their lengths are read here; each length
        // sizes its region and is passed alongside its pointer.
        int SIGNCERTDATA_SIZE = signCertData.length;
        int ENCCERTDATA_SIZE = encCertData.length;
        int ENVELOPEDKEYPAIRDATA_SIZE = envelopedEncKeyPairData.length;
        // Layout: key ID | PIN | sign cert | enc cert | enveloped key pair; with a 10-byte key ID,
        // 5-byte PIN and 900-byte sign cert, the enc cert starts at offset 915.
        Memory jnaMemory = new Memory(KEYID_SIZE + PIN_SIZE + SIGNCERTDATA_SIZE + ENCCERTDATA_SIZE + ENVELOPEDKEYPAIRDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
        offset += SIGNCERTDATA_SIZE;
        jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

        Pointer jnaEncCertData = jnaMemory.share(offset, ENCCERTDATA_SIZE);
        offset += ENCCERTDATA_SIZE;
        jnaEncCertData.write(0, encCertData, 0, ENCCERTDATA_SIZE);

        Pointer jnaEnvelopedEncKeyPairData = jnaMemory.share(offset, ENVELOPEDKEYPAIRDATA_SIZE);
        // The enveloped key pair is the last region, so no offset update follows it.
        jnaEnvelopedEncKeyPairData.write(0, envelopedEncKeyPairData, 0, ENVELOPEDKEYPAIRDATA_SIZE);

        // Three pointer-and-length pairs follow the key ID and PIN, each length equal to the Java
        // array it was copied from.
        int rc = JNAWCSPSDK.WCSP_KE_UploadSignAndEncCert(jnahKEService, jnaKeyId, jnaPIN, jnaSignCertData, SIGNCERTDATA_SIZE, jnaEncCertData, ENCCERTDATA_SIZE, jnaEnvelopedEncKeyPairData, ENVELOPEDKEYPAIRDATA_SIZE);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Label-addressed form of the combined upload, with the label region in place of the key ID
     * region.
     */
    public static void WCSP_KE_UploadSignAndEncCertByKeyLabel(long hKEService, String label, String pin, byte[] signCertData, byte[] encCertData, byte[] envelopedEncKeyPairData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}]", "0x", hKEService, label, "******");
        Utils.WCSP_LOG_D("IN signCertData[{}]", (Object) signCertData);
        Utils.WCSP_LOG_D("IN encCertData[{}]", (Object) encCertData);
        Utils.WCSP_LOG_D("IN envelopedEncKeyPairData[{}]", (Object) envelopedEncKeyPairData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int SIGNCERTDATA_SIZE = signCertData.length;
        int ENCCERTDATA_SIZE = encCertData.length;
        int ENVELOPEDKEYPAIRDATA_SIZE = envelopedEncKeyPairData.length;
        // Layout: label | PIN | sign cert | enc cert | enveloped key pair.
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + SIGNCERTDATA_SIZE + ENCCERTDATA_SIZE + ENVELOPEDKEYPAIRDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaSignCertData = jnaMemory.share(offset, SIGNCERTDATA_SIZE);
        offset += SIGNCERTDATA_SIZE;
        jnaSignCertData.write(0, signCertData, 0, SIGNCERTDATA_SIZE);

        Pointer jnaEncCertData = jnaMemory.share(offset, ENCCERTDATA_SIZE);
        offset += ENCCERTDATA_SIZE;
        jnaEncCertData.write(0, encCertData, 0, ENCCERTDATA_SIZE);

        Pointer jnaEnvelopedEncKeyPairData = jnaMemory.share(offset, ENVELOPEDKEYPAIRDATA_SIZE);
        jnaEnvelopedEncKeyPairData.write(0, envelopedEncKeyPairData, 0, ENVELOPEDKEYPAIRDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_UploadSignAndEncCertByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnaSignCertData, SIGNCERTDATA_SIZE, jnaEncCertData, ENCCERTDATA_SIZE, jnaEnvelopedEncKeyPairData, ENVELOPEDKEYPAIRDATA_SIZE);
        Utils.WCSP_CHECK(rc, 0);
    }

    /**
     * Signs raw data with the key named by keyId; the signature comes back through a fixed 64-byte
     * area.
     */
    public static void WCSP_KE_Sign(long hKEService, String keyId, String pin, byte[] data, byte[][] pSignatureData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] pin[{}] data[{}]", "0x", hKEService, keyId, "******", data);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        // data must be non-null; its length sizes the data region and is passed to the native
        // call.
        int DATA_SIZE = data.length;
        //out
        int SIGNATUREDATA_SIZE = 64;
        // Layout: key ID | PIN | data | signature; with a 10-byte key ID, 5-byte PIN and 32 bytes
        // of data the signature starts at offset 47.
        Memory jnaMemory = new Memory(KEYID_SIZE + PIN_SIZE + DATA_SIZE + SIGNATUREDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        jnaData.write(0, data, 0, DATA_SIZE);
        //out
        Pointer jnapSignatureData = jnaMemory.share(offset, SIGNATUREDATA_SIZE);

        // The data length is passed separately because the data is raw bytes with no terminator.
        int rc = JNAWCSPSDK.WCSP_KE_Sign(jnahKEService, jnaKeyId, jnaPIN, jnaData, DATA_SIZE, jnapSignatureData);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pSignatureData[0] = jnapSignatureData.getByteArray(0, SIGNATUREDATA_SIZE);
        Utils.WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * Label-addressed form of signing; layout is label | PIN | data | signature.
     */
    public static void WCSP_KE_SignByKeyLabel(long hKEService, String label, String pin, byte[] data, byte[][] pSignatureData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}] data[{}]", "0x", hKEService, label, "******", data);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int DATA_SIZE = data.length;
        //out
        int SIGNATUREDATA_SIZE = 64;
        // The block is the label, PIN and data sizes plus 64 bytes for the signature.
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + DATA_SIZE + SIGNATUREDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        jnaData.write(0, data, 0, DATA_SIZE);
        //out
        Pointer jnapSignatureData = jnaMemory.share(offset, SIGNATUREDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_SignByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnaData, DATA_SIZE, jnapSignatureData);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pSignatureData[0] = jnapSignatureData.getByteArray(0, SIGNATUREDATA_SIZE);
        Utils.WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * Like signing raw data, but the input is digest bytes and the native call receives only their
     * pointer, with no length argument.
     */
    public static void WCSP_KE_SignDigest(long hKEService, String keyId, String pin, byte[] digestData, byte[][] pSignatureData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] pin[{}] digestData[{}]", "0x", hKEService, keyId, "******", digestData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        // digestData must be non-null; its length sizes the region here but is not forwarded.
        int DIGESTDATA_SIZE = digestData.length;
        //out
        int SIGNATUREDATA_SIZE = 64;
        // Layout: key ID | PIN | digest | signature.
        Memory jnaMemory = new Memory(KEYID_SIZE + PIN_SIZE + DIGESTDATA_SIZE + SIGNATUREDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaDigestData = jnaMemory.share(offset, DIGESTDATA_SIZE);
        offset += DIGESTDATA_SIZE;
        jnaDigestData.write(0, digestData, 0, DIGESTDATA_SIZE);
        //out
        Pointer jnapSignatureData = jnaMemory.share(offset, SIGNATUREDATA_SIZE);

        // Only the start of the digest region is passed, so the native side gets no byte count
        // from this call.
        int rc = JNAWCSPSDK.WCSP_KE_SignDigest(jnahKEService, jnaKeyId, jnaPIN, jnaDigestData, jnapSignatureData);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pSignatureData[0] = jnapSignatureData.getByteArray(0, SIGNATUREDATA_SIZE);
        Utils.WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * Label-addressed form of digest signing; layout is label | PIN | digest | signature.
     */
    public static void WCSP_KE_SignDigestByKeyLabel(long hKEService, String label, String pin, byte[] digestData, byte[][] pSignatureData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}] digestData[{}]", "0x", hKEService, label, "******", digestData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int DIGESTDATA_SIZE = digestData.length;
        //out
        int SIGNATUREDATA_SIZE = 64;
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + DIGESTDATA_SIZE + SIGNATUREDATA_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnaDigestData = jnaMemory.share(offset, DIGESTDATA_SIZE);
        offset += DIGESTDATA_SIZE;
        jnaDigestData.write(0, digestData, 0, DIGESTDATA_SIZE);
        //out
        Pointer jnapSignatureData = jnaMemory.share(offset, SIGNATUREDATA_SIZE);

        // As in the key ID form, no digest length accompanies the digest pointer.
        int rc = JNAWCSPSDK.WCSP_KE_SignDigestByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnaDigestData, jnapSignatureData);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pSignatureData[0] = jnapSignatureData.getByteArray(0, SIGNATUREDATA_SIZE);
        Utils.WCSP_LOG_D("OUT signatureData[{}]", (Object) pSignatureData[0]);
    }

    /**
     * Encrypts data with the key named by keyId without a PIN; the output length is variable and
     * handled with a capacity-in, length-out cell.
     */
    public static void WCSP_KE_Encrypt(long hKEService, String keyId, byte[] data, byte[][] pEncData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] data[{}]", "0x", hKEService, keyId, data);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int DATA_SIZE = data.length;
        //out
        int ENCDATA_SIZE = 164 + (DATA_SIZE + 15) / 16 * 16;
        int LENGTH_SIZE = 4;
        // Layout: key ID | data | encrypted output | length cell.
        Memory jnaMemory = new Memory(KEYID_SIZE + DATA_SIZE + ENCDATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        // Raw data is copied without a terminator; DATA_SIZE goes to the native call as its
        // length.
        jnaData.write(0, data, 0, DATA_SIZE);
        //out
        Pointer jnapEncData = jnaMemory.share(offset, ENCDATA_SIZE);
        offset += ENCDATA_SIZE;
        Pointer jnapEncDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // Preset the cell to the output capacity so the native call knows the room available; it
        // is read back as the produced length.
        jnapEncDataLength.setInt(0, ENCDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_Encrypt(jnahKEService, jnaKeyId, jnaData, DATA_SIZE, jnapEncData, jnapEncDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int encDataLength = jnapEncDataLength.getInt(0);
        // A negative length maps to WCSP_RC_UNKNOWN and one above capacity to
        // WCSP_RC_BUFFER_TOO_SMALL, so only a length from 0 to ENCDATA_SIZE reaches the copy.
        if (encDataLength < 0) {
            throw new WCSPException("WCSP_KE_Encrypt failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (encDataLength > ENCDATA_SIZE) {
            throw new WCSPException("WCSP_KE_Encrypt failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pEncData[0] = jnapEncData.getByteArray(0, encDataLength);
        Utils.WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
    }

    /**
     * Label-addressed form of encryption, with the same capacity rule and checks.
     */
    public static void WCSP_KE_EncryptByKeyLabel(long hKEService, String label, byte[] data, byte[][] pEncData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] data[{}]", "0x", hKEService, label, data);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int DATA_SIZE = data.length;
        //out
        int ENCDATA_SIZE = 164 + (DATA_SIZE + 15) / 16 * 16;
        int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(LABEL_SIZE + DATA_SIZE + ENCDATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        jnaData.write(0, data, 0, DATA_SIZE);
        //out
        Pointer jnapEncData = jnaMemory.share(offset, ENCDATA_SIZE);
        offset += ENCDATA_SIZE;
        Pointer jnapEncDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length cell starts at the capacity and ends holding the produced length.
        jnapEncDataLength.setInt(0, ENCDATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_EncryptByKeyLabel(jnahKEService, jnaLabel, jnaData, DATA_SIZE, jnapEncData, jnapEncDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int encDataLength = jnapEncDataLength.getInt(0);
        if (encDataLength < 0) {
            throw new WCSPException("WCSP_KE_EncryptByKeyLabel failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (encDataLength > ENCDATA_SIZE) {
            throw new WCSPException("WCSP_KE_EncryptByKeyLabel failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pEncData[0] = jnapEncData.getByteArray(0, encDataLength);
        Utils.WCSP_LOG_D("OUT encData[{}]", (Object) pEncData[0]);
    }

    /**
     * Decrypts ciphertext with the key named by keyId under the PIN; the plaintext is trimmed to
     * the length the native call reports.
     */
    public static void WCSP_KE_Decrypt(long hKEService, String keyId, String pin, byte[] encData, byte[][] pData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}] pin[{}] encData[{}]", "0x", hKEService, keyId, "******", encData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int ENCDATA_SIZE = encData.length;
        //out
        int DATA_SIZE = (ENCDATA_SIZE + 15) / 16 * 16;
        int LENGTH_SIZE = 4;
        // Layout: key ID | PIN | ciphertext | plaintext | length cell.
        Memory jnaMemory = new Memory(KEYID_SIZE + PIN_SIZE + ENCDATA_SIZE + DATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnapEncData = jnaMemory.share(offset, ENCDATA_SIZE);
        offset += ENCDATA_SIZE;
        // The ciphertext is copied raw; ENCDATA_SIZE is passed as its length.
        jnapEncData.write(0, encData, 0, ENCDATA_SIZE);
        //out
        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        Pointer jnapDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // Preset the cell to the plaintext capacity before the call.
        jnapDataLength.setInt(0, DATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_Decrypt(jnahKEService, jnaKeyId, jnaPIN, jnapEncData, ENCDATA_SIZE, jnaData, jnapDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int dataLength = jnapDataLength.getInt(0);
        // The reported length must lie within 0 to DATA_SIZE; otherwise an exception with UNKNOWN
        // or BUFFER_TOO_SMALL is thrown before anything is copied.
        if (dataLength < 0) {
            throw new WCSPException("WCSP_KE_Decrypt failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (dataLength > DATA_SIZE) {
            throw new WCSPException("WCSP_KE_Decrypt failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pData[0] = jnaData.getByteArray(0, dataLength);
        Utils.WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
    }

    /**
     * Label-addressed form of decryption, with the same capacity rule and length checks.
     */
    public static void WCSP_KE_DecryptByKeyLabel(long hKEService, String label, String pin, byte[] encData, byte[][] pData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}] pin[{}] encData[{}]", "0x", hKEService, label, "******", encData);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        int PIN_SIZE = Native.toByteArray(pin).length;
        int ENCDATA_SIZE = encData.length;
        //out
        int DATA_SIZE = (ENCDATA_SIZE + 15) / 16 * 16;
        int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(LABEL_SIZE + PIN_SIZE + ENCDATA_SIZE + DATA_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);

        Pointer jnaPIN = jnaMemory.share(offset, PIN_SIZE);
        offset += PIN_SIZE;
        jnaPIN.clear(PIN_SIZE);
        jnaPIN.setString(0, pin);

        Pointer jnapEncData = jnaMemory.share(offset, ENCDATA_SIZE);
        offset += ENCDATA_SIZE;
        jnapEncData.write(0, encData, 0, ENCDATA_SIZE);
        //out
        Pointer jnaData = jnaMemory.share(offset, DATA_SIZE);
        offset += DATA_SIZE;
        Pointer jnapDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        // The length cell carries the capacity in and the plaintext length out.
        jnapDataLength.setInt(0, DATA_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_DecryptByKeyLabel(jnahKEService, jnaLabel, jnaPIN, jnapEncData, ENCDATA_SIZE, jnaData, jnapDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int dataLength = jnapDataLength.getInt(0);
        if (dataLength < 0) {
            throw new WCSPException("WCSP_KE_DecryptByKeyLabel failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (dataLength > DATA_SIZE) {
            throw new WCSPException("WCSP_KE_DecryptByKeyLabel failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pData[0] = jnaData.getByteArray(0, dataLength);
        Utils.WCSP_LOG_D("OUT data[{}]", (Object) pData[0]);
    }

    /**
     * Fetches the signing and encryption certificates for keyId in two native calls: the first
     * passes null data pointers to learn both lengths, the second fills buffers of exactly those
     * sizes.
     */
    public static void WCSP_KE_GetCert(long hKEService, String keyId, byte[][] pSignCertData, byte[][] pEncCertData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] keyId[{}]", "0x", hKEService, keyId);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int KEYID_SIZE = Native.toByteArray(keyId).length;
        // Two 4-byte cells follow the key ID in the first block, one per certificate length.
        int LENGTH_SIZE = 4;
        Memory jnaMemory = new Memory(KEYID_SIZE + LENGTH_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnaKeyId.clear(KEYID_SIZE);
        jnaKeyId.setString(0, keyId);

        Pointer jnapSignCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        offset += LENGTH_SIZE;
        Pointer jnapEncCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);

        // Null data pointers make this a size query; both lengths are read from their cells once
        // the return code has gone to WCSP_CHECK.
        int rc = JNAWCSPSDK.WCSP_KE_GetCert(jnahKEService, jnaKeyId, null, jnapSignCertDataLength, null, jnapEncCertDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int SIGNCERTDATA_SIZE = jnapSignCertDataLength.getInt(0);
        int ENCCERTDATA_SIZE = jnapEncCertDataLength.getInt(0);
        // A negative size from the query throws WCSP_RC_UNKNOWN before the output block is
        // allocated.
        if (SIGNCERTDATA_SIZE < 0 || ENCCERTDATA_SIZE < 0) {
            throw new WCSPException("WCSP_KE_GetCert failed", WCSP.WCSP_RC_UNKNOWN);
        }

        // A second block sized to the two reported lengths holds sign cert then enc cert; 900 and
        // 850 give 1750 bytes with the enc cert at offset 900.
        Memory jnaOutMemory = new Memory(SIGNCERTDATA_SIZE + ENCCERTDATA_SIZE);
        offset = 0;
        //out
        Pointer jnapSignCertData = jnaOutMemory.share(offset, SIGNCERTDATA_SIZE);
        offset += SIGNCERTDATA_SIZE;
        Pointer jnapEncCertData = jnaOutMemory.share(offset, ENCCERTDATA_SIZE);

        // The key ID region and length cells from the first block are reused, and the cells still
        // hold the sizes from the query, which serve as the capacities of this call.
        rc = JNAWCSPSDK.WCSP_KE_GetCert(jnahKEService, jnaKeyId, jnapSignCertData, jnapSignCertDataLength, jnapEncCertData, jnapEncCertDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int signCertDataLength = jnapSignCertDataLength.getInt(0);
        int encCertDataLength = jnapEncCertDataLength.getInt(0);
        // The cells are read again after the second call and checked against the sizes allocated,
        // so each copy stays inside its own area.
        if (signCertDataLength < 0 || encCertDataLength < 0) {
            throw new WCSPException("WCSP_KE_GetCert failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (signCertDataLength > SIGNCERTDATA_SIZE || encCertDataLength > ENCCERTDATA_SIZE) {
            throw new WCSPException("WCSP_KE_GetCert failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pSignCertData[0] = jnapSignCertData.getByteArray(0, signCertDataLength);
        pEncCertData[0] = jnapEncCertData.getByteArray(0, encCertDataLength);
        Utils.WCSP_LOG_D("OUT signCertData[{}]", (Object) pSignCertData[0]);
        Utils.WCSP_LOG_D("OUT encCertData[{}]", (Object) pEncCertData[0]);
    }

    /**
     * Label-addressed form of the certificate fetch that also returns the key ID; the zeroed
     * 128-byte key ID area is passed to both native calls.
     */
    public static void WCSP_KE_GetCertByKeyLabel(long hKEService, String label, String[] pKeyId, byte[][] pSignCertData, byte[][] pEncCertData) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] label[{}]", "0x", hKEService, label);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        int LABEL_SIZE = Native.toByteArray(label).length;
        //out
        int KEYID_SIZE = 128;
        int LENGTH_SIZE = 4;
        // Layout of the first block: label | key ID | sign length cell | enc length cell.
        Memory jnaMemory = new Memory(LABEL_SIZE + KEYID_SIZE + LENGTH_SIZE + LENGTH_SIZE);
        long offset = 0;
        //in
        Pointer jnaLabel = jnaMemory.share(offset, LABEL_SIZE);
        offset += LABEL_SIZE;
        jnaLabel.clear(LABEL_SIZE);
        jnaLabel.setString(0, label);
        //out
        Pointer jnapKeyId = jnaMemory.share(offset, KEYID_SIZE);
        offset += KEYID_SIZE;
        jnapKeyId.clear(KEYID_SIZE);

        Pointer jnapSignCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);
        offset += LENGTH_SIZE;
        Pointer jnapEncCertDataLength = jnaMemory.share(offset, LENGTH_SIZE);

        // Size query by label: null data pointers with the two length cells, plus the key ID
        // output area.
        int rc = JNAWCSPSDK.WCSP_KE_GetCertByKeyLabel(jnahKEService, jnaLabel, jnapKeyId, null, jnapSignCertDataLength, null, jnapEncCertDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int SIGNCERTDATA_SIZE = jnapSignCertDataLength.getInt(0);
        int ENCCERTDATA_SIZE = jnapEncCertDataLength.getInt(0);
        if (SIGNCERTDATA_SIZE < 0 || ENCCERTDATA_SIZE < 0) {
            throw new WCSPException("WCSP_KE_GetCert failed", WCSP.WCSP_RC_UNKNOWN);
        }

        // Output block sized to the queried lengths, sign cert first and enc cert at offset
        // SIGNCERTDATA_SIZE.
        Memory jnaOutMemory = new Memory(SIGNCERTDATA_SIZE + ENCCERTDATA_SIZE);
        offset = 0;
        //out
        Pointer jnapSignCertData = jnaOutMemory.share(offset, SIGNCERTDATA_SIZE);
        offset += SIGNCERTDATA_SIZE;
        Pointer jnapEncCertData = jnaOutMemory.share(offset, ENCCERTDATA_SIZE);

        // Second call with real buffers; the cells again start with the queried sizes.
        rc = JNAWCSPSDK.WCSP_KE_GetCertByKeyLabel(jnahKEService, jnaLabel, jnapKeyId, jnapSignCertData, jnapSignCertDataLength, jnapEncCertData, jnapEncCertDataLength);
        Utils.WCSP_CHECK(rc, 0);
        int signCertDataLength = jnapSignCertDataLength.getInt(0);
        int encCertDataLength = jnapEncCertDataLength.getInt(0);
        // Same post-call checks as the key ID form: negative gives UNKNOWN, larger than allocated
        // gives BUFFER_TOO_SMALL.
        if (signCertDataLength < 0 || encCertDataLength < 0) {
            throw new WCSPException("WCSP_KE_GetCertByKeyLabel failed", WCSP.WCSP_RC_UNKNOWN);
        } else if (signCertDataLength > SIGNCERTDATA_SIZE || encCertDataLength > ENCCERTDATA_SIZE) {
            throw new WCSPException("WCSP_KE_GetCertByKeyLabel failed", WCSP.WCSP_RC_BUFFER_TOO_SMALL);
        }
        //out
        pKeyId[0] = jnapKeyId.getString(0);
        pSignCertData[0] = jnapSignCertData.getByteArray(0, signCertDataLength);
        pEncCertData[0] = jnapEncCertData.getByteArray(0, encCertDataLength);
        Utils.WCSP_LOG_D("OUT keyId[{}]", pKeyId[0]);
        Utils.WCSP_LOG_D("OUT signCertData[{}]", (Object) pSignCertData[0]);
        Utils.WCSP_LOG_D("OUT encCertData[{}]", (Object) pEncCertData[0]);
    }

    /**
     * Reads a single int count that the native call writes into a 4-byte cell.
     */
    public static void WCSP_KE_GetCertCount(long hKEService, int[] pCertCount) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}]", "0x", hKEService);
        //in
        Pointer jnahKEService = new Pointer(hKEService);
        //out
        int CERTCOUNT_SIZE = 4;
        // The cell is not preset, so its value after the call is whatever the native call wrote
        // there.
        Memory jnaMemory = new Memory(CERTCOUNT_SIZE);
        long offset = 0;
        //out
        Pointer jnapCertCount = jnaMemory.share(offset, CERTCOUNT_SIZE);

        int rc = JNAWCSPSDK.WCSP_KE_GetCertCount(jnahKEService, jnapCertCount);
        Utils.WCSP_CHECK(rc, 0);
        //out
        pCertCount[0] = jnapCertCount.getInt(0);
        Utils.WCSP_LOG_D("OUT certCount[{}]", pCertCount[0]);
    }

    /**
     * Pages through certificate details via JNIWCSPKE with the raw long handle and the Java
     * arrays, so no JNA memory is built here; pageSize and pageIndex pass through unchanged.
     */
    public static void WCSP_KE_GetCertList(long hKEService, int pageSize, int pageIndex, String[][] pKeyIds, String[][] pSignSNs, String[][] pSignIssuers, String[][] pSignSubjects, String[][] pSignNotBefores, String[][] pSignNotAfters, String[][] pEncSNs, String[][] pEncIssuers, String[][] pEncSubjects, String[][] pEncNotBefores, String[][] pEncNotAfters) throws WCSPException {
        Utils.WCSP_LOG_D("IN hKEService[{}{}] pageSize[{}] pageIndex[{}]", "0x", hKEService, pageSize, pageIndex);
        // Results arrive through the String[][] arguments as the JNI call fills them; the return
        // code goes to WCSP_CHECK as elsewhere.
        int rc = JNIWCSPKE.WCSP_KE_GetCertList(hKEService, pageSize, pageIndex, pKeyIds, pSignSNs, pSignIssuers, pSignSubjects, pSignNotBefores, pSignNotAfters, pEncSNs, pEncIssuers, pEncSubjects, pEncNotBefores, pEncNotAfters);
        Utils.WCSP_CHECK(rc, 0);
        // Element 0 of each output array is logged after the check, so every passed String[][]
        // needs at least one slot or this line throws.
        Utils.WCSP_LOG_D("OUT keyIds[{}]", pKeyIds[0]);
        Utils.WCSP_LOG_D("OUT signSNs[{}]", pSignSNs[0]);
        Utils.WCSP_LOG_D("OUT signIssuers[{}]", pSignIssuers[0]);
        Utils.WCSP_LOG_D("OUT signSubjects[{}]", pSignSubjects[0]);
        Utils.WCSP_LOG_D("OUT signNotBefores[{}]", pSignNotBefores[0]);
        Utils.WCSP_LOG_D("OUT signNotAfters[{}]", pSignNotAfters[0]);
        Utils.WCSP_LOG_D("OUT encSNs[{}]", pEncSNs[0]);
        Utils.WCSP_LOG_D("OUT encIssuers[{}]", pEncIssuers[0]);
        Utils.WCSP_LOG_D("OUT encSubjects[{}]", pEncSubjects[0]);
        Utils.WCSP_LOG_D("OUT encNotBefores[{}]", pEncNotBefores[0]);
        Utils.WCSP_LOG_D("OUT encNotAfters[{}]", pEncNotAfters[0]);
    }

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private WCSPKE() {
    }
}
