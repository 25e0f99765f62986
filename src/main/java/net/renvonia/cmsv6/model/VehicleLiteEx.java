package net.renvonia.cmsv6.model;

/**
 * An 808 vehicle in the short format of StandardLoginAction_getUserVehicleEx: nm = vehicle idno
 * and name, pid = team id, ic = icon style. Its "dl" device array is read by the caller.
 */
public class VehicleLiteEx {

	private String nm;
	private Integer pid;
	private Integer ic;

	public String getNm() {
		return nm;
	}

	public Integer getPid() {
		return pid;
	}

	public Integer getIc() {
		return ic;
	}
}
