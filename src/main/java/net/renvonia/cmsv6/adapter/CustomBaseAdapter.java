package net.renvonia.cmsv6.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose rows are built by createConvertView and filled by freshConvertView.
 * It may be set on a view before any data is given; it is then empty.
 */
public abstract class CustomBaseAdapter<T> extends BaseAdapter {

    protected Activity mContext;
    private LayoutInflater mInflater;
    private List<T> mList = new ArrayList<T>();

    public CustomBaseAdapter(Activity context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public CustomBaseAdapter(Activity context, List<T> list) {
        this(context);
        setData(list);
    }

    /**
     * Keeps a copy of the list (the items themselves are shared), so a caller that clears or
     * refills its own list does not change the rows until it calls setData again.
     */
    public void setData(List<T> list) {
        mList = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createConvertView(position);
        }
        return freshConvertView(convertView, position);
    }

    protected abstract View createConvertView(int position);

    protected abstract View freshConvertView(View convertView, int position);
}
