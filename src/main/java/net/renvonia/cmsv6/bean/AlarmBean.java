/*
 * Carries one alarm record as 25 string properties with plain getters and setters and no other
 * logic. Every value, including coordinates, speed, altitude, times and flags, is kept as the text
 * it was given. Nothing is parsed or checked, and each value is null until set. It implements
 * Serializable with a fixed serialVersionUID.
 */
package net.renvonia.cmsv6.bean;

import java.io.Serializable;

/**
 * No equals, hashCode or toString is defined, so two alarms with identical fields compare unequal,
 * collections tell them apart by identity only, and printing one shows the class name and a hash
 * code.
 */
public class AlarmBean implements Serializable {
    /**
     * Fixed so that streams written by this class still deserialize after compatible edits;
     * changing the number makes previously serialized alarms fail to load with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3433725786874027354L;
    /**
     * Capitalised unlike its neighbours; getName and setName map to it, so bean introspection
     * reports the property as name while field-based tools see Name.
     */
    private String Name;
    private String alarmkey;
    private String alarmlevel;
    private String alarmmaintype;
    private String alarmsubtype;
    private String alarmtype;
    private String attachfiledir;
    private String attachfileprogress;
    /**
     * Time fields here and below are opaque strings with no enforced format, so comparing them as
     * text orders them correctly only if the producer writes a sortable format.
     */
    private String createtime;
    private String devidno;
    private String handleflag;
    private String handleperson;
    private String handleway;
    private String id;
    /**
     * lat and lng are held as text, so any arithmetic needs the caller to parse them and to cope
     * with null or non-numeric values.
     */
    private String lat;
    private String lng;
    private String operation;
    private String plateIDNO;
    private String position;
    private String processtime;
    private String state;
    private String status;
    private String uploadtime;
    /**
     * Like every field, this accepts any string, empty included; no range check happens on set.
     */
    private String vehiclealtitude;
    private String vehiclespeed;
    public String getName() {
        return Name;
    }

    /**
     * Setters overwrite without validation, and passing null clears the value.
     */
    public void setName(String Name) {
        this.Name = Name;
    }

    public String getAlarmkey() {
        return alarmkey;
    }

    public void setAlarmkey(String alarmkey) {
        this.alarmkey = alarmkey;
    }

    public String getAlarmlevel() {
        return alarmlevel;
    }

    public void setAlarmlevel(String alarmlevel) {
        this.alarmlevel = alarmlevel;
    }

    public String getAlarmmaintype() {
        return alarmmaintype;
    }

    public void setAlarmmaintype(String alarmmaintype) {
        this.alarmmaintype = alarmmaintype;
    }

    public String getAlarmsubtype() {
        return alarmsubtype;
    }

    public void setAlarmsubtype(String alarmsubtype) {
        this.alarmsubtype = alarmsubtype;
    }

    public String getAlarmtype() {
        return alarmtype;
    }

    public void setAlarmtype(String alarmtype) {
        this.alarmtype = alarmtype;
    }

    public String getAttachfiledir() {
        return attachfiledir;
    }

    public void setAttachfiledir(String attachfiledir) {
        this.attachfiledir = attachfiledir;
    }

    public String getAttachfileprogress() {
        return attachfileprogress;
    }

    public void setAttachfileprogress(String attachfileprogress) {
        this.attachfileprogress = attachfileprogress;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getDevidno() {
        return devidno;
    }

    public void setDevidno(String devidno) {
        this.devidno = devidno;
    }

    public String getHandleflag() {
        return handleflag;
    }

    public void setHandleflag(String handleflag) {
        this.handleflag = handleflag;
    }

    public String getHandleperson() {
        return handleperson;
    }

    public void setHandleperson(String handleperson) {
        this.handleperson = handleperson;
    }

    public String getHandleway() {
        return handleway;
    }

    public void setHandleway(String handleway) {
        this.handleway = handleway;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPlateIDNO() {
        return plateIDNO;
    }

    public void setPlateIDNO(String plateIDNO) {
        this.plateIDNO = plateIDNO;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getProcesstime() {
        return processtime;
    }

    public void setProcesstime(String processtime) {
        this.processtime = processtime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    public String getVehiclealtitude() {
        return vehiclealtitude;
    }

    public void setVehiclealtitude(String vehiclealtitude) {
        this.vehiclealtitude = vehiclealtitude;
    }

    public String getVehiclespeed() {
        return vehiclespeed;
    }

    public void setVehiclespeed(String vehiclespeed) {
        this.vehiclespeed = vehiclespeed;
    }
}
