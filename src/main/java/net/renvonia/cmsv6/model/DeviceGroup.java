package net.renvonia.cmsv6.model;

/**
 * A group ("groups" of PriviAction_vehicle), copied into a bd808.VehicleTeam.
 */
public class DeviceGroup {

	private Integer id;
	private String name;
	private Integer parentId;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getParentId() {
		return parentId;
	}
}
