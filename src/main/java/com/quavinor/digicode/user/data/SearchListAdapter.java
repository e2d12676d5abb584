/*
 * Lists SearchItem results in a ListView using the access-sheet row layout: the title as the name,
 * a localized label for the search type in the count text view, a Bluetooth icon for connected
 * items and, for personal and contact results, the stored contact picture. getCount tolerates a
 * null list by reporting zero, and removeItem edits the list passed in. Rows are recycled through
 * a ViewHolder kept in each view's tag.
 */
package com.quavinor.digicode.user.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
	static class ViewHolder {
        TextView userFullName;
        TextView nbCodes;
        TextView tempAccess;
        ImageView ivBluetooth;
        ImageView ivContact;
    }
	
	private List<SearchItem> items;
	private LayoutInflater mInflator;
	public SearchListAdapter(Activity contexte){
		items = new ArrayList<SearchItem>();
		mInflator = contexte.getLayoutInflater();
	}
	public SearchListAdapter(Activity contexte, List<SearchItem> mItems){
		this.items = mItems;
		mInflator = contexte.getLayoutInflater();
	}
	@Override
	public int getCount() {
		// A null list gives zero rows, so the ListView asks for none.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public boolean removeItem(int position)
	{
		items.remove(position);
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        ViewHolder viewHolder;
		if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_access_sheet, null);
            viewHolder = new ViewHolder();
            viewHolder.userFullName = (TextView) convertView.findViewById(R.id.tvUserFullName);
            viewHolder.nbCodes = (TextView) convertView.findViewById(R.id.tvNbCodes);
            viewHolder.tempAccess = (TextView) convertView.findViewById(R.id.tvTemporary);
            viewHolder.ivBluetooth = (ImageView) convertView.findViewById(R.id.ivBluetooth);
            viewHolder.ivContact = (ImageView) convertView.findViewById(R.id.ivContact);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		SearchItem item = items.get(position);
		
		//Upcase the first character
		String capSearchType = item.getSearchType().toString().substring(0, 1).toUpperCase() + item.getSearchType().toString().substring(1);
		int resourceId = convertView.getResources().getIdentifier("search"+capSearchType, "string", convertView.getContext().getPackageName());
		// getIdentifier returns 0 when no such string exists, in which case the raw toString text
		// is shown instead.
		if(resourceId > 0){
			viewHolder.nbCodes.setText(resourceId);
		}
		else {
			viewHolder.nbCodes.setText(item.getSearchType().toString());
		}
        viewHolder.userFullName.setText(item.getTitle());
        // Search rows never show the temporary marker.
        viewHolder.tempAccess.setVisibility(View.GONE);
        if (item.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
			viewHolder.ivBluetooth.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivBluetooth.setVisibility(View.GONE);
		}
        Bitmap bm = null;
        // Only personal and contact results load a picture, each mapped to the access type of the
        // same name for getContactPicture; other types keep bm null and get the default picture.
        if (item.getSearchType() == Constants.CDVIUserSearchType.CDVIUserPersonal){
        	FileConnector file = new FileConnector(convertView.getContext());
    		bm = file.getContactPicture(item.getFilename(), Constants.CDVIUserAccessType.CDVIUserPersonal);
        }
        else if (item.getSearchType() == Constants.CDVIUserSearchType.CDVIUserContact){
        	FileConnector file = new FileConnector(convertView.getContext());
    		bm = file.getContactPicture(item.getFilename(), Constants.CDVIUserAccessType.CDVIUserContact);
        }
		if (bm != null){
        	viewHolder.ivContact.setImageBitmap(Utils.getCroppedBitmap(bm));
		}
		else {
			// recycled rows must not keep the previous item's picture
        	viewHolder.ivContact.setImageResource(R.drawable.user_display_picture);
		}
        return convertView;
	}

}
