/*
 * Flattens a ListNode tree into list rows in which groups fold and unfold and leaves show
 * vehicles. nodeList keeps every node in pre-order and is used only to find nodes by oid.
 * nodeListToShow keeps the visible rows, built by descending only into expanded groups. A click on
 * a group flips the expanded flag on the shared node objects, rebuilds the visible list from root
 * and refreshes the view. Each row looks up a leaf's vehicle in the application first and the
 * search cache second, and is indented by its tree level.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.ListNode;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.DeviceSearchListCache;
import net.renvonia.cmsv6.util.GpsUtil;

public class DeviceListAdapter extends BaseAdapter implements
        SectionIndexer{

	/**
	 * Holds the same node objects as the tree, so expanded flags set through this list are seen
	 * when the visible list is rebuilt.
	 */
	private List<ListNode> nodeList = new ArrayList<ListNode>();
	/**
	 * Rows currently displayed; getCount, getItem and getView read only this list.
	 */
	private List<ListNode> nodeListToShow = new ArrayList<ListNode>();	
	
	private ListNode root = null;
	private final Object mLock = new Object();
	
	private Context mContext;
    private SectionIndexer mIndexer;

	private GViewerApp gViewerApp;
    private DeviceSearchListCache deviceSearchListCache;

    public DeviceListAdapter(GViewerApp gViewerApp, DeviceSearchListCache deviceSearchListCache, Context mContext, ListNode root) {
        this.gViewerApp = gViewerApp;
        this.deviceSearchListCache = deviceSearchListCache;
        this.mContext = mContext;
        setNodeRoot(root);
    }
    
    /**
     * Order matters here: nodeList is cleared first because establishNodeList only appends, and
     * root must be stored before setNodeListToShow walks from it.
     */
    public void setNodeRoot(ListNode root) {
    	nodeList.clear();
    	establishNodeList(root);	
    	this.root = root;
    	setNodeListToShow();
    }
    
    /**
     * Swaps in a caller-supplied row list without touching root or nodeList. The next
     * setNodeListToShow clears and refills whichever list is held at that moment.
     */
    public void setShowNodeList(List<ListNode> nodeListToShow) {
    	this.nodeListToShow = nodeListToShow;
    	notifyDataSetChanged();
    }

    
    /**
     * A leaf ends the descent even if it has children, and a non-leaf whose children are null adds
     * only itself.
     */
    public void establishNodeList(ListNode root) //建立要显示的树节点列表（所有节点）
    {
    	nodeList.add(root);
    	if(root.isLeafOrNot())
    	{
    		return;
    	}
    	List<ListNode> children = root.getChildren();
    	if(children!=null)
    	{
    		for(int i=0;i<children.size();i++)
    		{
    			establishNodeList(children.get(i));
    		}
    	}
    } 
    
    public void  setNodeListToShow()
    {
    	nodeListToShow.clear();
    	establishNodeListToShow(root);
    }
    
    
    
    /**
     * Adds the node, then recurses only when the node is expanded, is not a leaf and has children.
     * For example, an expanded root with group A folded and group B expanded holding two leaves
     * gives root, A, B, leaf, leaf.
     */
    public void establishNodeListToShow(ListNode root) //递归建立要显示的节点列表
    {
    	nodeListToShow.add(root);
    	if(root.getExpanded()==false)
    		return;
    	if(root.isLeafOrNot()==true)
    		return;
    	if(root.getChildren()==null)
   		 	return;
    	List<ListNode> children = root.getChildren();
    	for(int i=0;i<children.size();i++)
    		establishNodeListToShow(children.get(i));
    }

    /**
     * Flips the expanded flag of every node in nodeList whose oid matches the clicked row, so
     * nodes that share an oid toggle together. The visible list is not rebuilt here.
     */
    public void changeNodeExpandOrFold(int position)
    {
    	String oid = nodeListToShow.get(position).getOid();
    	for(int i=0; i< nodeList.size(); i++)
    	{
    		if(nodeList.get(i).getOid().equals(oid))
    		{
    			boolean newExpanded = !(nodeList.get(i).getExpanded());
    			nodeList.get(i).setExpanded(newExpanded);
    		}
    	}
    }

    /**
     * Returns a leaf for the caller to act on. For a group it toggles, rebuilds and refreshes,
     * then returns null. A position past the end returns null, and any exception, such as one from
     * a negative position, is printed and also ends in null.
     */
    public ListNode OnListItemClick(int position) {

        try {
            if (position > (nodeListToShow.size() - 1)) return null;

            ListNode treeNode = nodeListToShow.get(position);

            if (treeNode.isLeafOrNot()) {
                return treeNode;
            }

            changeNodeExpandOrFold(position);
            setNodeListToShow();
            notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as OnListItemClick but with no range check or exception handling, so the position
     * goes straight to the list's get.
     */
    public ListNode OnItemLongClickListener(int position)
    {
    	ListNode treeNode = nodeListToShow.get(position);
    	if(treeNode.isLeafOrNot())
    	{
    		return treeNode;
    	}
    	changeNodeExpandOrFold(position);    	
    	setNodeListToShow();
    	notifyDataSetChanged();
    	
    	return null;
    }

    public ListNode getPositionContent(int position) {

        return nodeListToShow.get(position);
    } 
    
	public int getCount() {
		return nodeListToShow.size();
	}

	public Object getItem(int position) {
		return  nodeListToShow.get(position);
	}

	/**
	 * The row position doubles as the id, so ids shift whenever a group folds or unfolds.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder = null;
        // Newly inflated rows store their holder in the tag, and recycled rows reuse it.
        if (convertView != null){
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.device_item_title);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.device_sub_title);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.device_item_catalog);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.device_item_image);

            convertView.setTag(holder);
        }

        ListNode treeNode = nodeListToShow.get(position);
        String subTitle = "";

        holder.tvTitle.setText(treeNode.getName()); //修改显示文本
        // The catalog letter is hidden on every row of this adapter.
        holder.tvLetter.setVisibility(View.GONE);

        VehicleInfo vehicle = null;

        // A leaf's oid is used as a vehicle id. The icon comes from GpsUtil for that vehicle, and
        // the subtitle from its status position. The search cache is used when the application
        // does not know the vehicle.
        if (treeNode.isLeafOrNot()) {
        	//update device icon here
            vehicle = this.gViewerApp.findVehicleWithVehiIdno(treeNode.getOid());
            if (vehicle != null) {

                holder.ivImage.setImageResource(GpsUtil.parseStatusImage(this.gViewerApp, vehicle, vehicle.getIcon(), false, false));
                if (vehicle.getStatus() != null ) {
                    subTitle = vehicle.getStatus().getPosition();
		    	}
	    		else {
                    subTitle="";
	    		}
            } else {
                vehicle = deviceSearchListCache.findVehicleWithVehiIdno(treeNode.getOid());
                if (vehicle != null) {
                    holder.ivImage.setImageResource(GpsUtil.parseStatusImage(this.gViewerApp, vehicle, vehicle.getIcon(), false, false));
                    if (vehicle.getStatus() != null ) {
                        subTitle = vehicle.getStatus().getPosition();
                    }
                    else {
                        subTitle = "";
                    }
                }
            }
		    	
        }
        else {
        	// A group shows the collapse icon while expanded and the expand icon while folded.
        	if(treeNode.getExpanded()==true) {
        		holder.ivImage.setImageResource(R.drawable.btn_coalesce);
        	}
        	else {
        		holder.ivImage.setImageResource(R.drawable.btn_expand);
        	}
            vehicle = null;
        }

        if (vehicle != null && vehicle.getStatus() != null) {

            subTitle = vehicle.getStatus().getPosition();
        }
        String shownSubTitle = null;
        // Position text containing this message is not shown; the subtitle is hidden instead, as
        // it also is when the text is empty or null.
        if (subTitle != null && subTitle.contains("usession and key is invalid.")) {
            holder.tvSubTitle.setVisibility(View.GONE);
        } else {
            shownSubTitle = subTitle;
        }

        if (shownSubTitle != null && !shownSubTitle.isEmpty()) {

            holder.tvSubTitle.setText(shownSubTitle);
            holder.tvSubTitle.setVisibility(View.VISIBLE);
        } else {
            holder.tvSubTitle.setVisibility(View.GONE);
        }

    	// Indents 45 pixels per level, so level 2 gives 90. The padding is set on every bind so a
    	// recycled row does not keep another row's indent.
    	convertView.setPadding((treeNode.getLevel())*45, 0, 0, 0);
    	convertView.setBackgroundResource(R.drawable.list_item_selector);
    	return convertView;
	}

    /**
     * Section '!' maps to the top. Otherwise the method finds the first visible row whose
     * upper-cased letter starts with the section character and returns one past its index. With
     * rows "apple" and "bus" and section 'B', the result is 2. No match gives -1.
     */
    public int getPositionForSection(int section) {
        if (section == '!')
            return 0;
        for (int i = 0; i < getCount(); i++) {
            String sortStr = nodeListToShow.get(i).getLetter();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Sections are not reported; of the SectionIndexer methods, only getPositionForSection does
     * real work.
     */
    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    static final class ViewHolder {

        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvLetter;
        ImageView ivImage;

    }
}
