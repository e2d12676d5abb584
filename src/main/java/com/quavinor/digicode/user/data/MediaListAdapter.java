/*
 * Lists Media items in a ListView, one row each with the item's label and a type name resolved
 * through getMediaTypeStringRes. Rows reuse the document row layout, so the type text goes into
 * its tvDocumentType view. The list is held by reference and removeItem edits it in place.
 */
package com.quavinor.digicode.user.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavinor.digicode.user.R;

import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends BaseAdapter {
	/**
	 * Views of one row, looked up once and kept as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
        TextView label;
        TextView mediaType;
    }
	
	private List<Media> medias;
	private LayoutInflater mInflator;
	public MediaListAdapter(Activity contexte){
		medias = new ArrayList<Media>();
		mInflator = contexte.getLayoutInflater();
	}
	public MediaListAdapter(Activity contexte, List<Media> mMedias){
		this.medias = mMedias;
		mInflator = contexte.getLayoutInflater();
	}
	@Override
	public int getCount() {
		return medias.size();
	}

	@Override
	public Object getItem(int position) {
		return medias.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Returns true after removing; an out-of-range position throws, and the list redraws only on
	 * notifyDataSetChanged.
	 */
	public boolean removeItem(int position)
	{
		medias.remove(position);
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        ViewHolder viewHolder;
		if (convertView == null) {
            convertView = mInflator.inflate(R.layout.listitem_document, null);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.tvLabel);
            viewHolder.mediaType = (TextView) convertView.findViewById(R.id.tvDocumentType);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		
		Media media = medias.get(position);
		viewHolder.label.setText(media.getLabel());
		viewHolder.mediaType.setText(convertView.getResources().getString(media.getMediaTypeStringRes()));
        return convertView;
	}

}
