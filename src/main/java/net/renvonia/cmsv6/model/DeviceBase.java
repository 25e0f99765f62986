/*
 * Device model that adds a linked user account and a live status to the inherited device fields,
 * and derives online state and channel labels from them.
 */
package net.renvonia.cmsv6.model;

public class DeviceBase extends DeviceObject {

	// 设备关联用户的账号信息
	protected UserAccountEx userAccount;

	public UserAccountEx getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(UserAccountEx userAccount) {
		this.userAccount = userAccount;
	}

	// 设备实时状态
	private DeviceStatus status;

	public DeviceStatus getStatus() {
		return status;
	}

	public void setStatus(DeviceStatus status) {
		this.status = status;
	}

	// 判断此设备（包括通道）是否有视频
	public boolean hasVideo() {
		// Every device reports video here, whatever its channels.
		return true;
	}

	// 判断此设备（包括通道）是否在线
	public boolean isOnline() {
		// A device is online only when a status exists and its online value is set and above zero;
		// a null status or null value counts as offline.
		return getStatus() != null && getStatus().getOnline() != null && getStatus().getOnline() > 0;
	}

	/**
	 * 获取通道名称
	 * 
	 * @param index
	 *            通道索引 0 - (nChannelCount -1)
	 * @return 通道名称
	 */
	public String getChannelName(int index) {
		// The default label is one-based, so index 0 gives "CH 1".
		String strText = "CH " + (index + 1);
		if (chnName != null) {
			// chnName holds comma-separated names: with "Front,Rear", index 1 gives "Rear" and
			// index 2 falls back to "CH 3". split drops trailing empty entries, so "A,," yields
			// only one name.
			String[] arrData = chnName.split(",");
			if (index < arrData.length) {
				strText = arrData[index];
			}
		}
		return strText;
	}

	@Override
	public String toString() {
		// Also lists the inherited fields, so the output includes driver and user contact details.
		return "DeviceBase{" + "userAccount=" + userAccount + ", status=" + status + ", id=" + id + ", idno='" + idno
				+ '\'' + ", devType=" + devType + ", devSubType=" + devSubType + ", factory=" + factory + ", icon="
				+ icon + ", chnCount=" + chnCount + ", chnName='" + chnName + '\'' + ", ioInCount=" + ioInCount
				+ ", ioInName='" + ioInName + '\'' + ", tempCount=" + tempCount + ", tempName='" + tempName + '\''
				+ ", simCard='" + simCard + '\'' + ", vehiBand='" + vehiBand + '\'' + ", vehiType='" + vehiType + '\''
				+ ", vehiUse='" + vehiUse + '\'' + ", vehiColor='" + vehiColor + '\'' + ", vehiCompany='" + vehiCompany
				+ '\'' + ", driverName='" + driverName + '\'' + ", driverTele='" + driverTele + '\'' + ", dateProduct="
				+ dateProduct + ", userID=" + userID + ", devGroupId=" + devGroupId + ", module=" + module
				+ ", userSex=" + userSex + ", userCardID='" + userCardID + '\'' + ", userIDNO='" + userIDNO + '\''
				+ ", userPost=" + userPost + ", userAddress='" + userAddress + '\'' + ", userEquip=" + userEquip
				+ ", remarks='" + remarks + '\'' + ", mapType=" + mapType + ", mapValid=" + mapValid + ", jingDu="
				+ jingDu + ", weiDu=" + weiDu + '}';
	}
}
