/*
 * Runs a search for a query delivered by an ACTION_SEARCH intent, lists the results, and opens a
 * detail screen for a tapped result. onCreate hands the query to performSearch, which stores it in
 * searchQuery and starts SearchTask. The task fetches results through FileConnector on a
 * background thread into searchList, then, on the UI thread, wraps them in a SearchListAdapter
 * bound to lvSearchList. The click listener picks the target activity from the item's search type
 * and passes its filename, plus an access type for the two contact kinds. The loader stays visible
 * from the start of the task until the results are shown.
 */
package com.quavinor.digicode.user;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.SearchItem;
import com.quavinor.digicode.user.data.SearchListAdapter;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {

    private final String LOG_TAG = "SearchActivity";
    /**
     * Starts empty and is replaced wholesale by the task: doInBackground writes it on a worker
     * thread, and onPostExecute reads it on the UI thread, which AsyncTask runs only after
     * doInBackground returns.
     */
    private ArrayList<SearchItem> searchList = new ArrayList<>();
    private ListView lvSearchList;
    /**
     * Rebuilt on each completed search; the click listener reads items back from it by list
     * position.
     */
    private SearchListAdapter mSearchListAdapater;
    /**
     * Set by performSearch before the task starts, because doInBackground takes no parameters and
     * reads the query from here.
     */
    private String searchQuery;
    /**
     * Looked up in SearchTask.onPreExecute rather than in onCreate, so it stays null until the
     * first search starts.
     */
    private ProgressBar pbLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // now we support ActionBar functions. Enable the "back" (up) navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvSearchList = (ListView) findViewById(R.id.lvSearchList);

        // handle search intent
        Intent intent = getIntent();
        // Any other launch action leaves the list empty and starts no task.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            performSearch(query);
        }

    }

    /**
     * This method simply determines if the search query is valid. If so, it starts the search task.
     *
     * @param query contains the search query as typed by the user.
     */
    private void performSearch(String query) {


        // A null or empty query is ignored silently: no task starts and the loader is never shown.
        if (query != null && query.length() != 0) {
            searchQuery = query;
            new SearchTask().execute();
        }
    }


    protected class SearchTask extends AsyncTask<Void, Void, Boolean> {

        SearchItem searchItem = null;
        private boolean isNested = true;
        @Override
        protected void onPreExecute() {

            pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // use file connector to get search results

            FileConnector conn = new FileConnector(SearchActivity.this);
            // Replaces the list reference instead of filling the existing list, so the adapter
            // built in onPostExecute wraps this new list. The task returns true whatever the
            // search yields.
            searchList = conn.getSearchResults(searchQuery);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // A new adapter for each search, built from whatever doInBackground put in searchList.
            mSearchListAdapater = new SearchListAdapter(SearchActivity.this, searchList);

            // The listener is attached only when the list view exists, but the adapter is notified
            // below either way.
            if (lvSearchList != null) {
                lvSearchList.setAdapter(mSearchListAdapater);
                lvSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SearchItem selectedItem = (SearchItem) mSearchListAdapater.getItem(position);
                        // Items are matched by search type. The two contact types open
                        // ContactDetailsActivity with an accessType extra. The four document types
                        // (bank, passport, identity, driver) open DocumentDetailsActivity. Note
                        // opens NoteDetailsActivity, and photo and video open
                        // MediaDetailsActivity. Every branch passes the item's filename.
                        if (selectedItem != null) {
                            // check search type and start corresponding activity
                            if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.CDVIUserPersonal)) {
                                // open personal contact details
                                Intent i = new Intent(SearchActivity.this, ContactDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                // accessType carries the enum constant's toString form, so
                                // ContactDetailsActivity receives the same filename extra for both
                                // contact kinds plus a value telling them apart.
                                i.putExtra("accessType", Constants.CDVIUserSearchType.CDVIUserPersonal.toString());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.CDVIUserContact)) {
                                // open normal contact details
                                Intent i = new Intent(SearchActivity.this, ContactDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                i.putExtra("accessType", Constants.CDVIUserSearchType.CDVIUserContact.toString());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.bank)) {
                                // open document details
                                Intent i = new Intent(SearchActivity.this, DocumentDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.passport)) {
                                // open document details
                                Intent i = new Intent(SearchActivity.this, DocumentDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.identity)) {
                                // open document details
                                Intent i = new Intent(SearchActivity.this, DocumentDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.driver)) {
                                // open document details
                                Intent i = new Intent(SearchActivity.this, DocumentDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.note)) {
                                // open note details
                                Intent i = new Intent(SearchActivity.this, NoteDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.photo)) {
                                // open media details
                                Intent i = new Intent(SearchActivity.this, MediaDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            } else if (selectedItem.getSearchType().equals(Constants.CDVIUserSearchType.video)) {
                                // open media details
                                Intent i = new Intent(SearchActivity.this, MediaDetailsActivity.class);
                                i.putExtra("filename", selectedItem.getFilename());
                                startActivity(i);
                            }
                            // Runs after every branch, including a search type that none of them
                            // matches, in which case no activity starts.
                            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        }
                    }
                });
            }
            mSearchListAdapater.notifyDataSetChanged();
            Log.v(LOG_TAG, "listadapater notified...");

            // Hidden only once the adapter is in place, so the loader covers the whole search from
            // onPreExecute to here.
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
        }
    }
}
