/*
 * Keeps a foreground media notification in step with the radio's play and record state.
 * updateNotification reads the play state, record state, station name and recording flag from
 * AppSettings. It then fills a RemoteViews layout whose buttons fire PendingIntents back at this
 * same service with radio.action.* actions, so each tap comes back to the service as a start
 * command. The notificationChannel field must be set before updateNotification runs, and the
 * method needs API 26 or later. Each call rebuilds the whole notification and reposts it under one
 * fixed id.
 */
package tw.com.privaza.taiwanradio.controller;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import java.util.Calendar;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;

public class RadioService extends Service implements ComponentCallbacks2 {
    public static Handler serviceHandler;
    public final Object lock = new Object();

    public MediaInitThread handlerThread = null;
    public String lastUrl = "";

    /**
     * Must be created before updateNotification is called, because its id is read when the builder
     * is made. A null channel throws there, the outer catch swallows it, and no notification is
     * shown.
     */
    public NotificationChannel notificationChannel = null;

    // Builds the foreground notification from the current play and record state.
    @TargetApi(26)
    public final void updateNotification(Resources res) {
        // Declared outside the try only so it stays in scope. It is filled from
        // R.string.notif_group and later passed to setGroup, which makes this notification the
        // summary of that group.
        String GROUP_KEY_EMAILS = null;
        try {
            GROUP_KEY_EMAILS = res.getString(R.string.notif_group);
            // This constructor and NotificationChannel exist only from API 26. @TargetApi only
            // quiets lint, so callers must check the SDK level themselves.
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationChannel.getId());
            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.custom_notification);
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is required when an activity is started from a service context. CLEAR_TOP
            // with SINGLE_TOP reuses an existing MainActivity instead of stacking another copy on
            // top.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current time cast to an int, which keeps only the low 32
            // bits and may be negative. Android matches PendingIntents by request code and by the
            // intent's action, component and data, ignoring extras, so FLAG_UPDATE_CURRENT only
            // overwrites an earlier one when all of these line up.
            PendingIntent clickIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Every service intent built below carries this same bundle under the "initFlags"
            // extra, so the service can see that the command came from a notification button.
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromNotify", true);

            // The close button sends radio.action.cancel. Unlike the other buttons, it is wired in
            // every play state.
            Intent stpit = new Intent(getApplicationContext(), RadioService.class);
            stpit.setAction("radio.action.cancel");
            stpit.putExtra("initFlags", bundle);

