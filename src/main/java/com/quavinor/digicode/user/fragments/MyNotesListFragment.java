/*
 * Shows the user's notes in one of three panels of a single layout: an empty state, a tappable
 * list, or the full details of one note with edit, delete and share actions. Every resume starts
 * LoadTask, which reads notes through FileConnector off the main thread and then picks the panel
 * to show. DeleteTask and ShareGenerationTask follow the same pattern: show the shared loader,
 * work in the background, then hide it. When the root view sits directly in a ViewPager the
 * fragment lists all notes; when hosted by NoteDetailsActivity it shows only the note that
 * activity names. The root view and loader are inherited fields, and noteList is shared state
 * written by LoadTask and read by DeleteTask.
 */
package com.quavinor.digicode.user.fragments;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.NoteDetailsActivity;
import com.quavinor.digicode.user.NoteEditActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.Note;
import com.quavinor.digicode.user.data.NoteListAdapter;

import java.io.File;
import java.util.ArrayList;

public class MyNotesListFragment extends CommonAccessFragment {
    /**
     * Tag for the verbose log line written once the list adapter has been notified.
     */
    private static String LOG_TAG = "MyNotesListFragment";

    /**
     * Rebuilt on every load that ends with two or more notes; item clicks read notes back from it
     * by position.
     */
    protected NoteListAdapter mNoteListAdapter;
    /**
     * Replaced by LoadTask on its background thread with whatever FileConnector.getNoteList
     * returns. It starts as an empty list, so a fragment hosted outside a ViewPager, where the
     * list is never reloaded, keeps a size of zero and still passes the null checks.
     */
    protected ArrayList<Note> noteList = new ArrayList<>();
    /**
     * Looked up only when the list panel is shown, so it stays null while the empty or details
     * panel is used.
     */
    protected ListView lvNotesList = null;

/******************************************************************************
 * Inits
 *****************************************************************************/
    @Override
	@Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Define the view with an empty layout
        view2return = inflater.inflate(R.layout.fragment_note_empty, container, false);

    	// Init add buttons
        initAddButtons();

        // Init loader
        pbLoader = (ProgressBar) view2return.findViewById(R.id.pbLoader);
    	
    	// The returned view holds the empty, list and details panels that LoadTask toggles; their
    	// contents are filled only once onResume has started that task.
    	return view2return;
    }

    /**
     * Reloads on every resume, so returning from NoteEditActivity or NoteDetailsActivity shows
     * changed or removed notes; DeleteTask also calls this method directly to refresh the list.
     */
    @Override
    public void onResume() {
		super.onResume();

    	// A new task is created each time because an AsyncTask instance can be executed only once.
    	new MyNotesListFragment.LoadTask().execute();
    }

/******************************************************************************
 * Buttons functions
 *****************************************************************************/
    protected void initAddButtons() {
        // The three add buttons all open NoteEditActivity the same way, with no "filename" extra.
        // Each lookup may return null when the current layout lacks that button, so a listener is
        // attached only to the buttons that exist.
        Button btAdd = (Button) view2return.findViewById(R.id.btAdd);
        if (btAdd != null) {
            btAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NoteEditActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        }

        Button btAddList = (Button) view2return.findViewById(R.id.btAddList);
        if (btAddList != null) {
            btAddList.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NoteEditActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        }

        Button btAddDetail = (Button) view2return.findViewById(R.id.btAddDetail);
        if (btAddDetail != null) {
            btAddDetail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NoteEditActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        }
    }

