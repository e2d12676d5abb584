/*
 * Shows the user's stored documents and lets them be viewed, edited, deleted and shared. Every
 * onResume starts a LoadTask, which reads documents through FileConnector off the UI thread and
 * then shows one of three panels: an empty state, a tappable list, or a detail view for a single
 * document. The fragment has two modes, chosen by whether its view sits directly inside a
 * ViewPager: nested, where it loads the whole list, and detail, where it loads the document whose
 * filename the hosting DocumentDetailsActivity supplies. LoadTask fills the recto and verso bitmap
 * fields that initDetailView later reads, and initDetailView wires the buttons that start
 * DeleteTask and ShareGenerationTask.
 */
package com.quavinor.digicode.user.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.DocumentDetailsActivity;
import com.quavinor.digicode.user.DocumentEditActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.quavinor.digicode.user.data.Document;
import com.quavinor.digicode.user.data.DocumentListAdapter;
import com.quavinor.digicode.user.data.FileConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDocumentsListFragment extends CommonAccessFragment {
    private static String LOG_TAG = "MyDocumentsListFragment";

    private Document document;
    /**
     * Document type set on the stub Document that DeleteTask builds in detail mode, where deletion
     * works from a filename rather than a loaded record.
     */
    protected Constants.CDVIUserDocumentType documentType;

    protected DocumentListAdapter mDocListAdapter;
    /**
     * Starts as an empty list, and only nested-mode loading reassigns it, so in detail mode
     * onPostExecute still takes its non-null branch; in nested mode it becomes whatever the
     * connector returns, possibly null.
     */
    protected ArrayList<Document> docList = new ArrayList<Document>();
    protected ListView lvDocumentsList = null;

    /**
     * Front and back pictures of the single document being detailed; LoadTask.doInBackground
     * writes them and initDetailView reads them on the UI thread after the task finishes, so they
     * only hold the current document once a load has completed.
     */
    private Bitmap imageBitmapRecto;
    private Bitmap imageBitmapVerso;

    /**
     * Shared by every add button that initAddButtons finds; each click creates a new
     * DocumentsDialogFragment and shows it as a bottom sheet.
     */
    protected View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DocumentsDialogFragment bottomSheetDialogFragment = new DocumentsDialogFragment();
            bottomSheetDialogFragment.show(getFragmentManager(), bottomSheetDialogFragment.getTag());
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in view2return because initAddButtons, initDetailView and the
        // three tasks look up their widgets in it later.
        view2return = inflater.inflate(R.layout.fragment_document_empty, container, false);
        initContent(view2return);
        initAddButtons();
        pbLoader = (ProgressBar) view2return.findViewById(R.id.pbLoader);
        return view2return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the screen shows fresh data after returning from the edit or
        // details screens; DeleteTask in nested mode also calls onResume to force a reload.
        new LoadTask().execute();
    }

    /**
     * The layout may contain any of three add buttons depending on which panel is showing, so each
     * is looked up and wired only if present.
     */
    protected void initAddButtons() {
        Button btAdd = (Button) view2return.findViewById(R.id.btAdd);
        if (btAdd != null) {
            btAdd.setOnClickListener(addClickListener);
        }

        btAdd = (Button) view2return.findViewById(R.id.btAddList);
        if (btAdd != null) {
            btAdd.setOnClickListener(addClickListener);
        }

        btAdd = (Button) view2return.findViewById(R.id.btAddDetail);
        if (btAdd != null) {
            btAdd.setOnClickListener(addClickListener);
        }
    }

    /**
     * Does nothing if either argument is null; otherwise it fills the detail panel from the
     * document and the bitmap fields, then wires the edit, delete and share buttons to this
     * document.
     */
    protected void initDetailView(final View rootView, final Document document) {
        if (rootView != null && document != null) {
            Utils.setTextviewString(rootView, R.id.tvLabel, document.getLabel());
            Utils.setTextviewString(rootView, R.id.tvNumber, document.getNumber());

            if (Utils.stringIsNotEmpty(document.getValidityDate())) {
                // Each optional line is the localized label, a space, then the value (for example
                // the valid_until string followed by the date text); an empty value hides the line
                // instead of showing a bare label.
                Utils.setTextviewString(rootView, R.id.tvValidUntil, getActivity().getResources().
                        getString(R.string.valid_until) + " " + document.getValidityDate());
            } else {
                Utils.hideView(rootView, R.id.tvValidUntil);
            }

            if (Utils.stringIsNotEmpty(document.getDeliveryDate())) {
                Utils.setTextviewString(rootView, R.id.tvDelivered, getActivity().getResources().
                        getString(R.string.delivered_on) + " " + document.getDeliveryDate());
            } else {
                Utils.hideView(rootView, R.id.tvDelivered);
            }

            if (Utils.stringIsNotEmpty(document.getAuthority())) {
                Utils.setTextviewString(rootView, R.id.tvDeliveredeBy, getActivity().getResources().
                        getString(R.string.by) + " " + document.getAuthority());
            } else {
                Utils.hideView(rootView, R.id.tvDeliveredeBy);
            }

            if (Utils.stringIsNotEmpty(document.getComment())) {
                Utils.setTextviewString(rootView, R.id.tvComment, document.getComment());
            } else {
                // Unlike the other optional fields, an empty comment is not hidden but replaced by
                // the no_comment string.
                Utils.setTextviewString(rootView, R.id.tvComment, R.string.no_comment);
            }

            // A fresh adapter is built on every call and gets zero, one or two pages depending on
            // which of the two bitmaps loaded.
            PicturesPagerAdapter mPagerAdapter = new PicturesPagerAdapter(getActivity());
            if (imageBitmapRecto != null) {
                mPagerAdapter.addImg(imageBitmapRecto);
            }

            if (imageBitmapVerso != null) {
                mPagerAdapter.addImg(imageBitmapVerso);
            }

            // With no pictures the pager is hidden entirely rather than shown empty.
            if (mPagerAdapter.getCount() > 0) {
                Utils.displayView(rootView, R.id.vpPictures);
                ViewPager pager = (ViewPager) rootView.findViewById(R.id.vpPictures);
                if (pager != null) {
                    pager.setAdapter(mPagerAdapter);
                    // A limit of one keeps the neighbouring page alive, so with at most two
                    // pictures both pages stay instantiated while swiping.
                    pager.setOffscreenPageLimit(1);
                    // Add on change listener
                    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        public void onPageSelected(int position) {
                        }

                        public void onPageScrollStateChanged(int state) {
                        }

                    });
                }

                // Page dots are attached only when both recto and verso exist; a single picture
                // gets no dots.
                if (mPagerAdapter.getCount() > 1) {
                    ViewPager vpPictures = (ViewPager) rootView.findViewById(R.id.vpPictures);
                    TabLayout tabDots = (TabLayout) rootView.findViewById(R.id.tabDots);
                    tabDots.setupWithViewPager(vpPictures, true);
                }

            } else {
                Utils.hideView(rootView, R.id.vpPictures);
            }

            ImageButton ibEdit = (ImageButton) rootView.findViewById(R.id.btEdit);
            if (ibEdit != null) {
                ibEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), DocumentEditActivity.class);
                        // The edit screen receives the document's filename under the "filename"
                        // extra, the same key the list uses to open DocumentDetailsActivity.
                        intent.putExtra("filename", document.getFilename());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    }
                });
            }

            ImageButton ibDelete = (ImageButton) rootView.findViewById(R.id.btDelete);
            if (ibDelete != null) {
                ibDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Deletion runs only after the user confirms; cancel just dismisses the
                        // dialog.
                        builder.setTitle(R.string.delete_item)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // DeleteTask picks the document to delete from the
                                        // fragment's mode and state, not from this method's
                                        // document argument.
                                        new DeleteTask().execute();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            // Writes into view2return rather than rootView; LoadTask passes view2return as
            // rootView, so both name the same view there.
            Utils.setTextviewString(view2return, R.id.tvPartage, R.string.share);
            ImageButton ibShare = (ImageButton) rootView.findViewById(R.id.btShare);
            if (ibShare != null) {
                ibShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Export runs off the UI thread; the send dialog appears only when it
                        // succeeds.
                        MyDocumentsListFragment.ShareGenerationTask task = new MyDocumentsListFragment.ShareGenerationTask();
                        task.setDocument(document);
                        task.execute();
                    }
                });
            }
        }
    }

    /**
     * Offers the file document.cdvi in the connector's export directory to any app handling
     * ACTION_SEND, through a system chooser.
     */
    public void emailConfig(Document document) {
        File filelocation = new File(new FileConnector(getActivity()).getFullExportPath() + "/document.cdvi");
        // FileProvider needs a provider declared with the authority packageName + ".provider"
        // whose paths cover the export directory; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", filelocation);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/digicode");
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_document_body));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_document_subject));
        // The read grant lets the receiving app open the content URI without holding storage
        // permissions itself.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Pager adapter over an in-memory list of bitmaps; page n inflates R.layout.imageview and
     * shows the nth bitmap, so pages appear in the order addImg was called.
     */
    public class PicturesPagerAdapter extends PagerAdapter {
        private List<Bitmap> imgs = new ArrayList<>();

        Context mContext;
        LayoutInflater mLayoutInflater;

        public PicturesPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imgs.size();
        }

        public void addImg(Bitmap image) {
            imgs.add(image);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This cast and the one in destroyItem require the root of R.layout.imageview to be a
            // LinearLayout, since instantiateItem returns that root as the page key.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.imageview, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.ivImage);
            imageView.setImageBitmap(imgs.get(position));
            imageView.setAdjustViewBounds(true);

            // PagerAdapter leaves adding the page view to the container to the adapter, and
            // destroyItem removes it again.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Exports one document in the background and, on success, asks whether to send it now; a false
     * result only hides the loader, with no message to the user.
     */
    private class ShareGenerationTask extends AsyncTask<Void, Void, Boolean> {
        Document document;

        /**
         * Must be called before execute, otherwise doInBackground passes a null document to
         * exportDocument.
         */
        public void setDocument(Document pDocument) {
            document = pDocument;
        }

        @Override
        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            FileConnector connector = new FileConnector(getActivity());
            return connector.exportDocument(document);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }

            // The neutral button just closes the dialog; the exported file is left in place.
            if (result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.share)
                        .setMessage(R.string.file_is_ready_to_share)
                        .setPositiveButton(getActivity().getApplicationContext().getResources().getString(R.string.send_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                emailConfig(document);
                            }
                        })
                        .setNeutralButton(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Deletes the shown document, then either closes the details activity or reloads this
     * fragment.
     */
    protected class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private boolean isNested = true;

        @Override
        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }

            super.onPreExecute();
            // Same mode test as LoadTask: nested when the fragment's view is a direct child of a
            // ViewPager; computed on the UI thread before the background step reads it.
            isNested = (view2return.getParent().getClass() == ViewPager.class);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean deleted = false;

            if (isNested) {
                // Nested deletion happens only when the list holds exactly one document, the one
                // the nested detail panel shows; with any other size nothing is deleted and false
                // is returned.
                if (docList != null && docList.size() == 1) {
                    FileConnector connector = new FileConnector(getActivity());
                    deleted = connector.deleteDocument(docList.get(0));
                }
            } else {
                // Detail mode can only delete inside DocumentDetailsActivity, which supplies the
                // filename; under any other host nothing is deleted.
                if (getActivity().getClass() == DocumentDetailsActivity.class) {
                    DocumentDetailsActivity activity = (DocumentDetailsActivity) getActivity();

                    FileConnector connector = new FileConnector(getActivity());
                    // The stub carries only the activity's filename and the fragment's
                    // documentType.
                    Document document = new Document();
                    document.setFilename(activity.getFilename());
                    document.setDocumentType(documentType);

                    deleted = connector.deleteDocument(document);
                }
            }

            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }

            // The result is not checked: detail mode always finishes the activity, and nested mode
            // always calls onResume, which starts a new LoadTask.
            if (!isNested) {
                getActivity().finish();
            } else {
                onResume();
            }
        }
    }

    /**
     * Loads what the current mode needs in the background, then chooses which of the three panels
     * to show.
     */
    protected class LoadTask extends AsyncTask<Void, Void, Boolean> {

        Document document = null;
        private boolean isNested = true;


        protected void onPreExecute() {
            // All three panels are hidden and the loader shown first, so no stale panel stays
            // visible while loading.
            Utils.hideView(view2return, R.id.rlEmpty);
            Utils.hideView(view2return, R.id.rlDocumentList);
            Utils.hideView(view2return, R.id.rlDetails);

            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }

            isNested = (view2return.getParent().getClass() == ViewPager.class);
            imageBitmapRecto = null;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            FileConnector connector = new FileConnector(getActivity());

            if (!isNested) {
                // Detail mode needs DocumentDetailsActivity as host to know which file to load;
                // any other host returns false with nothing loaded.
                if (getActivity().getClass() != DocumentDetailsActivity.class) {
                    return false;
                }

                DocumentDetailsActivity activity = (DocumentDetailsActivity) getActivity();
                // Pictures are fetched only once the record is found; true asks for the recto
                // picture, false for the verso.
                document = connector.getDocument(activity.getFilename());
                if (document == null) {
                    return false;
                }

                // Load picture
                imageBitmapRecto = connector.getDocumentPicture(document.getFilename(), document.getDocumentType(), true);
                imageBitmapVerso = connector.getDocumentPicture(document.getFilename(), document.getDocumentType(), false);
            } else {
                // A null list stops the task early, and onPostExecute then shows the empty panel.
                docList = connector.getDocumentList();
                if (docList == null) {
                    return false;
                }

                // With exactly one document the list is skipped and its details shown directly, so
                // its full record and both pictures are loaded here; with zero or several
                // documents only the list is kept.
                if (docList.size() == 1) {
                    document = docList.get(0);
                    // This re-reads the full record, because the list entries may be partial.
                    document = connector.getDocument(document.getFilename());
                    if (document == null) {
                        return false;
                    }

                    // Load picture
                    imageBitmapRecto = connector.getDocumentPicture(document.getFilename(), document.getDocumentType(), true);
                    imageBitmapVerso = connector.getDocumentPicture(document.getFilename(), document.getDocumentType(), false);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The boolean result is not consulted; the panel comes from docList and the mode. One
            // document, or detail mode, shows details; zero documents, or a null list, show the
            // empty panel; two or more show the list. For example, a nested load returning three
            // documents reaches the list branch.
            if (docList != null) {
                if (docList.size() == 1 || !isNested) {
                    Utils.displayView(view2return, R.id.rlDetails);
                    initDetailView(view2return, document);
                } else if (docList.size() == 0) {
                    Utils.displayView(view2return, R.id.rlEmpty);
                } else {
                    Utils.displayView(view2return, R.id.rlDocumentList);

                    // A new adapter over the freshly loaded list replaces the previous one on each
                    // load.
                    mDocListAdapter = new DocumentListAdapter(getActivity(), docList);
                    lvDocumentsList = (ListView) view2return.findViewById(R.id.lvDocumentsList);
                    if (lvDocumentsList != null) {
                        lvDocumentsList.setAdapter(mDocListAdapter);
                        lvDocumentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Document document = (Document) mDocListAdapter.getItem(position);
                                if (document != null) {
                                    // A tapped row opens DocumentDetailsActivity with that row's
                                    // filename under the "filename" extra.
                                    Intent intent = new Intent(getActivity(), DocumentDetailsActivity.class);
                                    intent.putExtra("filename", document.getFilename());
                                    MyDocumentsListFragment.this.startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                }
                            }
                        });
                    }
                    mDocListAdapter.notifyDataSetChanged();
                    Log.v(LOG_TAG, "listadapater notified...");
                }
            } else {
                Utils.displayView(view2return, R.id.rlEmpty);
            }

            // The loader is hidden last, whichever panel was chosen.
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
        }
    }
}
