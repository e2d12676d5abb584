/*
 * Feeds a ListView with one row per AccessSheet, showing the person's name, a code count labelled
 * as Bluetooth or code access, a temporary-access marker, a Bluetooth icon and a contact picture.
 * The list is held by reference, so getCount, getItem and getView read the caller's current list,
 * and removeItem edits that same list. getView inflates a row only when no recycled view is given
 * and caches its child views in a ViewHolder stored as the view's tag.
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

public class AccessSheetListAdapter extends BaseAdapter {
	/**
	 * Child views of one row, found once at inflation and reused each time the row view is
	 * recycled.
	 */
	static class ViewHolder {
        TextView userFullName;
        TextView nbCodes;
        TextView tempAccess;
        ImageView ivBluetooth;
        ImageView ivContact;
    }
	
	private List<AccessSheet> sheets;
	private LayoutInflater mInflator;
	private int nbTerms = 5;
	public AccessSheetListAdapter(Activity contexte){
		sheets = new ArrayList<AccessSheet>();
		mInflator = contexte.getLayoutInflater();
	}
	public AccessSheetListAdapter(Activity contexte, List<AccessSheet> mUsers){
		this.sheets = mUsers;
		mInflator = contexte.getLayoutInflater();
	}
	@Override
	public int getCount() {
		return sheets.size();
	}

	@Override
	public Object getItem(int position) {
		return sheets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Removes the sheet from the shared list and always returns true; a position outside the list
	 * throws from List.remove, and the ListView redraws only after notifyDataSetChanged.
	 */
	public boolean removeItem(int position)
	{
		sheets.remove(position);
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
		
        AccessSheet sheet = sheets.get(position);
        // Reset first because the row may be recycled: with zero codes the text stays "--" instead
        // of keeping the previous sheet's count. With 3 codes in connected mode it becomes 3
        // followed by the bt_access string.
        viewHolder.nbCodes.setText("--");
    	int nbcodes = sheet.nbCodes();
    	if(nbcodes > 0){
    		if(sheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected){
    			viewHolder.nbCodes.setText(nbcodes+" "+convertView.getResources().getString(R.string.bt_access));
    		}
    		else {
    			viewHolder.nbCodes.setText(nbcodes+" "+convertView.getResources().getString(R.string.code_access));
    		}
    	}
        viewHolder.userFullName.setText(sheet.getFullName());
        // The temporary marker is hidden for personal sheets and for permanent shares; any other
        // combination shows it.
        if((sheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserPersonal) || (sheet.getShareType() == Constants.CDVIUserShareType.permanent)){
        	viewHolder.tempAccess.setVisibility(View.GONE);
        }
        else{
        	viewHolder.tempAccess.setVisibility(View.VISIBLE);
        }
        if(sheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected){
        	viewHolder.ivBluetooth.setVisibility(View.VISIBLE);
        }
        else {
        	viewHolder.ivBluetooth.setVisibility(View.GONE);
        }
        // A FileConnector is built for each bound row; when no picture is found for the sheet's
        // filename and access type, the default drawable is set so a recycled row drops the old
        // picture.
        FileConnector file = new FileConnector(convertView.getContext());
		Bitmap bm = file.getContactPicture(sheet.getFilename(), sheet.getAccesType());
		if (bm != null){
        	viewHolder.ivContact.setImageBitmap(Utils.getCroppedBitmap(bm));
		}
		else {
        	viewHolder.ivContact.setImageResource(R.drawable.user_display_picture);
		}
        return convertView;
	}
	/**
	 * @param nbTerms the nbTerms to set
	 */
	public void setNbTerms(int nbTerms) {
		this.nbTerms = nbTerms;
	}

}