/******************************************************************************
 * GUI functions
 *****************************************************************************/
    protected void initDetailView(View rootView, final Note note) {
        // Fills the details panel for one note and wires its buttons; with a null view or note
        // nothing is filled or wired. Data, password and comment fields that are null or empty are
        // hidden rather than shown blank.
        if (rootView != null && note != null) {

            // Init title (at least)
            Utils.setTextviewString(rootView, R.id.tvTitle, note.getTitle());

            // Init data
            if (note.getData() != null && note.getData().length() != 0)
                Utils.setTextviewString(rootView, R.id.tvData, note.getData());
            else
                Utils.hideView(rootView, R.id.tvData);

            // Init password
            if (note.getPassword() != null && note.getPassword().length() != 0)
                Utils.setTextviewString(rootView, R.id.tvPassword, note.getPassword());
            else
                Utils.hideView(rootView, R.id.tvPassword);

            // Init comment
            if (note.getComment() != null && note.getComment().length() != 0)
                Utils.setTextviewString(rootView, R.id.tvComment, note.getComment());
            else
                Utils.hideView(rootView, R.id.tvComment);

            // Init the edit button
            ImageButton ibEdit = (ImageButton) rootView.findViewById(R.id.btEdit);
            if (ibEdit != null) {
                ibEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), NoteEditActivity.class);
                        // Unlike the add buttons, the editor receives this note's filename under
                        // the "filename" key.
                        intent.putExtra("filename", note.getFilename());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    }
                });
            }

            // Init the delete button
            ImageButton ibDelete = (ImageButton) rootView.findViewById(R.id.btDelete);
            if (ibDelete != null) {
                ibDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 1. Instantiate an AlertDialog.Builder with its constructor
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.delete_item)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Deletion runs only after OK. DeleteTask does not
                                                // receive this note; it works out the target itself,
                                                // from noteList when nested or from
                                                // NoteDetailsActivity's filename otherwise.
                                                new DeleteTask().execute();
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel closes the dialog without deleting, and so
                                                // does tapping outside, since the dialog is
                                                // cancelable.
                                                dialog.cancel();
                                            }
                                        });

                        // Create the AlertDialog object and show it
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            // Init the share button
            Utils.setTextviewString(view2return, R.id.tvPartage, R.string.share);
            // The share caption is set on the fragment's root view rather than on rootView;
            // LoadTask's call passes that same root view as rootView.
            ImageButton ibShare = (ImageButton) rootView.findViewById(R.id.btShare);
            if (ibShare != null) {
                ibShare.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A fresh task is created per tap; the export runs off the main thread,
                        // and the send dialog appears only after it reports success.
                        MyNotesListFragment.ShareGenerationTask task = new MyNotesListFragment.ShareGenerationTask();
                        task.setNote(note);
                        task.execute();
                    }
                });
            }
        }
    }

    /******************************************************************************
     * SHARE functions
     *****************************************************************************/
    public void emailConfig(Note note) {
        // Sends the exported file through the system chooser to any app that handles ACTION_SEND.
        // The file is always document.cdvi in FileConnector's export path, whatever note is
        // passed, so the call relies on an export having written it first; ShareGenerationTask
        // runs that export just before offering this step.
        FileConnector fileConnector = new FileConnector(getActivity());

        // Get URI from the exported file
        File filelocation = new File(fileConnector.getFullExportPath() + "/document.cdvi");
        // getUriForFile builds a content URI under the authority formed from the package name plus
        // ".provider", and throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider.
        Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", filelocation);

        // Generate classic intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/digicode");
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_note_body));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_note_subject));

        // Extra add flags: GRANT READ URI PERMISSION
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The read grant added above travels with this intent, which lets the chosen app open the
        // content URI; the chooser title is fixed text, not a string resource.
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

