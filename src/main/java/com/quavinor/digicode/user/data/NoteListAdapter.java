/*
 * Lists Note items in a ListView by title only, reusing the document row layout and hiding its
 * type text. The list is held by reference, so removeItem changes the caller's list, and rows are
 * recycled through a ViewHolder kept in the view's tag.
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

public class NoteListAdapter extends BaseAdapter {
	/**
	 * docType holds the layout's type text view, which notes only ever hide.
	 */
	static class ViewHolder {
        TextView label;
        TextView docType;
    }
	
	private List<Note> notes;
	private LayoutInflater mInflator;
	public NoteListAdapter(Activity contexte){
		notes = new ArrayList<Note>();
		mInflator = contexte.getLayoutInflater();
	}
	public NoteListAdapter(Activity contexte, List<Note> mNotes){
		this.notes = mNotes;
		mInflator = contexte.getLayoutInflater();
	}
	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Always returns true; the ListView reflects the removal only after notifyDataSetChanged.
	 */
	public boolean removeItem(int position)
	{
		notes.remove(position);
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
		
		Note note = notes.get(position);
		viewHolder.label.setText(note.getTitle());
		// Hidden on every bind, since notes show no type; nothing here makes it visible again, so
		// recycled rows stay consistent.
		viewHolder.docType.setVisibility(View.GONE);
        return convertView;
	}

}
