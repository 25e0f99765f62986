/*
 * Holds one driver record: 22 fields, five of them long and the rest String, each behind a plain
 * getter and setter, plus a toString that prints them all. Unset strings stay null and unset longs
 * stay 0, so a zero DevID, ID or UserID cannot be told apart from one never set. It is
 * Serializable without a declared serialVersionUID.
 */
package net.renvonia.cmsv6.bean;

import java.io.Serializable;

/**
 * With no serialVersionUID the runtime derives one from the class shape, so adding, removing or
 * retyping a field or method makes previously serialized drivers fail to load.
 */
public class DriverBean implements Serializable {
    private String CardNO;
    private long DevID;
    private String DrLicenseNum;
    private String DriverCode;
    private String EMail;
    /**
     * Effective and Expiration are raw longs that nothing here relates, so an Expiration below
     * Effective is stored as given.
     */
    private long Effective;
    private long Expiration;
    /**
     * ID, DevID and UserID are separate numbers; this class never links or checks them against
     * each other.
     */
    private long ID;
    private String IDNO;
    private String Licence;
    private String Name;
    private String Number;
    private String OrgName;
    /**
     * PortraitID, PortraitSource and portrait are three independent strings; setting one leaves
     * the others untouched.
     */
    private String PortraitID;
    private String PortraitSource;
    private String Telephone;
    private long UserID;
    private String address;
    private String birthplace;
    private String plateIDNO;
    private String portrait;
    private String region;

    public String getCardNO() {
        return CardNO;
    }

    public void setCardNO(String CardNO) {
        this.CardNO = CardNO;
    }

    public long getDevID() {
        return DevID;
    }

    public void setDevID(long DevID) {
        this.DevID = DevID;
    }

    public String getDrLicenseNum() {
        return DrLicenseNum;
    }

    public void setDrLicenseNum(String DrLicenseNum) {
        this.DrLicenseNum = DrLicenseNum;
    }

    public String getDriverCode() {
        return DriverCode;
    }

    public void setDriverCode(String DriverCode) {
        this.DriverCode = DriverCode;
    }

    public String getEMail() {
        return EMail;
    }

    public void setEMail(String EMail) {
        this.EMail = EMail;
    }

    public long getEffective() {
        return Effective;
    }

    public void setEffective(long Effective) {
        this.Effective = Effective;
    }

    public long getExpiration() {
        return Expiration;
    }

    public void setExpiration(long Expiration) {
        this.Expiration = Expiration;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getIDNO() {
        return IDNO;
    }

    public void setIDNO(String IDNO) {
        this.IDNO = IDNO;
    }

    public String getLicence() {
        return Licence;
    }

    public void setLicence(String Licence) {
        this.Licence = Licence;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getNumber() {
        return Number;
    }

    public void setNumber(String Number) {
        this.Number = Number;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String OrgName) {
        this.OrgName = OrgName;
    }

    public String getPortraitID() {
        return PortraitID;
    }

    public void setPortraitID(String PortraitID) {
        this.PortraitID = PortraitID;
    }

    public String getPortraitSource() {
        return PortraitSource;
    }

    public void setPortraitSource(String PortraitSource) {
        this.PortraitSource = PortraitSource;
    }

    public String getTelephone() {
        return Telephone;
    }

    public void setTelephone(String Telephone) {
        this.Telephone = Telephone;
    }

    public long getUserID() {
        return UserID;
    }

    public void setUserID(long UserID) {
        this.UserID = UserID;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirthplace() {
        return birthplace;
    }

    public void setBirthplace(String birthplace) {
        this.birthplace = birthplace;
    }

    public String getPlateIDNO() {
        return plateIDNO;
    }

    public void setPlateIDNO(String plateIDNO) {
        this.plateIDNO = plateIDNO;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order, with strings in single quotes and longs
        // bare, and a null string prints as the word null inside the quotes. For a bean with only
        // Name set to X, the output starts DriverBean{CardNO='null', DevID=0, and contains
        // Name='X'. Telephone, EMail and address are included, so any log of this string carries
        // them.
        return "DriverBean{" +
                "CardNO='" + CardNO + '\'' +
                ", DevID=" + DevID +
                ", DrLicenseNum='" + DrLicenseNum + '\'' +
                ", DriverCode='" + DriverCode + '\'' +
                ", EMail='" + EMail + '\'' +
                ", Effective=" + Effective +
                ", Expiration=" + Expiration +
                ", ID=" + ID +
                ", IDNO='" + IDNO + '\'' +
                ", Licence='" + Licence + '\'' +
                ", Name='" + Name + '\'' +
                ", Number='" + Number + '\'' +
                ", OrgName='" + OrgName + '\'' +
                ", PortraitID='" + PortraitID + '\'' +
                ", PortraitSource='" + PortraitSource + '\'' +
                ", Telephone='" + Telephone + '\'' +
                ", UserID=" + UserID +
                ", address='" + address + '\'' +
                ", birthplace='" + birthplace + '\'' +
                ", plateIDNO='" + plateIDNO + '\'' +
                ", portrait='" + portrait + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