            PendingIntent stopIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), stpit, PendingIntent.FLAG_UPDATE_CURRENT);

            // pit is the play/pause button's intent and pit1 is the record button's. Their actions
            // stay unset until a state branch below picks one, and a PendingIntent is only made
            // once an action has been set.
            Intent pit = new Intent(getApplicationContext(), RadioService.class);
            pit.putExtra("initFlags", bundle);

            Intent pit1 = new Intent(getApplicationContext(), RadioService.class);
            pit1.putExtra("initFlags", bundle);

            // Prev and next have fixed actions, but they are only wrapped in PendingIntents in the
            // branches that enable those buttons.
            Intent prev = new Intent(getApplicationContext(), RadioService.class);
            prev.putExtra("initFlags", bundle);
            prev.setAction("radio.action.goprev");

            Intent next = new Intent(getApplicationContext(), RadioService.class);
            next.putExtra("initFlags", bundle);
            next.setAction("radio.action.gonext");

            // Both states are short codes compared against literal strings below. A null play
            // state would throw on equals and fall into the outer catch.
            String playState = AppSettings.getPlayState(getApplicationContext());
            String recordState = AppSettings.getRecordState(getApplicationContext());
            // These stay null unless a branch assigns them. The null is later passed to
            // setOnClickPendingIntent, so that button gets no click action.
            PendingIntent actionPrevIntent = null;
            PendingIntent actionNextIntent = null;
            PendingIntent pauseIntent = null;
            PendingIntent recordIntent = null;
            // Every branch follows one pattern: set the play button's icon and action, set the
            // status text, show prev/next as disabled, maybe enable them, then pick the record
            // button. Only "P" and "B" show the pause icon and send radio.action.pause. Every
            // other state shows play and sends radio.action.start.
            if (playState.equals("A")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // The station name is appended directly to R.string.play_pause, so any separator
                // must come from the string resource.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));

                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // All branches share this record button rule. A record state of "R" disables the
                // button. Otherwise, if AppSettings reports a recording in progress, the button
                // becomes stop and sends radio.action.stoprecorder. Otherwise it shows as disabled
                // with no action.
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("F")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.network_unavailabl));
                // This icon does not decide the result, because the record if/else below always
                // sets the final record icon.
                customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("W")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.only_wifi_hitmsg));
                customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("P")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                pit.setAction("radio.action.pause");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // Unlike "A", this text uses R.string.play_current before the station name.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // Prev and next are enabled only when hasMultipleSources() is true and the record
                // state is not "R". Both PendingIntents can get the same millisecond request code,
                // but they stay distinct because their actions differ.
                if (!recordState.equals("R") && hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    // "P" is the only state that offers to start a recording. That happens when
                    // the record state is not "R" and no recording is running, and the button then
                    // sends radio.action.startrecorder.
                    pit1.setAction("radio.action.startrecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
                }
            } else if (playState.equals("B")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                pit.setAction("radio.action.pause");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_buffereing));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (!recordState.equals("R") && hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("H")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // "H" shows R.string.play_pause followed by R.string.audio_focus_lost instead of
                // the station name.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + res.getString(R.string.audio_focus_lost));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }

            } else if (playState.equals("T")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // Only the part of the station name before the first "-" is shown, so "News-FM"
                // becomes "News:" followed by R.string.play_can_not. A name with no "-" is used
                // whole, and a name starting with "-" gives an empty prefix.
                customView.setTextViewText(R.id.noti_text, String.format("%s:%s", AppSettings.getChannelName(getApplicationContext()).split("-")[0], res.getString(R.string.play_can_not)));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // Unlike "P" and "B", this check ignores the record state, so prev/next are
                // offered even when the record state is "R".
                if (hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("R")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // Formatting with "%s" returns R.string.textview_playstate_title unchanged, so the
                // status text is just that resource.
                String recordingText = String.format("%s", res.getString(R.string.textview_playstate_title));
                customView.setTextViewText(R.id.noti_text, recordingText);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // Any play state not matched above lands here. It shows R.string.wait_message,
                // read through the service's own getString instead of res.
                customView.setTextViewText(R.id.noti_text, getString(R.string.wait_message));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            }
            // Clicks are bound only after the branches, so each button takes whatever
            // PendingIntent its branch chose. The notification body and the builder's content
            // intent both open MainActivity.
            customView.setOnClickPendingIntent(R.id.noti_layout, clickIntent);
            customView.setOnClickPendingIntent(R.id.noti_stop, stopIntent);
            customView.setOnClickPendingIntent(R.id.noti_prev, actionPrevIntent);
            customView.setOnClickPendingIntent(R.id.noti_pause, pauseIntent);
            customView.setOnClickPendingIntent(R.id.noti_next, actionNextIntent);
            customView.setOnClickPendingIntent(R.id.noti_record, recordIntent);
            customView.setTextViewText(R.id.noti_title, res.getString(R.string.app_name));
            // %tH:%<tM prints the 24-hour hour and the minute of the same Calendar, with "<"
            // reusing the previous argument. For example, 9:05 pm gives "21:05".
            customView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
            builder.setContent(customView);
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.drawable.radio_notification);
            // Marks the notification as ongoing and keeps it when it is tapped. The close button's
            // radio.action.cancel is the only dismiss action the notification itself provides.
            builder.setAutoCancel(false);
            builder.setContentIntent(clickIntent);
            builder.setOngoing(true);
            builder.setGroup(GROUP_KEY_EMAILS);
            builder.setGroupSummary(true);
            // A ticker is set only for "A" and "P". Other states are posted without one.
            if (playState.equals("A")) {
                builder.setTicker(res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));
            } else if (playState.equals("P")) {
                builder.setTicker(res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
            }

            // The fixed id 1366 means each call replaces the previous notification instead of
            // adding another. A failure here is caught on its own, so it is logged without the
            // outer failure message.
            try {
                startForeground(1366, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            System.out.println("Update Notification Fail");
            e.printStackTrace();
        }
    }
}
