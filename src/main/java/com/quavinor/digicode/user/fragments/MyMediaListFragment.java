/*
 * Shows the user's stored media in one fragment that switches between an empty panel, a list panel
 * and a single-item detail panel. Each onResume starts LoadTask, which reads media through
 * FileConnector off the UI thread and then picks which panel to show. When the root view's parent
 * is a ViewPager it lists all media; otherwise it loads the one file named by a
 * MediaDetailsActivity host. The detail panel wires edit, delete and share: DeleteTask removes the
 * media and then either finishes the host or reloads, while ShareGenerationTask exports the media
 * and offers to email the exported file. mediaList and imageBitmap are filled in background work
 * and read afterwards on the UI thread.
 */
package com.quavinor.digicode.user.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.MediaDetailsActivity;
import com.quavinor.digicode.user.MediaEditActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.Media;
import com.quavinor.digicode.user.data.MediaListAdapter;

import java.io.File;
import java.util.ArrayList;

public class MyMediaListFragment extends CommonAccessFragment {
	
	private static String LOG_TAG = "MyMediaListFragment";
	
	/**
	 * Starts empty and is replaced as a whole by LoadTask only in the nested case, so in the
	 * detail-host case it stays the empty list; DeleteTask deletes from it only when it holds
	 * exactly one item.
	 */
	protected ArrayList<Media> mediaList = new ArrayList<Media>();
	protected ListView lvMediasList = null;
	protected MediaListAdapter mMediaListAdapter;
	/**
	 * Copied onto the minimal Media that DeleteTask builds when the fragment sits in a
	 * MediaDetailsActivity.
	 */
	protected Constants.CDVIUserMediaType mediaType;
	/**
	 * Picture for the detail panel: LoadTask clears it before each load, may set it in the
	 * background, and initDetailView reads it afterwards.
	 */
	private Bitmap imageBitmap;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{	
		// The one layout holds the empty, list and detail panels that LoadTask shows or hides
		// after each load.
		this.view2return = inflater.inflate(R.layout.fragment_media_empty, container, false);
		
		initAddButtons();
		
		pbLoader = (ProgressBar)view2return.findViewById(R.id.pbLoader);
		
		return view2return;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads every time the fragment becomes visible, so coming back from the edit screen
		// shows current data; DeleteTask also calls onResume to trigger a reload.
		new LoadTask().execute();
	}
	
