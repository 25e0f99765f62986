/*
 * Holds one status or one track point; every numeric field is boxed, so a key missing from the
 * JSON stays null. isGpsValid reads the two status words together, and formatGpsTime derives the
 * display time gpsTimeStr from gpsTime. The setters do not keep the two time fields in step, so
 * formatGpsTime has to run after gpsTime is set or copied; otherwise gpsTimeStr keeps its earlier
 * value. VehicleInfo matches a status to its device by devIdno, and fills in position from its
 * address when position is null.
 */
package net.renvonia.cmsv6.model.bd808;

/**
 * Status of one device, or one track point. Filled by JsonUtil (field name = JSON key) or by
 * copyStatusLite from the 808 short format.
 */
public class DeviceStatusInfo {

	private String devIdno;
	// > 0 online
	private Integer online;
	// status1 bit 0: GPS valid; status2 bit 18 forces GPS invalid (see GpsUtil.parseStatusInfo)
	private Integer status1;
	private Integer status2;
	private Integer status3;
	private Integer status4;
	// tenths of a degree C
	private Integer tempSensor1;
	private Integer tempSensor2;
	private Integer tempSensor3;
	private Integer tempSensor4;
	private Integer speed;
	// heading, degrees
	private Integer huangXiang;
	// degrees x 1000000
	private Integer jingDu;
	private Integer weiDu;
	// seconds
	private Integer parkTime;
	// metres
	private Long liCheng;
	private String gpsTime;
	private String gpsTimeStr;
	// map-corrected coordinates in degrees, e.g. "113.9"
	private String mapJingDu;
	private String mapWeiDu;
	// address text
	private String position;

	public boolean isGpsValid() {
		// A null status1, or one whose bit 0 is clear, makes the result false at once; for example
		// status1 = 2 returns false, while status1 = 3 has bit 0 set and goes on to the status2
		// check.
		if (status1 == null || (status1 & 1) != 1) {
			return false;
		}
		// A missing status2 does not block validity. Otherwise bit 18 is isolated by shifting and
		// masking, so status2 = 0x40000 (1 << 18) makes the result false and status2 = 0 keeps it
		// true.
		return status2 == null || ((status2 >> 18) & 1) != 1;
	}

	/**
	 * Fills gpsTimeStr from gpsTime, keeping "yyyy-MM-dd HH:mm:ss" (a trailing fraction of a second
	 * is dropped).
	 */
	public void formatGpsTime() {
		// Only a value longer than 19 characters is cut. For example, the 19-character date-time
		// followed by ".0" (21 characters) keeps its first 19, while null or a shorter value is
		// copied unchanged.
		if (gpsTime != null && gpsTime.length() > 19) {
			gpsTimeStr = gpsTime.substring(0, 19);
		} else {
			gpsTimeStr = gpsTime;
		}
	}

	public String getDevIdno() {
		return devIdno;
	}

	public void setDevIdno(String devIdno) {
		this.devIdno = devIdno;
	}

	public Integer getOnline() {
		return online;
	}

	public void setOnline(Integer online) {
		this.online = online;
	}

	public Integer getStatus1() {
		return status1;
	}

	public void setStatus1(Integer status1) {
		this.status1 = status1;
	}

	public Integer getStatus2() {
		return status2;
	}

	public void setStatus2(Integer status2) {
		this.status2 = status2;
	}

	public void setStatus3(Integer status3) {
		this.status3 = status3;
	}

	public void setStatus4(Integer status4) {
		this.status4 = status4;
	}

	public Integer getTempSensor1() {
		return tempSensor1;
	}

	public void setTempSensor1(Integer tempSensor1) {
		this.tempSensor1 = tempSensor1;
	}

	public Integer getTempSensor2() {
		return tempSensor2;
	}

	public void setTempSensor2(Integer tempSensor2) {
		this.tempSensor2 = tempSensor2;
	}

	public Integer getTempSensor3() {
		return tempSensor3;
	}

	public void setTempSensor3(Integer tempSensor3) {
		this.tempSensor3 = tempSensor3;
	}

	public Integer getTempSensor4() {
		return tempSensor4;
	}

	public void setTempSensor4(Integer tempSensor4) {
		this.tempSensor4 = tempSensor4;
	}

	public Integer getSpeed() {
		return speed;
	}

	public void setSpeed(Integer speed) {
		this.speed = speed;
	}

	public Integer getHuangXiang() {
		return huangXiang;
	}

	public void setHuangXiang(Integer huangXiang) {
		this.huangXiang = huangXiang;
	}

	public Integer getJingDu() {
		return jingDu;
	}

	public void setJingDu(Integer jingDu) {
		this.jingDu = jingDu;
	}

	public Integer getWeiDu() {
		return weiDu;
	}

	public void setWeiDu(Integer weiDu) {
		this.weiDu = weiDu;
	}

	public Integer getParkTime() {
		return parkTime;
	}

	public void setParkTime(Integer parkTime) {
		this.parkTime = parkTime;
	}

	public Long getLiCheng() {
		return liCheng;
	}

	public void setLiCheng(Long liCheng) {
		this.liCheng = liCheng;
	}

	public String getGpsTime() {
		return gpsTime;
	}

	/**
	 * This does not refresh gpsTimeStr, so formatGpsTime must be called afterwards.
	 */
	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	public String getGpsTimeStr() {
		return gpsTimeStr;
	}

	public void setGpsTimeStr(String gpsTimeStr) {
		this.gpsTimeStr = gpsTimeStr;
	}

	public String getMapJingDu() {
		return mapJingDu;
	}

	public void setMapJingDu(String mapJingDu) {
		this.mapJingDu = mapJingDu;
	}

	public String getMapWeiDu() {
		return mapWeiDu;
	}

	public void setMapWeiDu(String mapWeiDu) {
		this.mapWeiDu = mapWeiDu;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
}