/******************************************************************************
 * Inner classes
 *****************************************************************************/
    private class ShareGenerationTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set through setNote before execute; it is read in the background for the export and
         * again when "send now" is tapped.
         */
        Note note;

        public void setNote(Note pnote) {
            note = pnote;
        }

        @Override
        protected void onPreExecute() {
            // Show loader (if existing)
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and calls getActivity(), so the fragment is expected to still be
         * attached while the export runs.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector connector = new FileConnector(getActivity());
            return connector.exportNote(note);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Hide loader (if existing)
            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            // Only a true result shows the send dialog; false just hides the loader with no
            // message. Unboxing requires that exportNote return a non-null value.
            if (result) {
                // Display alert
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.share)
                        .setMessage(R.string.file_is_ready_to_share)
                        .setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.send_now),
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which){
                                        dialog.cancel();
                                        // This dialog is closed first, and only then does
                                        // emailConfig open the chooser.
                                        emailConfig(note);
                                    }
                                })
                        .setNeutralButton(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing to do! just ignore to dismiss the alert
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Deletes one note, choosing the target by where the fragment is hosted, then either closes
     * the host activity or reloads the list.
     */
    protected class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set on the main thread in onPreExecute, then read in doInBackground and onPostExecute.
         */
        private boolean isNested = true;

        @Override
        protected void onPreExecute() {
            // Show loader (if existing)
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            // isNested becomes true only when the root view's parent is exactly ViewPager; a
            // subclass of ViewPager compares unequal and counts as not nested.
            super.onPreExecute();
            // Get access type
            isNested = view2return.getParent().getClass() == ViewPager.class;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success;

            // In a ViewPager no single note is selected, so a note is deleted only when the list
            // holds exactly one, which is also when LoadTask shows details. With zero or several
            // notes nothing is deleted and the result is false.
            if (isNested) {
                // Only delete when the list holds a single note
                if (noteList != null && noteList.size() == 1) {
                    FileConnector connector = new FileConnector(getActivity());
                    success = connector.deleteNote(noteList.get(0));
                } else
                    success = false;
            } else {
                // Outside a ViewPager the target is named by NoteDetailsActivity, and any other
                // host deletes nothing. Because the exact class is compared, a subclass of
                // NoteDetailsActivity also yields false.
                if (getActivity().getClass() != NoteDetailsActivity.class)
                    success = false;
                else {
                    NoteDetailsActivity activity = (NoteDetailsActivity)getActivity();
                    FileConnector connector = new FileConnector(getActivity());
                    // Only the filename is set on this otherwise empty Note before it is handed to
                    // deleteNote.
                    Note note = new Note();
                    note.setFilename(activity.getFilename());
                    success = connector.deleteNote(note);
                }


            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hide loader
            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);
            // The result is not checked. When not nested, the host activity is finished whatever
            // happened, including when it is not a NoteDetailsActivity. When nested, calling
            // onResume runs super.onResume again and starts a new LoadTask that reloads the list.
            if (!isNested)
                getActivity().finish();
            else
                onResume();
        }
    }

    /**
     * Loads either the whole note list or a single note and then picks which panel to show; the
     * note field carries that single note from the background thread to onPostExecute.
     */
    protected class LoadTask extends AsyncTask<Void, Void, Boolean> {
        Note note = null;
        /**
         * Computed in onPreExecute the same way DeleteTask computes it, by an exact class check on
         * the root view's parent.
         */
        private boolean isNested = true;

        @Override
        protected void onPreExecute() {
            // All three panels are hidden first, so a reload never leaves the previous panel
            // visible behind the loader.
            Utils.hideView(view2return, R.id.rlEmpty);
            Utils.hideView(view2return, R.id.rlNoteList);
            Utils.hideView(view2return, R.id.rlDetails);

            // Show loader (if existing)
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            // Get access type
            isNested = view2return.getParent().getClass() == ViewPager.class;

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector connector = new FileConnector(getActivity());
            // Outside a ViewPager only NoteDetailsActivity's note is read, and noteList is left
            // untouched. An early false return leaves note null.
            if (!isNested) {
                // If note activity (not the viewpager) check if we have to load the unique file details
                if (getActivity().getClass() != NoteDetailsActivity.class)
                    return false;

                NoteDetailsActivity activity = (NoteDetailsActivity)getActivity();
                note = connector.getNote(activity.getFilename());
                if (note == null)
                    return false;
            } else {
                // Get notes list from connector
                noteList = connector.getNoteList();
                // If the list contains only one note, get its details and keep them to display them directly
                if (noteList.size() == 1) {
                    // With exactly one note, note ends up as the copy reread by filename; with
                    // zero or several notes it stays null.
                    note = noteList.get(0);
                    // Unwind "full" version of the filed (with all parameters sets)
                    note = connector.getNote(note.getFilename());
                }
            }

            // onPostExecute never reads this flag; it decides from noteList, isNested and note
            // instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // noteList is null only when getNoteList returned null, and that case falls through to
            // the empty panel.
            if (noteList != null) {
                // Details are shown whenever the fragment is not nested, or when it is nested with
                // exactly one note. For example, a ViewPager host with 1 note goes straight to
                // details, with 0 notes shows the empty panel, and with 3 notes shows the list.
                if (noteList.size() == 1 || !isNested) {
                    // Do init details display directly
                    Utils.displayView(view2return, R.id.rlDetails);
                    initDetailView(view2return, note);
                } else {
                    if (noteList.size() == 0)
                        Utils.displayView(view2return, R.id.rlEmpty);
                    else {
                        // With two or more notes, a new adapter wraps the freshly loaded list on
                        // each load, and the click listener is attached again.
                        Utils.displayView(view2return, R.id.rlNoteList);

                        // Prepare array adapter & associate it
                        mNoteListAdapter = new NoteListAdapter(getActivity(), noteList);
                        lvNotesList = (ListView) view2return.findViewById(R.id.lvNotesList);

                        if (lvNotesList != null) {
                            lvNotesList.setAdapter(mNoteListAdapter);

                            lvNotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                    // The note is fetched from the adapter by row position, so the
                                    // tap matches the row that is displayed.
                                    Note note = (Note) mNoteListAdapter.getItem(position);
                                    if (note != null) {
                                        // Start item details view
                                        Intent myIntent = new Intent(getActivity(), NoteDetailsActivity.class);
                                        // NoteDetailsActivity receives the filename under the same
                                        // "filename" key that the edit button uses.
                                        myIntent.putExtra("filename", note.getFilename());
                                        startActivity(myIntent);
                                        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                    }
                                }
                            });
                        }

                        // Notify adapter
                        mNoteListAdapter.notifyDataSetChanged();
                        Log.v(LOG_TAG,  "listadapater notified...");
                    }
                }
            } else {
                // A null list shows the empty panel just as an empty list does.
                Utils.displayView(view2return, R.id.rlEmpty);
            }

            // Hide loader
            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

        }
    }


}
