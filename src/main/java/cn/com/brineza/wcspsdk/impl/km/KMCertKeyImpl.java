/*
 * Holds the naming data for a key identified by a certificate fingerprint, serial number or alias.
 * The constructor picks one name type by priority and passes it to KMNamedKeyImpl. name() and
 * nameTypeId() then switch on that type to return the matching field and its numeric id. The
 * metadata getters return the base-class accessors directly, with no fetch in this class, while
 * exists() and getLatestVersion() throw UnsupportedOperationException.
 */
package cn.com.brineza.wcspsdk.impl.km;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMCertKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;

import java.time.Instant;

public abstract class KMCertKeyImpl extends KMNamedKeyImpl implements KMCertKey {
    @Override
    public String getCertFP() throws WCSPException {
        return certFP;
    }
    @Override
    public String getCertSN() throws WCSPException {
        return certSN;
    }
    @Override
    public String getCertAlias() throws WCSPException {
        return certAlias;
    }
    @Override
    public String getKeyId() throws WCSPException {
        return keyId;
    }
    @Override
    public String getKeyAlias() throws WCSPException {
        return keyAlias;
    }
    
    @Override
    public boolean exists() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String getDescription() throws WCSPException {
        return description();
    }
    @Override
    public KMNamedKey.KeyStatus getStatus() throws WCSPException {
        return status();
    }
    @Override
    public Instant getCreateTime() throws WCSPException {
        return createTime();
    }
    @Override
    public Instant getDestroyTime() throws WCSPException {
        return destroyTime();
    }
    
    @Override
    public int getLatestVersion() throws WCSPException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getAlgorithm() throws WCSPException {
        return algorithm();
    }
    @Override
    public AlgorithmParameterSpec getAlgorithmParameter() throws WCSPException {
        return algorithmParameter();
    }
    
    @Override
    public String name() {
        // Returns the field that won the constructor's priority rule. For example, certFP null and
        // certSN "01" give type CertSN and name "01". The default branch is reached only for a
        // type other than the three strings the constructor can pass.
        switch(nameType()) {
        case "CertFP":
            return certFP;
        case "CertSN":
            return certSN;
        case "CertAlias":
            return certAlias;
        default:
            throw new RuntimeException("Unexpected value");
        }
    }
    
    @Override
    public int nameTypeId() {
        // Maps the same three types to 5, 4 and 3; in the example above the id is 4.
        switch(nameType()) {
        case "CertFP":
            return 5;
        case "CertSN":
            return 4;
        case "CertAlias":
            return 3;
        default:
            throw new RuntimeException("Unexpected value");
        }
    }
    
    KMCertKeyImpl(String certFP, String certSN, String certAlias, KMServiceImpl kmService) {
        // An empty string counts as absent. A non-empty fingerprint wins, then a non-empty serial
        // number; CertAlias is chosen otherwise, even when certAlias itself is null or empty.
        super(null != certFP && !certFP.isEmpty() ? "CertFP" : null != certSN && !certSN.isEmpty() ? "CertSN" : "CertAlias", kmService);
        this.certFP = certFP;
        this.certSN = certSN;
        this.certAlias = certAlias;
    }
    
    private String certFP = null;
    private String certSN = null;
    private String certAlias = null;
    private String keyId = null;
    private String keyAlias = null;
}
