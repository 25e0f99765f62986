package net.renvonia.cmsv6.model;

/**
 * An 808 status in the short format ("st", status and track entries), converted to
 * bd808.DeviceStatusInfo by copyStatusLite. Field name = JSON key.
 */
public class DeviceStatusLite {

	// device idno
	private String id;
	// online (> 0)
	private Integer ol;
	// status words
	private Integer s1;
	private Integer s2;
	private Integer s3;
	private Integer s4;
	// temperatures, tenths of a degree C
	private Integer t1;
	private Integer t2;
	private Integer t3;
	private Integer t4;
	// speed
	private Integer sp;
	// heading, degrees
	private Integer hx;
	// degrees x 1000000
	private Integer lng;
	private Integer lat;
	// park time, seconds
	private Integer pk;
	// mileage, metres
	private Long lc;
	// gps time "yyyy-MM-dd HH:mm:ss"
	private String gt;
	// map-corrected coordinates
	private String mlng;
	private String mlat;

	public String getId() {
		return id;
	}

	public Integer getOl() {
		return ol;
	}

	public Integer getS1() {
		return s1;
	}

	public Integer getS2() {
		return s2;
	}

	public Integer getS3() {
		return s3;
	}

	public Integer getS4() {
		return s4;
	}

	public Integer getT1() {
		return t1;
	}

	public Integer getT2() {
		return t2;
	}

	public Integer getT3() {
		return t3;
	}

	public Integer getT4() {
		return t4;
	}

	public Integer getSp() {
		return sp;
	}

	public Integer getHx() {
		return hx;
	}

	public Integer getLng() {
		return lng;
	}

	public Integer getLat() {
		return lat;
	}

	public Integer getPk() {
		return pk;
	}

	public Long getLc() {
		return lc;
	}

	public String getGt() {
		return gt;
	}

	public String getMlng() {
		return mlng;
	}

	public String getMlat() {
		return mlat;
	}
}
