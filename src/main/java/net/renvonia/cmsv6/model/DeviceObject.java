package net.renvonia.cmsv6.model;

/**
 * One device entry of the non-808 vehicle list ("vehicles" of PriviAction_vehicle), filled by
 * JsonUtil with field name = JSON key. DeviceBase extends it and reads the fields directly.
 * Numbers are boxed so that a key missing from the JSON stays null.
 */
public class DeviceObject {

	protected Integer id;
	protected String idno;
	// 1/6/7 vehicle, 2 person, 3 DVR
	protected Integer devType;
	protected Integer devSubType;
	protected Integer factory;
	// icon style 1-10
	protected Integer icon;
	protected Integer chnCount;
	// channel names separated by ','
	protected String chnName;
	protected Integer ioInCount;
	protected String ioInName;
	protected Integer tempCount;
	// temperature sensor names separated by ','
	protected String tempName;
	protected String simCard;
	protected String vehiBand;
	protected String vehiType;
	protected String vehiUse;
	protected String vehiColor;
	protected String vehiCompany;
	protected String driverName;
	protected String driverTele;
	// kept as the server's text: a date-typed field would fail on formats it does not know
	protected String dateProduct;
	protected Integer userID;
	protected Integer devGroupId;
	protected Integer module;
	protected Integer userSex;
	protected String userCardID;
	protected String userIDNO;
	protected Integer userPost;
	protected String userAddress;
	protected Integer userEquip;
	protected String remarks;
	protected Integer mapType;
	protected Integer mapValid;
	// degrees x 1000000
	protected Integer jingDu;
	protected Integer weiDu;

	public String getIdno() {
		return idno;
	}

	public Integer getDevType() {
		return devType;
	}

	public Integer getIcon() {
		return icon;
	}

	public Integer getChnCount() {
		return chnCount;
	}

	public void setChnCount(Integer chnCount) {
		this.chnCount = chnCount;
	}

	public String getChnName() {
		return chnName;
	}

	public Integer getTempCount() {
		return tempCount;
	}

	public String getTempName() {
		return tempName;
	}

	public String getVehiCompany() {
		return vehiCompany;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverTele() {
		return driverTele;
	}

	public Integer getDevGroupId() {
		return devGroupId;
	}

	public Integer getModule() {
		return module;
	}

	public Integer getMapValid() {
		return mapValid;
	}
}
