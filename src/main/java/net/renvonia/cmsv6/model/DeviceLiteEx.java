package net.renvonia.cmsv6.model;

/**
 * An 808 device ("dl" element): id = device idno, md = module mask, cn = channel names separated
 * by ',', cc = channel count. Its "st" status object is read by the caller.
 */
public class DeviceLiteEx {

	private String id;
	private Integer md;
	private String cn;
	private Integer cc;

	public String getId() {
		return id;
	}

	public Integer getMd() {
		return md;
	}

	public String getCn() {
		return cn;
	}

	public Integer getCc() {
		return cc;
	}
}
