/*
 * Builds and resolves the locations where recordings are written. It chooses between a public
 * Music subfolder and a user-picked document tree according to AppSettings.getRecorderPathState,
 * where 1 selects the Music folder. Each new recording is named from the current channel id
 * prefix, a timestamp and a stored suffix. The resulting path or URI string is saved with
 * AppSettings.setRecordTarget before it is returned, so later readers of the record target see the
 * same location.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import tw.com.privaza.taiwanradio.R;

import app.data.ChannelRepository;
import app.settings.AppSettings;

public class RecordingFiles {

    /*
    ** Output Folder handle
     */
    public static void clearRecordingPath(Context context) {
        // Stores null as the record target, so no output location stays pending.
        AppSettings.setRecordTarget(context, null);
    }

    /**
     * For state 1 it returns a filesystem path, creating Music and then its recorder subfolder one
     * level at a time. For any other state it returns the stored custom path string unchanged and
     * creates nothing.
     */
    public static String getRecordingFolder(Context context) {
        int rpath = AppSettings.getRecorderPathState(context);
        if(rpath == 1) {    // SD-Card
            File recordingFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if(!recordingFolder.exists()) {
                recordingFolder.mkdir();
            }
            recordingFolder=new File(recordingFolder, context.getResources().getString(R.string.recorder_folder));
            if(!recordingFolder.exists()) {
                recordingFolder.mkdir();
            }
            return recordingFolder.getAbsolutePath();
        } else {    // SAF
            return AppSettings.getCustomRecorderPath(context);
        }
    }

    public static String createRecordingFile(Context context) {
        File recordingFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if(!recordingFolder.exists()) {
            try {
                recordingFolder.mkdir();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        recordingFolder=new File(recordingFolder, context.getResources().getString(R.string.recorder_folder));
        if(!recordingFolder.exists()) {
            try {
                recordingFolder.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final Calendar c = Calendar.getInstance();
        // Formats the calendar as a four-digit year followed by two-digit month, day, hour, minute
        // and second: fourteen digits with no separators. The tree branch below repeats the same
        // pattern.
        String curTime = String.format("%tY%<tm%<td%<tH%<tM%<tS", c);
        int nameSuffix=AppSettings.getRecordNameSuffix(context);
        System.out.println(curTime);
        // Only the part of the channel id before its first hyphen is kept, so an id "abc-2" with
        // suffix 3 yields "abc_<timestamp>_3.mp3". RecordingListAdapter later splits names on
        // underscores to recover that prefix.
        String curName = AppSettings.getChannelId(context).split("-")[0]+"_"+curTime+"_";
        curName = curName + nameSuffix + ".mp3";
        String targetPath = (new File(recordingFolder, curName)).getAbsolutePath();
        AppSettings.setRecordTarget(context, targetPath);
        return targetPath;
    }

    public static String createRecordingUri(Context context) {
        // Below KITKAT_WATCH the document-tree branch is never taken, and a plain file path is
        // returned instead.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH) {
            return createRecordingFile(context);
        }
        int rpath = AppSettings.getRecorderPathState(context);
        if(rpath == 1) {    // SD-Card
            return createRecordingFile(context);
        } else {    // SAF
            // Stays null if any step below throws, so callers get null rather than an exception.
            String targetUri=null;
            try {
                String sTreeUri=AppSettings.getCustomRecorderPath(context);
                Uri treeUri=Uri.parse(sTreeUri);
                ChannelRepository.grantTreeUriPermission(context, treeUri);
                final Calendar c = Calendar.getInstance();
                String curTime = String.format(Locale.getDefault(), "%tY%<tm%<td%<tH%<tM%<tS", c);
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                int nameSuffix=AppSettings.getRecordNameSuffix(context);
                String documentName = AppSettings.getChannelId(context).split("-")[0] + "_" + curTime+ "_" + nameSuffix + ".mp3";
                DocumentFile file = pickedDir.createFile("audio/mp3", documentName);
                Uri newUri = file.getUri();
                targetUri = newUri.toString();
                // The record target is saved before the URI permission grant, so it is already set
                // even if the grant throws.
                AppSettings.setRecordTarget(context, targetUri);
                context.grantUriPermission(context.getPackageName(), newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return targetUri;
        }
    }
}
