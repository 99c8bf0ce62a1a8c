/*
 * Checked failure raised for invalid certificates, algorithms or enveloped-data structure.
 */
package cn.com.brineza.wcspsdk.util.cms;

public class CMSException extends Exception {
    private static final long serialVersionUID = -1187565730705786652L;

    public CMSException(String message) {
        super(message);
    }
}
