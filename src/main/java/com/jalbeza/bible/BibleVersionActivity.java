/*
 * Shows the available bibles grouped by language in an expandable list and reflects download
 * progress on the adapter's current download button. The group and child lists are copied from
 * AudioLink when the activity is created. The receiver is registered in onStart and unregistered
 * in onStop, so broadcasts are handled only while the screen is visible. A "com.jalbeza.audio"
 * broadcast with status onSelectChapter closes the screen. Other intents carry an Object[] "param"
 * whose first element selects a download state. The "index" extra names the bible slot being
 * chosen; slot 0 hides the delete option.
 */
package com.jalbeza.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * activity used to display bible version list and manage (download) available bibles
 */
public class BibleVersionActivity extends BaseActivity {
    /**
     * The bible slot being picked, taken from the "index" extra with 0 as the default; the options
     * menu reads it to decide whether delete is offered.
     */
    private int bibleIndex;

    List<BookItem> groupArray = new ArrayList<>();//group: language category list
    /**
     * Entry i holds the bibles of language group i, so its positions must line up with groupArray.
     */
    List<List<BookItem>> childArray = new ArrayList<>();//children:  bible list under each language category
    BroadcastReceiver receiver = new BroadcastReceiver() { //used to obtain download event status
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_version);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Select Bible Version");
        bibleIndex = getIntent().getIntExtra("index", 0);

        initBibleList();
        initBibleListUI();

    }

    //handle the broadcast result to refresh UI
    void handleBroadcast(Intent intent) {
        // An audio broadcast with any status other than onSelectChapter falls through to the
        // parameter handling below.
        if (intent.getAction().equals("com.jalbeza.audio")) {
            String status = intent.getStringExtra("status");
            if (status.equals("onSelectChapter")) {
                finish();
                return;
            }
        }

        // Intents without a "param" array stop here, for example an audio broadcast that carries
        // only a status.
        Object[] params = (Object[]) intent.getSerializableExtra("param");
        if (params == null) return;

        // Element 0 is a state code: 1 started, 2 progress with an int in element 1, 3 error with
        // a Throwable in element 1, 4 success, 5 already downloaded, 6 stop spinning. Any other
        // code is ignored.
        int downloadStatus = (int) params[0];
        ExpandableListView bibleListView = findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) bibleListView.getExpandableListAdapter();
        // This is the button the adapter last recorded; every branch below expects it to be set.
        DownloadButton downloadButton = adapter.currentDownloadButton;
        switch (downloadStatus) {
            case DownloadTask.DOWNLOAD_START:
                downloadButton.startDownload();
                downloadButton.startSpin();
                break;
            case DownloadTask.DOWNLOAD_PROGRESS:
                downloadButton.setDownloadProgress((int) params[1]);
                break;
            case DownloadTask.DOWNLOAD_ERROR:
                Toast.makeText(this, "Download Error:" + ((Throwable) params[1]).getMessage(), Toast.LENGTH_SHORT).show();
                downloadButton.reset();
                break;
            case DownloadTask.DOWNLOAD_SUCCESS:
                downloadButton.setDownloadSuccess();
                // Refreshes all rows so the newly downloaded bible shows its new state.
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "Download success!", Toast.LENGTH_SHORT).show();
                break;
            case DownloadTask.DOWNLOAD_FILE_EXIST:
                downloadButton.stopSpin();
                Toast.makeText(this, "The file has been downloaded.", Toast.LENGTH_SHORT).show();
                break;
            case DownloadTask.DOWNLOAD_FINISH:
                downloadButton.stopSpin();
                break;
        }
    }

    void initBibleList() {
        if (Util.getBoolConfigValue("NEED_ENGLISH")) { //only show the first language group
            groupArray.add(AudioLink.languageList.get(0));
        } else {
            groupArray.addAll(AudioLink.languageList);
        }
        // Every child list is added even when only the first group is kept, so group index 0 still
        // maps to its own child list.
        childArray.addAll(AudioLink.bibleList);
    }


    void initBibleListUI() {
        ExpandableListView bibleListView = findViewById(R.id.bible_list);
        bibleListView.setGroupIndicator(null);//remove the triangle
        final CatalogAdapter adapter = new CatalogAdapter(this, groupArray, childArray);
        bibleListView.setAdapter(adapter);

        Intent intent = getIntent();
        // The adapter gets the same slot index that onCreate read.
        adapter.bibleIndex = intent.getIntExtra("index", 0);
        //expand the categories marked as expanded
        for (int i = 0; i < groupArray.size(); i++) {
            // Opens only the groups whose item reports itself as expanded, so the starting layout
            // follows the data in AudioLink.
            if (groupArray.get(i).isExpanded()) {
                bibleListView.expandGroup(i);
            }
        }
    }

    //register and start receive broadcast message
    void beginReceiveBroadcast() {
        // Listens for both download events and audio status messages on the app-local bus; onStop
        // removes this registration.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbeza.database.download");
        filter.addAction("com.jalbeza.audio");
        bm.registerReceiver(receiver, filter);
    }


    /**
     * Removes the saved second bible and closes the screen. It then sends the same onSelectChapter
     * message as the back item so that other screens listening on "com.jalbeza.audio" can react.
     */
    void deleteSecondBible() {
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("second_bible_code");
        // commit writes synchronously, so the key is already gone when the broadcast is sent.
        editor.commit();
        finish();
        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        beginReceiveBroadcast();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bible_version, menu);
        // Slot 0 cannot be deleted; only the second bible can be removed, so the item is hidden
        // here.
        if (bibleIndex == 0) {
            menu.removeItem(R.id.delete_bible);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Back finishes the screen and then broadcasts onSelectChapter, so listening screens
            // react as they do after a selection.
            case R.id.back:
                finish();
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onSelectChapter");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
                bm.sendBroadcast(intent);
                return true;
            case R.id.delete_bible:
                // Falls out of the switch to super after deleting, unlike back, which returns
                // true.
                deleteSecondBible();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
