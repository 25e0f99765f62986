package net.renvonia.cmsv6.model;

/**
 * Real-time status of a DeviceBase, filled by JsonUtil from the vehicle's "status" object
 * (field name = JSON key, the same keys as bd808.DeviceStatusInfo).
 */
public class DeviceStatus {

	private Integer online;
	private Integer status1;
	private Integer status2;
	private Integer speed;
	// seconds
	private Integer parkTime;
	// tenths of a degree C
	private Integer tempSensor1;
	private Integer tempSensor2;
	private Integer tempSensor3;
	private Integer tempSensor4;

	public Integer getOnline() {
		return online;
	}

	public Integer getStatus1() {
		return status1;
	}

	public Integer getStatus2() {
		return status2;
	}

	public Integer getSpeed() {
		return speed;
	}

	public Integer getParkTime() {
		return parkTime;
	}

	public Integer getTempSensor1() {
		return tempSensor1;
	}

	public Integer getTempSensor2() {
		return tempSensor2;
	}

	public Integer getTempSensor3() {
		return tempSensor3;
	}

	public Integer getTempSensor4() {
		return tempSensor4;
	}

	@Override
	public String toString() {
		return "DeviceStatus{" + "online=" + online + ", status1=" + status1 + ", status2=" + status2 + ", speed="
				+ speed + ", parkTime=" + parkTime + '}';
	}
}
