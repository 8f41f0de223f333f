/*
 * Adapts a list of DeviceItem values to rows showing the device name, with its port when one is
 * set, and the owner. getView keeps one inflated row per position in PosViewMap instead of using
 * convertView, and rebinds that row's text on every call. notifyDataSetChanged empties the cache
 * so the rows are built again.
 */
package net.jaldanix.IOTcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DeviceList_Adapter extends ArrayAdapter<DeviceItem>{
	Context context;
	int ResourceId;
	List<DeviceItem> deviceList;
	
	/**
	 * Rows keyed by list position. The map keeps a row for each position shown until the next
	 * notifyDataSetChanged.
	 */
	HashMap<Integer,View> PosViewMap = new HashMap<Integer,View>();
	
	public DeviceList_Adapter(Context _context, int textViewResourceId, List<DeviceItem> objects) {
		super(_context, textViewResourceId, objects);
		context = _context;
		ResourceId = textViewResourceId;
		deviceList = objects;

		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored: a cached row for this position is reused, otherwise a new one is
		// inflated and stored.
		View row = PosViewMap.get(position);
		DeviceHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    row = inflater.inflate(ResourceId, parent, false);
		    holder = new DeviceHolder();    
			holder.DeviceName = (TextView)row.findViewById(R.id.device_name);
			holder.Owner = (TextView)row.findViewById(R.id.owner_mail);
			holder._position = position;
			PosViewMap.put(position, row);
		    row.setTag(holder);
		}
		else {
			holder = (DeviceHolder)row.getTag();
		}
		
		DeviceItem item = getItem(position);
		holder.owner_string = item.getOwner();
		holder.deviceName_string = item.getDeviceName();
		// A row with a port shows "IP:port", which a pick splits again on ":".
		holder.DeviceName.setText(item.getPort().equals("") ? item.getDeviceName() : item.getDeviceName() + ":" + item.getPort());
		holder.Owner.setText(item.getOwner());
		holder._position = position;

		return row;
		
	}	
	@Override
	public void notifyDataSetChanged() {
		// Cleared before the base notify so that later getView calls inflate new rows rather than
		// reuse ones built for the old data.
		PosViewMap.clear();
		super.notifyDataSetChanged();
	}	
	
	
	public static class DeviceHolder {
		TextView Owner;
		TextView DeviceName;
		String owner_string;
		String deviceName_string;
		int _position;
	}

}
