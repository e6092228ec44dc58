/*
 * Builds and posts this service's foreground media notification from the play state and recorder
 * state stored in AppSettings. On Android O and later it sets up a channel and passes the work to
 * a Resources overload of updateNotification. Older versions build a RemoteViews layout here. Each
 * button on that layout gets a PendingIntent that sends an action string back to this service, and
 * the result is posted with startForeground. The play-state letter picks the text and decides
 * which of play/pause, prev/next and record get an action, and recorder state "R" always disables
 * recording.
 */
package tw.com.privaza.taiwanradio.controller;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.widget.RemoteViews;

import java.util.Calendar;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;

/**
 * Because it implements ComponentCallbacks2, the service can also receive the system's memory-trim
 * callbacks in addition to the normal Service lifecycle.
 */
public class RadioService extends Service implements ComponentCallbacks2 {
	public final Object lock = new Object();
	public Messenger messenger=null;
	public PlayerController handlerThread=null;

	public boolean delayedFocus=false;

	public String lastUrl="";
	/**
	 * Declared static, so a single Handler is shared by every instance of the service.
	 */
	public static Handler handler;
	public static String playerType="MDP";
	public ComponentName mediaButtonComponent=null;

	public NotificationChannel notificationChannel=null;

	/**
	 * Safe to call repeatedly: every call rebuilds the whole notification from the stored states
	 * and does not patch the previous one, so the notification always matches AppSettings at the
	 * moment of the call.
	 */
	public final void updateNotification() {
		// get resources for localization
		Resources res = this.getResources();
		int smallIcon=R.drawable.radio_notification;
		// The channel is created before the Resources overload runs, because on Android O and
		// later a notification posted to a channel that doesn't exist is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel2();
			updateNotification(res);
		}else{
			// Any exception from here to the end of the builder setup falls to the outer catch,
			// which logs and returns without posting, so the old notification stays on screen.
			try{
				String channelId2="";
				String groupName=res.getString(R.string.notif_group);
				// The channel id is the app name with a fixed suffix, for example an app name
				// "Radio" gives "Radio_10001".
				channelId2=String.format("%s_10001",getString(R.string.app_name));
				f.i.b.i_2 mBuilder = new f.i.b.i_2(getApplicationContext(), channelId2);

				RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
				// Each request code is the current time in milliseconds cast to int, which keeps
				// only the low 32 bits. It is re-read before every PendingIntent so that the codes
				// usually differ. Intents with different actions stay distinct PendingIntents even
				// if two codes collide.
				int m_pendingrequest=(int) System.currentTimeMillis();
				Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK is required because the activity is launched from outside an activity
				// context. SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity
				// forward and does not stack a second copy.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// With FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists has its
				// extras replaced, so older notifications never fire stale data.
				PendingIntent Notificationt_pendingIntent = PendingIntent.getActivity(getApplicationContext(),m_pendingrequest,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				// add intent for stop event
				Intent notiticon = new Intent(getApplicationContext(), RadioService.class);
				notiticon.setAction("radio.action.cancel");
				// The same bundle, with fromNotify=true under the key "initFlags", is attached to
				// every service intent, so each request sent from the notification can be told
				// apart from requests sent by the app.
				Bundle mmBundle=new Bundle();
				mmBundle.putBoolean("fromNotify",true);
				notiticon.putExtra("initFlags", mmBundle);
				m_pendingrequest=(int) System.currentTimeMillis();
				// Unlike most intents here, this one and prev/next are created with the service
				// itself as context and not the application context. Both work, because getService
				// only needs a Context to resolve the component.
				PendingIntent pendingStopIntent = PendingIntent.getService(this, m_pendingrequest, notiticon, PendingIntent.FLAG_UPDATE_CURRENT);
				// add intent for pause stream event
				Intent notiticon2 = new Intent(getApplicationContext(), RadioService.class);
				// Left without an action here. Each state branch below sets it to either
				// "radio.action.start" or "radio.action.pause", depending on whether the stream is
				// stopped or running.
				notiticon2.putExtra("initFlags", mmBundle);

				// Its action is set only inside the branches, to stoprecorder or startrecorder.
				// Where neither applies it is never wrapped in a PendingIntent.
				Intent notiticon4 = new Intent(getApplicationContext(), RadioService.class);
				notiticon4.putExtra("initFlags", mmBundle);

				// The prev and next intents always have fixed actions. Whether they are attached
				// depends on the state branch and on hasMultipleSources().
				Intent notiticon5 = new Intent(getApplicationContext(), RadioService.class);
				notiticon5.putExtra("initFlags", mmBundle);
				notiticon5.setAction("radio.action.goprev");

				Intent notiticon6 = new Intent(getApplicationContext(), RadioService.class);
				notiticon6.putExtra("initFlags", mmBundle);
				notiticon6.setAction("radio.action.gonext");

				// Both states are single-letter strings. The play state chooses the branch below,
				// and recorder state "R" forces the record button into its disabled look in every
				// branch.
				String actstate = AppSettings.getPlayState(getApplicationContext());
				String reactstate=AppSettings.getRecordState(getApplicationContext());
				PendingIntent pendingStartIntent = null;
				PendingIntent pendingStart3Intent = null;
				PendingIntent pendingStartPrev=null;
				PendingIntent pendingStartNext=null;
				// State "A" is stopped: the button shows the play icon and sends "start", the text
				// is the play_pause string plus the station title, and prev and next are disabled.
				if (actstate.equals("A")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// This recorder block repeats in almost every branch. "R" disables recording.
					// Otherwise a running recorder offers a stop action, and a stopped recorder
					// gets the disabled icon with a null intent, except in state "P".
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				} else if (actstate.equals("F")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.network_unavailabl));
					contentView.setImageViewResource(R.id.noti_record,R.drawable.mediarecord_disable2);
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				} else if (actstate.equals("W")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.only_wifi_hitmsg));
					contentView.setImageViewResource(R.id.noti_record,R.drawable.mediarecord_disable2);
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else if (actstate.equals("P")){
					int updateIcon = R.drawable.mediapause2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.pause");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					//Now is running
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// Prev and next are enabled only when the recorder state is not "R" and
					// hasMultipleSources() returns true. Otherwise they keep the disabled icons
					// set just above and have no PendingIntent.
					if(!reactstate.equals("R") &&
							hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, notiticon5,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, notiticon6,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							// Only the playing state offers to start a recording. The other
							// branches can only stop a running recorder or show the disabled icon.
							notiticon4.setAction("radio.action.startrecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
						}
					}
				}else if (actstate.equals("B")){
					// State "B" (play_buffereing text) keeps the pause button live and uses the
					// same prev/next rule as "P". It cannot start a recording.
					int updateIcon = R.drawable.mediapause2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.pause");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					//Now is running
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_buffereing));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(!reactstate.equals("R") &&
							hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, notiticon5,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, notiticon6,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							// When nothing is recording, this branch never builds a record
							// PendingIntent, so pendingStart3Intent keeps its initial null.
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
				}else if (actstate.equals("H")){
					// State "H" is stopped after the play_pause text followed by audio_focus_lost.
					// It uses the same button setup as "A".
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + res.getString(R.string.audio_focus_lost));
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else if (actstate.equals("T")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					// The text keeps only the part of the station title before the first "-",
					// joined to play_can_not with a colon. For example, "ABC-News" gives "ABC:"
					// followed by that string, and a title with no "-" is used whole.
					contentView.setTextViewText(R.id.noti_text, String.format("%s:%s",AppSettings.getChannelName(getApplicationContext()).split("-")[0],res.getString(R.string.play_can_not)));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// Unlike "P" and "B", this check ignores the recorder state, so prev and next
					// stay usable in state "T" even while the recorder state is "R".
					if( hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, notiticon5,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, notiticon6,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
				}else if (actstate.equals("R")){
					// State "R" shows only the textview_playstate_title string, with no station
					// name, and every navigation button is disabled.
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, String.format("%s",res.getString(R.string.textview_playstate_title)));

					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
							pendingStart3Intent = null;
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else{
					// Any letter not matched above ends up here. It is treated as stopped, and the
					// fixed text "UNKNOWN State" is appended to play_pause.
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					notiticon2.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon2, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + "UNKNOWN State");
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							notiticon4.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, notiticon4,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
							pendingStart3Intent = null;
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}

				// Prev, next and record receive whatever their branch left, which is null where
				// the button was drawn disabled. Stop and the layout click are always bound.
				contentView.setOnClickPendingIntent(R.id.noti_layout, Notificationt_pendingIntent);
				contentView.setOnClickPendingIntent(R.id.noti_stop, pendingStopIntent);
				contentView.setOnClickPendingIntent(R.id.noti_prev, pendingStartPrev);
				contentView.setOnClickPendingIntent(R.id.noti_pause, pendingStartIntent);
				contentView.setOnClickPendingIntent(R.id.noti_next, pendingStartNext);
				contentView.setOnClickPendingIntent(R.id.noti_record,pendingStart3Intent);

				// The title and time fields are filled after the state-specific fields. They do
				// not depend on the branch.
				contentView.setTextViewText(R.id.noti_title, res.getString(R.string.app_name));
				// The format produces a 24-hour hour and minute from one Calendar argument, reused
				// through "<". For example, 9:05 pm gives "21:05".
				contentView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
				// The layout, the current timestamp, smallIcon, the group name and the same launch
				// PendingIntent used for the layout click are all passed to the builder here.
				mBuilder.d(contentView);
				mBuilder.n(System.currentTimeMillis());
				mBuilder.j(1);
				mBuilder.m(1);
				mBuilder.k(smallIcon);
				mBuilder.c(false);
				mBuilder.e(Notificationt_pendingIntent);
				mBuilder.i(true);
				mBuilder.g(groupName);
				mBuilder.h(true);
				// playngch is built and handed to l only for states "A" and "P". All other states
				// skip that call.
				String playngch;
				if(actstate.equals("A")){
					playngch = res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext());
					mBuilder.l(playngch);
				}else if(actstate.equals("P")){
					playngch = res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext());
					mBuilder.l(playngch);
				}
				// startForeground is given its own try, so a failure there only prints the stack
				// trace and does not also log "Update Notification Fail". The same id 1366 is
				// reused, so each call replaces the earlier notification.
				try {
					startForeground(1366, mBuilder.a());
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}catch(Exception ex) {
				System.out.println("Update Notification Fail");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Declares no members of its own, so any concrete subclass must supply onAudioFocusChange from
	 * AudioManager.OnAudioFocusChangeListener.
	 */
	public abstract static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	}
}