	protected void initAddButtons()
	{
		// Each of the three add buttons may be absent from the layout, hence the null checks; all
		// open MediaEditActivity without a "filename" extra, unlike the edit button in the detail
		// panel.
		Button btAdd = (Button)view2return.findViewById(R.id.btAdd);
		
		if(btAdd != null)
			btAdd.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getActivity(), MediaEditActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
				}
			});
		
		Button btAdd1 = (Button)view2return.findViewById(R.id.btAddList);
		
		if(btAdd1 != null)
			btAdd1.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getActivity(), MediaEditActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
				}
			});
		
		Button btAdd2 = (Button)view2return.findViewById(R.id.btAddDetail);
		
		if(btAdd2 != null)
			btAdd2.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getActivity(), MediaEditActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
				}
			});
	}
	
	protected class DeleteTask extends AsyncTask<Void, Void, Boolean>
	{
		private boolean isNested = true;
		
		@Override
		protected void onPreExecute()
		{
			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
			
			// Decided on the UI thread before doInBackground runs, by comparing the parent's exact
			// class, so a ViewPager subclass would count as not nested.
			isNested = view2return.getParent().getClass() == ViewPager.class;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			final Boolean deleted;
			
			if(isNested)
			{
				// Nested deletion only happens when exactly one item was loaded, which is the case
				// where the detail panel showed mediaList.get(0); with zero or several items the
				// result is false.
				if (mediaList != null && mediaList.size() == 1)
				{
					FileConnector fc = new FileConnector(getActivity());
					deleted = fc.deleteMedia(mediaList.get(0));
				}
				else
					deleted = false;
			}
			else
			{
				// Outside a ViewPager, the host must be exactly MediaDetailsActivity; the Media
				// built for deletion carries only its filename and mediaType.
				if (getActivity().getClass() != MediaDetailsActivity.class)
					deleted = false;
				else
				{
					MediaDetailsActivity mda = (MediaDetailsActivity)getActivity();
					FileConnector fc = new FileConnector(getActivity());
					Media media = new Media();
					media.setFilename(mda.getFilename());
					media.setMediaType(mediaType);
					deleted = fc.deleteMedia(media);
				}
			}
			
			return deleted;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);

			// The boolean result is not checked: a detail host is always closed, while a nested
			// fragment reloads through onResume, which starts a new LoadTask.
			if(!isNested)
				getActivity().finish();
			else
				onResume();
		}
	}
	
	protected class LoadTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Item for the detail panel, set in doInBackground and passed to initDetailView in
		 * onPostExecute.
		 */
		Media media = null;
		private boolean isNested = true;
		
		@Override
		protected void onPreExecute()
		{
			Utils.hideView(view2return, R.id.rlEmpty);
			Utils.hideView(view2return, R.id.rlMediaList);
			Utils.hideView(view2return, R.id.rlDetails);
			
			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);
			
			isNested = view2return.getParent().getClass() == ViewPager.class;
			
			// Cleared so that a picture from an earlier load is not shown if this load sets none.
			MyMediaListFragment.this.imageBitmap = null;
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			FileConnector fc = new FileConnector(getActivity());
			
			if(!isNested)
			{
		
				if (getActivity().getClass() != MediaDetailsActivity.class)
					return false;
				else
				{
					MediaDetailsActivity mda = (MediaDetailsActivity)getActivity();
					
					media = fc.getMedia(mda.getFilename());
					
					// onPostExecute does not read the returned flag; with a null media the detail
					// panel is shown but initDetailView fills nothing.
					if(media == null)
						return false;
					
					//will take main icon to display media unfolded
					MyMediaListFragment.this.imageBitmap = fc.getMediaPicture(media.getFilename(), media.getMediaType());
				}
			}
			else
			{
				mediaList = fc.getMediaList();
				
				// With exactly one item, the full record is re-read by filename and its picture is
				// loaded, so that item is shown directly as details instead of as a one-row list.
				if(mediaList.size() == 1)
				{
					media = mediaList.get(0);
					media = fc.getMedia(media.getFilename());	
					MyMediaListFragment.this.imageBitmap = fc.getMediaPicture(media.getFilename(), media.getMediaType());
				}
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Order matters. Nested with 1 item gives rlDetails, with 0 gives rlEmpty, and with 3
			// gives rlMediaList. A detail host reaches rlDetails through !isNested before the
			// empty-size test, even though its list is empty.
			if(mediaList == null)
				Utils.displayView(view2return, R.id.rlEmpty);
			else if (mediaList.size() == 1 || !isNested)
			{
				Utils.displayView(view2return, R.id.rlDetails);
				initDetailView(view2return, media);
			}
			else if(mediaList.size()==0)
				Utils.displayView(view2return, R.id.rlEmpty);
			else
			{
				Utils.displayView(view2return, R.id.rlMediaList);
				// A new adapter is built on every load from the freshly read list.
				mMediaListAdapter = new MediaListAdapter(getActivity(), mediaList);
				//init a listview with mMediaListAdapter
				lvMediasList = (ListView)view2return.findViewById(R.id.lvMediaList);
				
				if(lvMediasList != null)
				{
					lvMediasList.setAdapter(mMediaListAdapter);
					
					lvMediasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
						{
							Media media = (Media)mMediaListAdapter.getItem(position);
							
							if(media != null)
							{
								// Opens the tapped item by passing its filename under "filename",
								// the same key the edit button uses.
								Intent intent = new Intent(getActivity(), MediaDetailsActivity.class);	
								intent.putExtra("filename", media.getFilename());
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
							}
						}
					});
				}
				
				mMediaListAdapter.notifyDataSetChanged();
				
				Log.v(LOG_TAG, "listadapater notified...");
			}
			
			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);
		}
	}
	
	protected void initDetailView(View rootView, final Media media)
	{		
		// A null root or media leaves the panel untouched.
		if(rootView != null && media != null)
		{
			//basic data
			Utils.setTextviewString(rootView, R.id.tvLabel, media.getLabel());
			Utils.setTextviewString(rootView, R.id.tvComment, media.getComment());
			
			//image, if needed
			ImageView ivPicture = (ImageView)rootView.findViewById(R.id.ivPicture);
			// Without a loaded bitmap, the ImageView keeps whatever it already displays.
			if(ivPicture != null && imageBitmap != null)
			{
				ivPicture.setImageBitmap(imageBitmap);
			}
			
			ImageButton ibEdit = (ImageButton)rootView.findViewById(R.id.btEdit);
			if(ibEdit != null)
			{
				ibEdit.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(getActivity(), MediaEditActivity.class);
						// Passing the filename distinguishes editing an existing item from the add
						// buttons, which send no extra.
						intent.putExtra("filename", media.getFilename());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
					}
				});
			}
			
			ImageButton ibDelete = (ImageButton)rootView.findViewById(R.id.btDelete);
			if(ibDelete != null)
			{
				ibDelete.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						
						// Deletion runs only after the user confirms with OK; Cancel just
						// dismisses the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setTitle(R.string.delete_item)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									new DeleteTask().execute();
								}
							})
						.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			
			Utils.setTextviewString(view2return, R.id.tvPartage, R.string.share);
			
			ImageButton ibShare = (ImageButton)rootView.findViewById(R.id.btShare);
			if(ibShare != null)
			{
				ibShare.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						
						// A new task is created per click because an AsyncTask instance can run
						// only once.
						ShareGenerationTask sgt = new ShareGenerationTask();
						sgt.setMedia(media);
						sgt.execute();
					}
				});
			}
		}
	}
	
	public void emailConfig(Media media)
	{
		// the attachment
		File filelocation = new File(new FileConnector(getActivity()).getFullExportPath()+"/document.cdvi");
		// The FileProvider authority is the package name plus ".provider" and must match a
		// provider declared in the manifest, or getUriForFile throws.
		Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", filelocation);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("application/digicode");
		emailIntent.putExtra(Intent.EXTRA_STREAM, path);
		// the mail body and subject
		emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_media_body));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_media_subject));
		// Lets the chosen app read the content URI, which it could not open otherwise.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	/**
	 * setMedia must be called before execute, otherwise exportMedia receives null.
	 */
	private class ShareGenerationTask extends AsyncTask<Void, Void, Boolean>
	{
		Media media;
		
		public void setMedia(Media media)
		{
			this.media = media;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (pbLoader != null)
				pbLoader.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			FileConnector fc = new FileConnector(getActivity());
			// The export result decides in onPostExecute whether the share dialog appears.
			return fc.exportMedia(media);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (pbLoader != null)
				pbLoader.setVisibility(View.GONE);
			
			// On a failed export only the loader is hidden, and no message is shown.
			if(result)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.share)
				.setMessage(R.string.file_is_ready_to_share)
				.setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.send_now), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
						// The dialog is dismissed first, then the email chooser opens for the
						// exported file.
						emailConfig(media);
					}
				})
				.setNeutralButton(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				alertDialog.show();
			}
		}
	}
}
