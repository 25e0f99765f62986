package net.renvonia.cmsv6.model.bd808;

/**
 * One device of a vehicle: its idno, module mask and latest status.
 */
public class StandardDeviceInfo {

	private String devIDNO;
	private Integer module;
	private DeviceStatusInfo status;

	public String getDevIDNO() {
		return devIDNO;
	}

	public void setDevIDNO(String devIDNO) {
		this.devIDNO = devIDNO;
	}

	public Integer getModule() {
		return module;
	}

	public void setModule(Integer module) {
		this.module = module;
	}

	public DeviceStatusInfo getStatus() {
		return status;
	}

	public void setStatus(DeviceStatusInfo status) {
		this.status = status;
	}
}
