package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;

import app.db.RecordItem;
import app.db.RecorderDb;
import app.settings.AppSettings;
import app.sync.RecordingListAdapter;

import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

import util.ThemeHelper;

/**
 * Recordings tab (page 2 of the main pager): lists the recorded files, plays the tapped one and
 * deletes one from the long-press menu.
 */
public class FileListFragment extends ThemedFragment {
    /** Item id of "delete" in the long-press menu. */
    public static final int MENU_DELETE = 1;

    public RecordingListAdapter recordingAdapter;
    /** Result of the last delete, set by DeleteTask, ScanDeleteListener and request 311. */
    public boolean deleteSucceeded;
    public ListView listView;
    public ProgressBar progressBar;

    /**
     * Message 100 shows the progress circle while a recording is deleted, 101 hides it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 101:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public FileListFragment() {
    }

    public void refreshList() {
        new AdapterRefreshTask(this).run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordingAdapter = new RecordingListAdapter(getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        listView = view.findViewById(R.id.recorderListView);
        progressBar = view.findViewById(R.id.recorderProgressBar);
        listView.setAdapter(recordingAdapter);
        listView.setOnItemClickListener((parent, row, position, id) -> playRecording(position));
        registerForContextMenu(listView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Plays the recording through the service as channel type "R": its source is the file's path in
     * the Music folder, or its name in the chosen tree; play state "R" starts it without a network
     * from its start, with the seek bar.
     */
    public void playRecording(int position) {
        Context ctx = getAppContext();
        RecordItem item = recordingAdapter.recordings.get(position);
        String channelId = item.name.split("_")[0];
        String source = AppSettings.getRecorderPathState(ctx) == 1
                ? new File(recordingAdapter.recordingFolder, item.name).getAbsolutePath() : item.name;
        AppSettings.saveCurrentChannel(ctx, "R", source, RecorderDb.getChannelName(ctx, channelId), "R", channelId);
        AppSettings.setPlayState(ctx, "R");
        AppSettings.setPlayPosition(ctx, 0L);
        NetworkChangeReceiver.startRadioPlayDelayed(ctx, 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(ContextMenu.NONE, MENU_DELETE, ContextMenu.NONE, R.string.label_delete);
    }

    /**
     * Asks before deleting; the yes button hands the row to DeleteMenuClickListener.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_DELETE) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getDialogTheme(getAppContext()));
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.recording_delete_message);
        builder.setPositiveButton(android.R.string.yes, new DeleteMenuClickListener(this, info));
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
        return true;
    }

    /**
     * Request 311 is the system's confirmation of a MediaStore delete (ScanDeleteListener). The
     * list is read again, so a recording the user kept shows again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 311) {
            deleteSucceeded = resultCode == Activity.RESULT_OK;
            if (deleteSucceeded) {
                AppSettings.markStorageChanged(getAppContext(), 0L);
            }
            refreshList();
        }
    }
}
