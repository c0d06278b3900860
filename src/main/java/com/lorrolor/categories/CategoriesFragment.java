/*
 * The "categories" tab: the blog categories found in the blogs feed, one row each. The ids and
 * titles are kept in the categories FeedAccount in list order. A tap opens BlogsActivity on the
 * posts of that category. The cached blogs.xml is shown first; the first selection, refresh and
 * pull-to-refresh download the feed again with RetrieveBlogsXML.
 */
package com.lorrolor.categories;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BlogsActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every source of data ends in setCategories: the cache parse, the first selection, refresh and
 * pull-to-refresh. That method stores the arrays in FeedAccount and builds a new adapter over
 * them.
 */
public class CategoriesFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    private ListView itemsListView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The flag is cleared only when a download actually starts. If there is no connection it stays
     * true, so a later selection tries again.
     */
    private boolean bFirstLoad = true;
    /**
     * Set once in onCreateView from the bDarkTheme string resource ("Y" means dark). The adapter
     * reads it when choosing the row text colour.
     */
    private boolean bDarkTheme = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.categories_list, container, false);

        itemsListView = view.findViewById(R.id.listView);
        loadingBar = view.findViewById(R.id.listProgressBar);
        swipeRefreshLayout = view.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        itemsListView.setOnItemClickListener(this);

        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }

        // FeedAccount outlives this fragment, so arrays that already exist are shown without
        // parsing again. Otherwise the cached file is parsed in the background.
        if (FeedAccount.getInstance().getItemIDArray() != null)
            itemsListView.setAdapter(new CategoriesAdapter());
        else
            new LoadCachedCategoriesTask(getActivity()).execute();

        return view;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        if (getActivity() == null) return;

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(getString(R.string.tabCategories));

        // The connection is checked before the flag is cleared, so an offline first visit does not
        // use up the first download.
        if (bFirstLoad && CommonFunctions.HasInternetConnection(getActivity())) {
            bFirstLoad = false;
            refresh();
        }
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_BLOGS2));
    }

    public void refresh() {
        if (getActivity() == null) return;
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        // The list is disabled while downloading so taps do not read arrays that are about to be
        // replaced; setCategories enables it again.
        if (itemsListView != null) itemsListView.setEnabled(false);
        // The result comes back to finishedBlogsXML through the delegate passed here.
        new RetrieveBlogsXML(getActivity(), this, "").execute("");
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    public void scrollToTop() {
        if (itemsListView != null) itemsListView.smoothScrollToPosition(0);
    }

    @Override
    public void finishedBlogsXML(List<Map<String, String>> blogListXML) {
        // The dialog is shown only while the fragment is still added to a live activity.
        // setCategories is still called so the refresh spinner stops even after a failure.
        if (blogListXML == null && getActivity() != null && isAdded()) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Network Error")
                    .setMessage("Failed to connect to network. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        }
        setCategories(blogListXML);
    }

    /**
     * Collects the distinct categories of the posts, in the order they first appear. A category
     * is named by the posts' "category" element, or "Category <id>" when no post names it. A null list
     * (a failed download) leaves the current categories as they are.
     */
    private void setCategories(List<Map<String, String>> posts) {
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        if (itemsListView != null) itemsListView.setEnabled(true);
        // The UI is reset before this null check, so a failed download does not leave the spinner
        // running or the list disabled.
        if (posts == null) return;

        // LinkedHashMap keeps categories in the order their ids are first seen. Calling put on an
        // existing key changes the title but not the position.
        Map<String, String> categories = new LinkedHashMap<>();
        // Holds the ids that already have a real name. A placeholder can be replaced by a later
        // real name, but a real name is never replaced. Example for id 3 across three posts: no
        // name gives "Category 3", then "News" replaces it, then "Other" is ignored, so the result
        // is 3 → "News".
        Set<String> named = new HashSet<>();
        for (Map<String, String> post : posts) {
            String id = post.get("categoryid");
            // Posts with a missing or blank id are skipped. Ids are trimmed so that " 3" and "3"
            // merge into one category.
            if (id == null || id.trim().isEmpty()) continue;
            id = id.trim();
            String name = post.get("category");
            if (name != null && !name.trim().isEmpty()) {
                if (!named.contains(id)) {
                    categories.put(id, name.trim());
                    named.add(id);
                }
            } else if (!categories.containsKey(id)) {
                categories.put(id, "Category " + id);
            }
        }

        // Builds parallel arrays of equal length, so index i gives both the id and the title of
        // the same row.
        List<String> ids = new ArrayList<>(categories.keySet());
        String[] idArray = ids.toArray(new String[0]);
        String[] titleArray = new String[idArray.length];
        for (int i = 0; i < idArray.length; i++) titleArray[i] = categories.get(idArray[i]);

        FeedAccount.getInstance().setItemIDArray(idArray);
        FeedAccount.getInstance().setTitleArray(titleArray);

        if (itemsListView != null && getActivity() != null)
            itemsListView.setAdapter(new CategoriesAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] ids = FeedAccount.getInstance().getItemIDArray();
        String[] titles = FeedAccount.getInstance().getTitleArray();
        // Guards against a tap when no arrays exist yet, or when the position is past the end of
        // the id array.
        if (ids == null || titles == null || position >= ids.length) return;

        // Stores the chosen position so other screens can read which category was picked.
        FeedAccount.getInstance().setSelectionIndex(position);
        startActivity(new Intent(getActivity(), BlogsActivity.class)
                .putExtra("categoryid", ids[position])
                .putExtra("categorytext", titles[position]));
    }

    /** Parses the cached blogs.xml off the main thread and shows its categories. */
    private class LoadCachedCategoriesTask extends AsyncTask<Void, Void, List<Map<String, String>>> {

        private final FragmentActivity activity;

        LoadCachedCategoriesTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<Map<String, String>> doInBackground(Void... params) {
            // With no cache file this returns null, and onPostExecute then leaves everything as it
            // is.
            if (activity == null || !activity.getFileStreamPath(RetrieveBlogsXML.cacheFilename).exists()) return null;
            // Lines are joined back together with '\n' before the whole text is parsed at once.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.openFileInput(RetrieveBlogsXML.cacheFilename)))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                // This two-argument RetrieveBlogsXML is used here only for parseXML, on text read
                // from the file.
                return new RetrieveBlogsXML(activity, "").parseXML(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> posts) {
            if (posts != null) setCategories(posts);
        }
    }

    private class CategoriesAdapter extends BaseAdapter {

        /**
         * The titles are captured when the adapter is created. That is why setCategories creates a
         * new adapter instead of relying on this one to see the new arrays.
         */
        private final String[] titles = FeedAccount.getInstance().getTitleArray();

        public int getCount() {
            return (titles == null) ? 0 : titles.length;
        }

        public Object getItem(int position) {
            return titles[position];
        }

        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when the list supplies one and inflates a new row only
            // otherwise.
            View vi = (convertView != null) ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.categories_listing_row, parent, false);
            TextView title = vi.findViewById(R.id.titleTextView);
            title.setText(titles[position]);
            if (bDarkTheme) title.setTextColor(Color.WHITE);
            return vi;
        }
    }
}
