/*
 * Handles PIN management and device queries for the device behind the shared service. Each method
 * reads the native handle from COServiceImpl at call time and calls the matching WCSPCO function.
 * Results come back through one-element arrays used as out-parameters, and their first elements
 * are copied into a DeviceInformation object.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.DeviceOperation;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public class DeviceOperationImpl implements DeviceOperation {

    /**
     * Shared service whose handle() is called again on every operation, so each native call uses
     * that service's current handle.
     */
    private final COServiceImpl coService;

    public DeviceOperationImpl(COServiceImpl coService) {
        this.coService = coService;
    }

    @Override
    public void unblockPIN(String szAdminPIN, String szNewUserPIN) throws WCSPException {
        // Both PINs must be non-null and non-empty. An empty string fails with the same "is null"
        // message as null, and no native call is made.
        if (null == szAdminPIN || null == szNewUserPIN || szAdminPIN.length() < 1 || szNewUserPIN.length() < 1) {
            throw new IllegalArgumentException("Argument \"szAdminPIN or szNewUserPIN \" is null");
        }
        WCSPCO.WCSP_CO_UnblockPIN(coService.handle(), szAdminPIN, szNewUserPIN);
    }

    @Override
    public void ChangePIN(PinTypeEnum ulPINType, String szOldPin, String szNewPin) throws WCSPException {
        if (null == szOldPin || null == szNewPin || szOldPin.length() < 1 || szNewPin.length() < 1) {
            throw new IllegalArgumentException("Argument \"szOldPin or szNewPin \" is null");
        }
        WCSPCO.WCSP_CO_ChangePIN(coService.handle(), ulPINType.getType(), szOldPin, szNewPin);
    }

    @Override
    public DeviceInformation getDevInfo() throws WCSPException {
        // Single-slot arrays act as out-parameters that the native call writes into. A slot left
        // unwritten stays null and is copied into the result as null.
        String[] manufacturer = {null};
        String[] issuer = {null};
        String[] label = {null};
        String[] serialNumber = {null};
        WCSPCO.WCSP_CO_GetDevInfo(coService.handle(), manufacturer, issuer, label, serialNumber);
        DeviceInformation deviceOperation = new DeviceInformation();
        deviceOperation.setManufacturer(manufacturer[0]);
        deviceOperation.setIssuer(issuer[0]);
        deviceOperation.setLabel(label[0]);
        deviceOperation.setSerialNumber(serialNumber[0]);
        return deviceOperation;
    }

    @Override
    public DeviceInformation getDevPinInfo(PinTypeEnum ulPINType) throws WCSPException {
        // Only the maximum and remaining retry counts are set on the returned object. The
        // manufacturer, issuer, label and serial number setters are not called here.
        int[] maxRetey = {0};
        int[] remainRetry = {0};
        WCSPCO.WCSP_CO_GetPinInfo(coService.handle(), ulPINType.getType(), maxRetey, remainRetry);
        DeviceInformation deviceOperation = new DeviceInformation();
        deviceOperation.setpMaxRetryCount(maxRetey[0]);
        deviceOperation.setpRemainRetryCount(remainRetry[0]);
        return deviceOperation;
    }
}
