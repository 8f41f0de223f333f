/*
 * Adapts InviteItem values to rows with a nickname, an email, and accept and refuse buttons. Rows
 * are recycled through convertView. The two click listeners passed to the constructor are attached
 * to the buttons once, when a row is inflated, and every row shares them.
 */
package net.jaldanix.IOTcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class InviteList_Adapter extends ArrayAdapter<InviteItem> {
	Context m_context;
	int ResourceId;
	List<InviteItem> invite_list;
	public View.OnClickListener acceptListener;
	public View.OnClickListener refuseListener;
	
	public InviteList_Adapter(Context context, int textViewResourceId, List<InviteItem> objects, View.OnClickListener _acceptListener, View.OnClickListener _refuseListener) {
		super(context, textViewResourceId, objects);
		m_context = context;
		ResourceId = textViewResourceId;
		invite_list = objects;
		acceptListener = _acceptListener;
		refuseListener = _refuseListener;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		InviteHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    row = inflater.inflate(ResourceId, parent, false);
		    holder = new InviteHolder();    
			holder.name = (TextView)row.findViewById(R.id.InviteNickName);
			holder.email = (TextView)row.findViewById(R.id.InviteEmail);
			holder.accept = (Button)row.findViewById(R.id.acceptBtn);
			holder.accept.setOnClickListener(acceptListener);
			holder.refuse = (Button)row.findViewById(R.id.refuseBtn);
			holder.refuse.setOnClickListener(refuseListener);
			row.setTag(holder);
			// Each button carries the same holder as its row, so a shared listener can reach the
			// row's views from the clicked view's tag.
			holder.accept.setTag(holder);
			holder.refuse.setTag(holder);
		}
		else {
			holder = (InviteHolder)row.getTag();
		}
		
		// Text is set on every call because a recycled row may last have shown another item.
		InviteItem item = getItem(position);
		holder.name.setText(item.getName());
		holder.email.setText(item.getEmail());
		return row;
	}
	
	
	public static class InviteHolder {
		TextView name;
		TextView email;
		Button refuse;
		Button accept;
	}

}
