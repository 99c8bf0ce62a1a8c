package cn.com.brineza.wcspsdk.baseservice.co;

import cn.com.brineza.wcspsdk.WCSPException;

/**
 * Operations on the secure device (PIN management and device information).
 */
public interface DeviceOperation {

    /**
     * PIN type, with the values of the device interface (GM/T 0016).
     */
    enum PinTypeEnum {
        /**
         * getType() returns these numbers, not ordinal(). Reordering the constants keeps each
         * value, but editing a number changes what getType() returns.
         */
        ADMIN_TYPE(0),
        USER_TYPE(1);

        private final int type;

        PinTypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Device information, or the retry counts of a PIN.
     */
    class DeviceInformation {
        /**
         * One class serves both getDevInfo and getDevPinInfo, so each call may fill only its own
         * fields. A field left unset keeps its Java default: null for the strings and 0 for the
         * counts. A 0 count alone therefore does not show whether it was set.
         */
        private String manufacturer;
        private String issuer;
        private String label;
        private String serialNumber;
        private int pMaxRetryCount;
        private int pRemainRetryCount;

        public DeviceInformation() {
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String issuer) {
            this.issuer = issuer;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        /**
         * Accessor names keep the field's lowercase p prefix as written; renaming them breaks
         * every caller.
         */
        public int getpMaxRetryCount() {
            return pMaxRetryCount;
        }

        public void setpMaxRetryCount(int pMaxRetryCount) {
            this.pMaxRetryCount = pMaxRetryCount;
        }

        public int getpRemainRetryCount() {
            return pRemainRetryCount;
        }

        public void setpRemainRetryCount(int pRemainRetryCount) {
            this.pRemainRetryCount = pRemainRetryCount;
        }
    }

    /**
     * Unblocks the user PIN with the admin PIN and sets a new user PIN.
     */
    void unblockPIN(String szAdminPIN, String szNewUserPIN) throws WCSPException;

    /**
     * Changes the PIN of the given type.
     */
    void ChangePIN(PinTypeEnum ulPINType, String szOldPin, String szNewPin) throws WCSPException;

    /**
     * Gets the device information: manufacturer, issuer, label and serial number.
     */
    DeviceInformation getDevInfo() throws WCSPException;

    /**
     * Gets the maximum and the remaining retry counts of the PIN of the given type.
     */
    DeviceInformation getDevPinInfo(PinTypeEnum ulPINType) throws WCSPException;
}
