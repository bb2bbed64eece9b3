/*
 * Holds one device's server fields. Tree fields such as ParentId, IsSelected and Level, and the
 * flag columns, come from TreeMember, which the device cache reads and writes through
 * DatabaseHelper's shared flag helpers.
 */
package model;

/**
 * A device as the server lists it (GetDeviceInfo, GetDeviceList), kept in the device cache. In the
 * user tree it sits one level below its user.
 */
public class Device extends TreeMember {
    /**
     * The key of the device row; the device cache looks rows up and deletes them by it.
     */
    private int deviceId;
    private String deviceName;
    private String cellPhone;
    private String serialNumber;
    private String carNum;
    private String hireExpireDate;
    private String modelName;
    /**
     * model and showDW are ints, and the device cache always writes them, so their default 0
     * replaces a stored value on update.
     */
    private int model;
    private int showDW;
    private String phoneNum;
    private String carUserName;
    /**
     * The text fields stay null until set, and the device cache leaves a null out of its writes so
     * the stored column is kept.
     */
    private String carNowStatus;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCarNum() {
        return carNum;
    }

    public void setCarNum(String carNum) {
        this.carNum = carNum;
    }

    public String getHireExpireDate() {
        return hireExpireDate;
    }

    public void setHireExpireDate(String hireExpireDate) {
        this.hireExpireDate = hireExpireDate;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getShowDW() {
        return showDW;
    }

    public void setShowDW(int showDW) {
        this.showDW = showDW;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getCarUserName() {
        return carUserName;
    }

    public void setCarUserName(String carUserName) {
        this.carUserName = carUserName;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }
}
