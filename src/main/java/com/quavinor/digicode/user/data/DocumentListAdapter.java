/*
 * Supplies a ListView with one row per Document, showing its label and a localized type name, with
 * rows recycled through a ViewHolder kept in the view's tag. The list is kept by reference, so
 * removeItem changes the caller's list too.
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

public class DocumentListAdapter extends BaseAdapter {
	static class ViewHolder {
        TextView label;
        TextView docType;
    }
	
	private List<Document> docs;
	private LayoutInflater mInflator;
	public DocumentListAdapter(Activity contexte){
		docs = new ArrayList<Document>();
		mInflator = contexte.getLayoutInflater();
	}
	public DocumentListAdapter(Activity contexte, List<Document> mDocs){
		this.docs = mDocs;
		mInflator = contexte.getLayoutInflater();
	}
	@Override
	public int getCount() {
		return docs.size();
	}

	@Override
	public Object getItem(int position) {
		return docs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Always returns true; an out-of-range position throws, and the view updates only after
	 * notifyDataSetChanged.
	 */
	public boolean removeItem(int position)
	{
		docs.remove(position);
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
            viewHolder.docType = (TextView) convertView.findViewById(R.id.tvDocumentType);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		
		Document doc = docs.get(position);
		viewHolder.label.setText(doc.getLabel());
		// The type name comes from getDocumentTypeStringRes, which maps only identity, passport,
		// driver and bank; any other type yields id 0, and getString throws
		// Resources.NotFoundException for that id.
		viewHolder.docType.setText(convertView.getResources().getString(doc.getDocumentTypeStringRes()));
        return convertView;
	}

}
