package net.renvonia.cmsv6.model.bd808;

/**
 * A team (company or group) of the device tree; children are the teams whose parentId is this id.
 */
public class VehicleTeam {

	private Integer id;
	private Integer parentId;
	private String name;
	private Integer level;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}
}
