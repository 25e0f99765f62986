package net.renvonia.cmsv6.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the device tree: a group ("*-" + team id) or a vehicle leaf (oid = vehicle idno).
 * The constructor does not attach the node to its parent; callers call addChildNode.
 */
public class ListNode {

	private String name;
	private String oid;
	private boolean isLeaf;
	private boolean expanded = false;
	// depth in the tree, 0 for a node without parent
	private int level;
	// first letter of the name, for the section index
	private String letter;
	// null until the first child is added
	private List<ListNode> children;

	/**
	 * The three ints are passed as 0 by every caller; what they stood for is not visible, so they
	 * are not kept.
	 */
	public ListNode(ListNode parent, String name, String oid, boolean isLeaf, int arg0, int arg1, int arg2) {
		this.name = name;
		this.oid = oid;
		this.isLeaf = isLeaf;
		this.level = (parent == null) ? 0 : parent.getLevel() + 1;
		this.letter = (name == null || name.isEmpty()) ? "#" : name.substring(0, 1);
	}

	public void addChildNode(ListNode child) {
		if (children == null) {
			children = new ArrayList<ListNode>();
		}
		children.add(child);
	}

	public List<ListNode> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public String getOid() {
		return oid;
	}

	public boolean isLeafOrNot() {
		return isLeaf;
	}

	public boolean getExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getLevel() {
		return level;
	}

	public String getLetter() {
		return letter;
	}
}
