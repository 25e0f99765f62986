package net.renvonia.cmsv6.model.bd808;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle and its devices (each with its own status). The devices are kept in the order the
 * server lists them.
 */
public class VehicleInfo {

	// module mask bit taken as "has video": the non-808 parsers give every device 0x61 (bits 0, 5
	// and 6) and such a device always has video (DeviceBase.hasVideo), so the video bit is one of
	// these; bit 0 is used.
	private static final int MODULE_VIDEO = 0x01;

	private String vehiIDNO;
	private String vehiName;
	private Integer chnCount;
	// channel names separated by ','
	private String chnName;
	private Integer companyId;
	private Integer icon;
	private Integer devType;
	private String driverName;
	private String driverTele;
	private String vehiCompany;
	private String address;
	private List<StandardDeviceInfo> deviceList = new ArrayList<StandardDeviceInfo>();

	public void addDeviceInfo(StandardDeviceInfo device) {
		deviceList.add(device);
	}

	/**
	 * Stores the status on the device with the same idno; a status of another device is ignored.
	 */
	public void setDeviceStatus(DeviceStatusInfo status) {
		for (StandardDeviceInfo device : deviceList) {
			if (device.getDevIDNO() != null && device.getDevIDNO().equals(status.getDevIdno())) {
				if (status.getPosition() == null) {
					status.setPosition(address);
				}
				device.setStatus(status);
				return;
			}
		}
	}

	/**
	 * Status of the main device: the first device that has one, or null.
	 */
	public DeviceStatusInfo getStatus() {
		for (StandardDeviceInfo device : deviceList) {
			if (device.getStatus() != null) {
				return device.getStatus();
			}
		}
		return null;
	}

	// true when any device is online
	public boolean isOnline() {
		for (StandardDeviceInfo device : deviceList) {
			DeviceStatusInfo status = device.getStatus();
			if (status != null && status.getOnline() != null && status.getOnline() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isGpsValid() {
		DeviceStatusInfo status = getStatus();
		return status != null && status.isGpsValid();
	}

	public boolean hasDevice(String devIdno) {
		for (StandardDeviceInfo device : deviceList) {
			if (device.getDevIDNO() != null && device.getDevIDNO().equals(devIdno)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The device used for video: the first with the video module bit, else the first device.
	 */
	public String getVideoDevIdno() {
		for (StandardDeviceInfo device : deviceList) {
			if (device.getModule() != null && (device.getModule() & MODULE_VIDEO) != 0) {
				return device.getDevIDNO();
			}
		}
		return deviceList.isEmpty() ? null : deviceList.get(0).getDevIDNO();
	}

	// the device idnos joined with ','
	public String getDevIdnos() {
		StringBuilder sb = new StringBuilder();
		for (StandardDeviceInfo device : deviceList) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(device.getDevIDNO());
		}
		return sb.toString();
	}

	// name or idno contains the keyword, ignoring case
	public boolean matchKey(String keyword) {
		String key = keyword.toLowerCase();
		return (vehiName != null && vehiName.toLowerCase().contains(key))
				|| (vehiIDNO != null && vehiIDNO.toLowerCase().contains(key));
	}

	/**
	 * @param index
	 *            channel index 0 - (chnCount - 1)
	 * @return the name from chnName, or "CH n" when it has none
	 */
	public String getChannelName(int index) {
		String strText = "CH " + (index + 1);
		if (chnName != null) {
			String[] arrData = chnName.split(",");
			if (index < arrData.length) {
				strText = arrData[index];
			}
		}
		return strText;
	}

	// the channel names are kept per vehicle (from the device that carries them)
	public String getChannelName(String devIdno, int chn) {
		return getChannelName(chn);
	}

	public String getVehiIDNO() {
		return vehiIDNO;
	}

	public void setVehiIDNO(String vehiIDNO) {
		this.vehiIDNO = vehiIDNO;
	}

	public String getVehiName() {
		return vehiName;
	}

	public void setVehiName(String vehiName) {
		this.vehiName = vehiName;
	}

	public Integer getChnCount() {
		return chnCount;
	}

	public void setChnCount(Integer chnCount) {
		this.chnCount = chnCount;
	}

	public void setChnName(String chnName) {
		this.chnName = chnName;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public Integer getIcon() {
		return icon;
	}

	public void setIcon(Integer icon) {
		this.icon = icon;
	}

	public Integer getDevType() {
		return devType;
	}

	public void setDevType(Integer devType) {
		this.devType = devType;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverTele() {
		return driverTele;
	}

	public void setDriverTele(String driverTele) {
		this.driverTele = driverTele;
	}

	public String getVehiCompany() {
		return vehiCompany;
	}

	public void setVehiCompany(String vehiCompany) {
		this.vehiCompany = vehiCompany;
	}

	public String getAddress() {
		return address;
	}

	// The geocoded address is what the device list shows as the status position.
	public void setAddress(String address) {
		this.address = address;
		DeviceStatusInfo status = getStatus();
		if (status != null) {
			status.setPosition(address);
		}
	}
}
