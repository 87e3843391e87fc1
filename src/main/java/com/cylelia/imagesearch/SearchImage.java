/*
 * Lets the user type a search, fetches pages of image results as JSON in the background, shows
 * them in a list, and returns the chosen image's URL to the calling activity. btnSearchClick
 * resets the offset and starts a getImagesTask. doInBackground builds the request from the encoded
 * text and offset, and onPostExecute appends the parsed results through getImageList and refreshes
 * the list. EndlessScrollListener starts the next page as the user nears the end. The task, the
 * listener and the activity share mStrSearch, mIndex, mListImages and the listener's flags, and
 * onCreate must run first so the views and the listener exist.
 */
package com.cylelia.imagesearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cylelia.imagesearch.adapters.GoogleImageBean;
import com.cylelia.imagesearch.adapters.ListViewImageAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchImage extends Activity implements AdapterView.OnItemClickListener {
    private Activity mActivity;
    private ListViewImageAdapter mAdapter;
    /**
     * Offset of the next page: the number of results received since the last search, sent as
     * "start" once it is above 0.
     */
    private int mIndex;
    /**
     * The same list object is handed to the adapter, so rows appended by getImageList appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Object> mListImages;
    private ListView mListViewImages;
    private EditText mTxtSearchText;
    /**
     * The encoded text of the last search; scroll-triggered pages reuse it even if the field text
     * has since changed.
     */
    private String mStrSearch = null;
    private EndlessScrollListener mScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_image_online);
        this.mActivity = this;
        this.mListViewImages = (ListView) findViewById(R.id.lviewImages);
        this.mTxtSearchText = (EditText) findViewById(R.id.txtViewSearch);
        this.mScrollListener = new EndlessScrollListener();
        this.mListViewImages.setOnScrollListener(this.mScrollListener);
        Intent intent = getIntent();
        // The "searchTag" extra only fills the field; nothing is fetched until the button is
        // clicked.
        if (intent != null && intent.hasExtra("searchTag")) {
            String searchTag = intent.getStringExtra("searchTag");
            this.mTxtSearchText.setText(searchTag);
        }
        // Leaving without picking an image reports a cancel.
        setResult(RESULT_CANCELED);
    }

    /** Appends the results to the given list (or a new one); returns null on a parse error. */
    public ArrayList<Object> getImageList(JSONArray arr, ArrayList<Object> imageList) {
        ArrayList<Object> images;
        if (imageList != null) {
            images = imageList;
        } else {
            images = new ArrayList<>();
        }
        try {
            for (int i = 0; i < arr.length(); i++) {
                // If any result lacks "title", "tbUrl" or "url", getString throws and the whole
                // batch yields null, though beans added before it stay in a passed-in list.
                JSONObject obj = arr.getJSONObject(i);
                GoogleImageBean bean = new GoogleImageBean();
                bean.setTitle(obj.getString("title"));
                bean.setThumbUrl(obj.getString("tbUrl"));
                bean.setUrl(obj.getString("url"));
                images.add(bean);
            }
            return images;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * onPostExecute calls this only while mAdapter is null, so item clicks are registered once the
     * first results are shown.
     */
    public void SetListViewAdapter(ArrayList<Object> imageList) {
        this.mAdapter = new ListViewImageAdapter(this.mActivity, imageList);
        this.mListViewImages.setAdapter(this.mAdapter);
        this.mListViewImages.setOnItemClickListener(this);
    }

    public void btnSearchClick(View view) {
        this.mStrSearch = this.mTxtSearchText.getText().toString();
        // Encoding runs before the length check; an empty field stays empty and starts no fetch.
        this.mStrSearch = Uri.encode(this.mStrSearch);
        if (this.mStrSearch != null && this.mStrSearch.length() > 0) {
            if (this.mListImages != null) {
                // Clearing the list the adapter holds empties the visible rows at once.
                this.mListImages.clear();
                this.mAdapter.notifyDataSetChanged();
            }
            // The offset restarts at 0, so the first request sends no "start" parameter. Paging
            // waits for the new first page, whatever the last search had shown.
            this.mIndex = 0;
            this.mScrollListener.loading = true;
            this.mScrollListener.previousTotal = 0;
            new getImagesTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
        GoogleImageBean bean = (GoogleImageBean) this.mAdapter.getItem(index);
        String url = bean.getUrl();
        if (url == null) {
            url = bean.getThumbUrl();
        }
        // The full URL is preferred, with the thumbnail URL as the fallback.
        if (url != null) {
            setResult(RESULT_OK, new Intent().putExtra("url", url));
            finish();
        }
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * How many items may remain below the visible window before the next page is requested.
         */
        private int visibleThreshold;
        private int previousTotal = 0;
        /**
         * Starts true so nothing is fetched before the first results arrive. It clears once the
         * item count grows past the last seen total, or when a fetch fails.
         */
        private boolean loading = true;

        public EndlessScrollListener() {
            this.visibleThreshold = 5;
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A grown count means the last requested page has arrived, so it is recorded and
            // fetching is allowed again.
            if (this.loading && totalItemCount > this.previousTotal) {
                this.loading = false;
                this.previousTotal = totalItemCount;
            }
            // Example: with 16 items, 6 visible and the first visible at 5, 16 - 6 = 10 <= 5 + 5,
            // so a page is fetched.
            if (!this.loading && totalItemCount - visibleItemCount <= this.visibleThreshold + firstVisibleItem) {
                new getImagesTask().execute();
                // Set at once so later scroll callbacks start no duplicate task until the count
                // grows.
                this.loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }
    }

    public class getImagesTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        JSONObject json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the background work and dismissed in
            // onPostExecute.
            this.dialog = ProgressDialog.show(SearchImage.this, "", SearchImage.this.getString(R.string.wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // rsz=8 asks for eight results per page, and after the first page with mIndex at 8
                // the request ends in "&start=8".
                String googleURL = getString(R.string.imageSearchUrl) + SearchImage.this.mStrSearch + "&rsz=8";
                if (SearchImage.this.mIndex > 0) {
                    googleURL = googleURL + "&start=" + SearchImage.this.mIndex;
                }
                URL url = new URL(googleURL);
                URLConnection connection = url.openConnection();
                connection.addRequestProperty("Referer", "https://app-site.example/");
                StringBuilder builder = new StringBuilder();
                // Lines are joined without separators and parsed as a single JSON object once the
                // stream ends.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        reader.close();
                        this.json = new JSONObject(builder.toString());
                        return null;
                    }
                    builder.append(line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // No response was received or parsed: said, and a later scroll asks for the page again
            if (this.json == null) {
                SearchImage.this.mScrollListener.loading = false;
                Toast.makeText(SearchImage.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject responseObj = this.json.getJSONObject("responseData");
                JSONArray arr = responseObj.getJSONArray("results");
                // The results are appended to the shared list, or a new one on the first page.
                SearchImage.this.mListImages = SearchImage.this.getImageList(arr, SearchImage.this.mListImages);
                // The offset grows by the count actually returned, for example from 8 to 16 for a
                // full page.
                SearchImage.this.mIndex += arr.length();
                // Only the first successful page creates the adapter; later pages just refresh it.
                if (SearchImage.this.mAdapter == null) {
                    SearchImage.this.SetListViewAdapter(SearchImage.this.mListImages);
                } else {
                    SearchImage.this.mAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
