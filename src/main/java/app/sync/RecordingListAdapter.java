/*
 * Backs a list view of saved recordings. reloadRecordings fills the shared recordings list in one
 * of two ways: it scans the Music recorder subfolder with Mp3FileFilter, or it queries the stored
 * document tree for children whose names end in .mp3. It then sorts the list and keeps
 * recordingFolder or treeUri, which getView later uses to reach each file. For each row, getView
 * reads bitrate and duration from file metadata or MediaStore, falls back to a size-based duration
 * estimate, and shows the channel name looked up from the file-name prefix. The list starts empty,
 * so reloadRecordings must run before any rows appear.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.data.ChannelRepository;
import app.db.RecorderDb;
import app.db.RecordItem;

import tw.com.privaza.taiwanradio.R;

import app.settings.AppSettings;

public class RecordingListAdapter extends BaseAdapter {

    /**
     * Filled only by reloadRecordings; the adapter methods index into it directly by position.
     */
    public ArrayList<RecordItem> recordings=new ArrayList<RecordItem>();
    public static final int DEFAULT_STATE=0;
    /**
     * Set by the folder branch of reloadRecordings and used in getView to build each file's path.
     */
    public File recordingFolder=null;
    /**
     * Set by the tree branch of reloadRecordings; getView appends a document id to it to address
     * each recording.
     */
    public Uri treeUri=null;
    public boolean loading=false;

    public Context context=null;

    public RecordingListAdapter(Context context) {
        super();
        this.context=context;
    }

    public void reloadRecordings() {
        // Guards against re-entry; every path out of the reload clears loading again.
        if(loading) return;
        loading=true;
        recordings.clear();
        String recordingFolderName = context.getString(R.string.recorder_folder);
        int rpath = AppSettings.getRecorderPathState(context);
        if(rpath == 1) {    // SD-Card
            try {
                recordingFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                recordingFolder = new File(recordingFolder, recordingFolderName);
                if (!recordingFolder.exists())
                    recordingFolder.mkdir();
            } catch (SecurityException e) {
                System.out.println("unable to write on the sd card ");
            }
            try {
                if (recordingFolder.exists()) {
                    File files[] = recordingFolder.listFiles(Mp3FileFilter.INSTANCE);
                    for (int j = 0; j < files.length; j++) {
                        // Each entry keeps its name, its byte length and its last-modified time.
                        recordings.add(new RecordItem(files[j].getName(), files[j].length(), R.drawable.file_icon, files[j].lastModified(), context));
                    }
                } else
                    System.out.println("path does not exist");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {    // SAF
            // Below Lollipop, tree URIs are not used, so the list stays empty.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                loading=false;
                return;
            }
            Cursor cursor=null;
            try {
                String sTreeUri=AppSettings.getCustomRecorderPath(context);
                treeUri=Uri.parse(sTreeUri);
                ChannelRepository.grantTreeUriPermission(context, treeUri);
                // Lists only the direct children of the tree's root document; nested folders are
                // not searched.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,DocumentsContract.getTreeDocumentId(treeUri));
                ContentResolver rs = context.getContentResolver();
                // The projection order fixes the cursor indexes used below: 0 is the name, 1 the
                // size, 2 the document id and 3 the last-modified time.
                cursor = rs.query(childrenUri, new String[] { Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_DOCUMENT_ID, Document.COLUMN_LAST_MODIFIED }, null, null, null);
                while (cursor.moveToNext()) {
                    // The name filter uses endsWith, so the match is case-sensitive.
                    if(cursor.getString(0).endsWith(".mp3")) {
                        // The document id is parsed into a Uri and kept on the item; getView later
                        // encodes it back into a document URI under treeUri.
                        recordings.add(new RecordItem(cursor.getString(0), cursor.getLong(1), Uri.parse(cursor.getString(2)), R.drawable.file_icon, cursor.getLong(3), context));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor after both successful and failed queries.
                if(cursor!=null) cursor.close();
            }
        }
        // The order comes from RecordItem's natural ordering.
        Collections.sort(recordings);
        loading=false;
    }

    @Override
    public int getCount() {
        // An empty list reports DEFAULT_STATE, which is zero.
        if(recordings!=null && recordings.size()>0) {
            return recordings.size();
        }
        return DEFAULT_STATE;
    }

    @Override
    public Object getItem(int position) {
        return recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return recordings.get(position).hashCode();
    }

    /**
     * Caches the three row text views, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView bitrateView;
        public TextView subtitleView;

        public ViewHolder(View rootView) {
            titleView = (TextView)rootView.findViewById(R.id.textviewTitle);
            subtitleView = (TextView)rootView.findViewById(R.id.textviewSubTitle);
            bitrateView = (TextView)rootView.findViewById(R.id.textviewBitrate);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;
        ViewHolder viewHolder=null;

        // Inflates a new row only when no recycled view is offered. A recycled row already carries
        // its ViewHolder in the tag set here.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView=inflater.inflate(R.layout.recorderlistview_item, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder)rowView.getTag();
        }

        try {
            RecordItem item=recordings.get(position);
            // Names are split on underscores, so element 0 is the channel id prefix that
            // RecordingFiles placed before the timestamp.
            String[] cutString = item.name.split("_");
            try {
                // Starts at "64" kbps and stays there whenever metadata cannot be read; that value
                // then selects the divisor 8 in the estimate below.
                String bitrate="64";
                long duration=0;
                int rpath = AppSettings.getRecorderPathState(context);
                if(rpath != 1) {    // SAF
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // Rebuilds a tree document URI by appending /document/ and the encoded
                        // document id from reloadRecordings to the tree URI string.
                        String uri = treeUri.toString()+"/document/"+Uri.encode(item.uri.toString());
                        Uri fileuri = Uri.parse(uri);
                        retriever.setDataSource(context, fileuri);
                        String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        // The metadata bitrate is in bits per second, so 128000 becomes "128". A
                        // missing value makes parseInt throw, which leaves the default in place.
                        bitrate = String.valueOf(Integer.parseInt(rate)/1000);
    
                        // The duration is given in milliseconds and is reduced to whole seconds.
                        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if(dur!=null)
                            duration = Integer.parseInt(dur)/1000;
                    } catch(SecurityException e) {
                        // On a permission failure the tree grant is requested again, and this row
                        // still shows the defaults.
                        ChannelRepository.grantTreeUriPermission(context, treeUri);
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Releases the retriever on every path, including after failures.
                        retriever.release();
                    }
                } else {    // SDCARD
                    // Before Q the file is read directly by its path; from Q on, its row is looked
                    // up in MediaStore by display name.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            String uri = recordingFolder + "/" + item.name;
                            retriever.setDataSource(uri);
                            String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            bitrate = String.valueOf(Integer.parseInt(rate)/1000);
    
                            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if(dur!=null)
                                duration = Integer.parseInt(dur)/1000;
                        } catch(SecurityException e) {
                            ChannelRepository.grantTreeUriPermission(context, treeUri);
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            retriever.release();
                        }
                    } else {
                        try {
                            String[] projection = null;
                            // The BITRATE column is requested, and later read, only on R and
                            // above, so earlier versions keep the default bitrate.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                                projection = new String[] {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.BITRATE, MediaStore.Audio.Media.DURATION};
                            else
                                projection = new String[] {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
                            String where = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
                            String[] whereArgs = new String[] {item.name};
                            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                                               projection,
                                                                               where,
                                                                               whereArgs,
                                                                               null);
                            try {
                                // Only the first row matching the display name is used, even if
                                // several files share that name.
                                if (cursor != null && cursor.moveToFirst()) {
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                                        bitrate = String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.BITRATE))/1000);
                                    duration = (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The prefix is turned into a channel name through RecorderDb, and any ".mp3" text
                // in that name is removed.
                String title = RecorderDb.getChannelName(this.context, cutString[0]);
                title = title.replace(".mp3", "");
                viewHolder.titleView.setText(title);
                // No duration known: estimate it from the file size and the bitrate
                if(duration<=0) {
                    // Each divisor is the bitrate in kbps divided by 8, giving thousands of bytes
                    // per second, and it is applied to item.time as a byte count. For example,
                    // item.time 1280000 at "128" gives 1280000/1000/16 = 80 seconds. Any rate not
                    // listed, including the "64" default, uses 8.
                    switch(bitrate) {
                        case "32":
                            duration = Math.round(item.time/1000/4);
                            break;
                        case "96":
                            duration = Math.round(item.time/1000/12);
                            break;
                        case "128":
                            duration = Math.round(item.time/1000/16);
                            break;
                        case "160":
                            duration = Math.round(item.time/1000/20);
                            break;
                        case "192":
                            duration = Math.round(item.time/1000/24);
                            break;
                        default:
                            duration = Math.round(item.time/1000/8);
                            break;
                    }
                }

                // Splits the seconds into hours, minutes and seconds: 3725 gives 62 total minutes
                // and shows as 01:02:05.
                long totalMinutes = duration/60;
                long seconds = Math.round(duration%60);
                long hours = totalMinutes/60;
                long minutes = Math.round(totalMinutes%60);
                String subTitle=null;
                // At 1024 or more, the size is shown in megabytes with one decimal, so 5242880
                // divides to 5120 and then shows as 5.0M. Smaller values are shown in whole
                // kilobytes.
                if(item.time >= 1024) {
                    double dt = item.time/1024;
                    subTitle = String.format(Locale.getDefault(),"%tF %<tR (%02d:%02d:%02d - %,.1fM)", item.calendar, hours, minutes, seconds, (dt/1024));
                } else {
                    subTitle = String.format(Locale.getDefault(),"%tF %<tR (%02d:%02d:%02d - %,dK)", item.calendar, hours, minutes, seconds, (item.time/1024));
                }
                viewHolder.subtitleView.setText(subTitle);

                // Shows the bitrate string with a k suffix, for example 128k.
                viewHolder.bitrateView.setText(String.format("%sk", bitrate));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
