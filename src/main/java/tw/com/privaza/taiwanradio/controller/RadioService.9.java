/*
 * Resolves where radio audio comes from and reacts to audio focus changes, inside an Android
 * service. MediaInitThread reads the saved play mode and either takes the local base URL or
 * resolves a remote one through ChannelSyncThread. dispatchResult then turns that outcome into a
 * message code on the static handler, or into a stream fetch that reports to the same handler. The
 * focus listeners read the user's choice for each focus event from cached settings, then pause,
 * stop, mute or keep playback on whichever static player exists, and save the chosen action. The
 * nested classes use handler without a null check, so it must be set before they run.
 */
package tw.com.privaza.taiwanradio.controller;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.os.PowerManager;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.db.ProgramUpdateTask;
import app.db.StreamConfig;
import app.settings.AppSettings;
import app.sync.ChannelSyncThread;
import app.channel.ChannelRepository;

import java.net.UnknownHostException;
import java.util.HashSet;

/**
 * Playback state is held in static fields, so the nested thread, the listeners and outside code
 * all share one copy of the players, handler and flags.
 */
public class RadioService extends Service implements ComponentCallbacks2 {

	/**
	 * Either player may be null; every volume change below checks each one separately and touches
	 * only those that exist.
	 */
	public static Mp3RecordPlayer mediaPlayer = null;

	public static SimpleExoPlayer exoPlayer = null;

	public static Handler handler = null;

	public static boolean isActive = true;
	public static boolean isPlaybackPaused = false;

	public static String backupUrl = null;
	public static String currentTitle = null;

	/**
	 * Always overwritten by dispatchResult before any message is sent, so "MDP" is only the
	 * starting value.
	 */
	public static String playerType = "MDP";

	/**
	 * Guards the writes to delayedFocus and focusFlag made by the focus listener.
	 */
	public final Object focusLock = new Object();
	public Messenger messenger = null;
	public MediaInitThread handlerThread = null;

	public boolean delayedFocus = false;
	/**
	 * True after a transient loss and false after a permanent one; a later gain restores volume
	 * only while this or delayedFocus is set.
	 */
	public boolean focusFlag = false;
	public AudioFocusListener focusListener = null;
	public AudioAttributes audioAttributes = null;
	public AudioFocusRequest focusRequest = null;

	/**
	 * Despite its name, holds the last focus action chosen ("pause", "stop", "mute", "keep" or a
	 * cached string), which is then saved with saveFocusState.
	 */
	public String lastUrl = "";

	public PowerManager.WakeLock wakeLock = null;

	public final HashSet<Short> errorCodes = new HashSet<>();

	public boolean interrupted = false;

	public static class MediaInitThread extends HandlerThread {

		public final RadioService service;

		public MediaInitThread(RadioService service) {
			super("InitMediaPlayerThread");
			this.service = service;
		}

		/**
		 * Replaces HandlerThread's own run, so this thread does one pass of setup work and ends
		 * instead of running a message loop.
		 */
		@Override
		public synchronized void run() {
			String mode = null;
			try {
				// A null mode makes the equals call below throw NullPointerException, which the
				// outer catch treats as a failed initialisation.
				mode = AppSettings.getPlaySource(service);
				// Modes "S" and "M" both report "none.domain", so no remote sync happens, and "R"
				// selects the recording path; any other mode falls through to remote resolution.
				if(mode.equals("S")) {
					System.out.println("---from local mms mdp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("none.domain");
					return;
				}
				else if(mode.equals("R")) {
					System.out.println("---from local record mdp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("R");
					return;
				} else if(mode.equals("M")) {
					System.out.println("---from local mms edp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("none.domain");
					return;
				}
				// A host lookup failure only schedules a retry after 2500 ms; every other
				// exception is rethrown to the outer catch, which marks init and stream as failed.
				try {
					ChannelSyncThread.resolveUrl(service, AppSettings.getChannelUrl(service),
							AppSettings.getDomainName(service), AppSettings.getPlaySource(service));
					System.out.println("---from remote mms mdp/edp");
					dispatchResult(StreamConfig.domainName);
					return;
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					// 取當前頻道的名稱
					String content = currentTitle;
					service.scheduleRetry(2500);
					// A null result makes dispatchResult return at once, so nothing is sent to the
					// handler on this path.
					dispatchResult(null);
					return;
				} catch (Exception e3) {
					System.out.println("---Throwable3-1A");
					e3.printStackTrace();
					throw e3;
				}
			} catch (Exception e4) {
				System.out.println("---Throwable4A");
				e4.printStackTrace();
				System.out.println("Fail A.............................");
				if (e4.getClass().getName().equals("---java.lang.UnsatisfiedLinkError")) {
					handleNativeLoadError(service);
				}
				AppSettings.setInitFailed(service, true);
				AppSettings.setStreamFailed(service, true);
				NetworkUtils.reset(service);
				NetworkChangeReceiver.notifyInitFailed(service);
				// Interrupts this same thread before the final no-op dispatch.
				interrupt();
				dispatchResult(null);
				return;
			}
		}

		/**
		 * Maps the resolved source to a handler message: code 100 for the EDP player, 200 for MDP,
		 * and 220 for a recording whose media type is 2. Any other result string is taken as a
		 * domain, so the stream URL is fetched first and that fetch is given the code. If the
		 * player type is neither EDP nor MDP, nothing is sent.
		 */
		public final void dispatchResult(String result) {
				if (result == null) {
					System.out.println("---isCancelled!");
					return;

				} else {

					playerType = getPlayerType(service);

					if (playerType.equals("EDP")) {

						// 來源為本機，不要進行MMS網址同步
						if(result.equals("none.domain")) {

							handler.sendEmptyMessage(100);

						} else {// 來源為MMS網址，進行MMS網址同步

							ChannelSyncThread.fetchStreamUrl(service, handler, 100);

						}

					} else if (playerType.equals("MDP")) {

						// 來源為本機，不要進行MMS網址同步
						// 讀取錄音檔的判斷
						if (result.equals("R")) {
							// Example: mode "R" with media type 2 sends 220; with any other media
							// type it sends 200, the same code as a local stream.
							if (AppSettings.getRecorderPathState(service) == 2) {
								handler.sendEmptyMessage(220);
							} else {
								handler.sendEmptyMessage(200);
							}
						} else if (result.equals("none.domain")) {

							handler.sendEmptyMessage(200);

						} else {// 來源為MMS網址，進行MMS網址同步

							ChannelSyncThread.fetchStreamUrl(service, handler, 200);
						}

					}

				}

		}
	}

	/**
	 * Listener that tracks loss kind in focusFlag, so that a gain after a permanent loss leaves
	 * the player silent.
	 */
	public class AudioFocusListener2 extends AudioFocusListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			System.out.println("AUDIOFOCUS -> " + focusChange);
			boolean movilMidOrLow = false;
			String osType = AppSettings.getPlayState(getApplicationContext());
			// Service types S, C and A set this flag, which disables the full and transient loss
			// branches; their focus events fall through to the later checks.
			if (osType.equals("S") || osType.equals("C")
					|| osType.equals("A")) {
				movilMidOrLow = true;
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS
					&& !movilMidOrLow) {
				synchronized (focusLock) {
					focusFlag = false;
					delayedFocus = false;
				}
				// The setting defaults to "pause". An unknown value leaves lastUrl as it was, and
				// that old value is saved again.
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusLong", "pause")) {
					case "pause" :
						lastUrl = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						lastUrl = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" : lastUrl = "keep";
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					&& !movilMidOrLow) {
				synchronized (focusLock) {
					focusFlag = true;
					delayedFocus = false;
				}
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusShortly", "pause")) {
					case "pause" :
						lastUrl = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						lastUrl = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" :
						lastUrl = "keep";
						try {
							final int[] ids = ChannelRepository.getAlarmIds(getApplicationContext());
							// With "keep", playback continues, and a ProgramUpdateTask built from
							// the alarm ids runs after 3000 ms on the shared handler.
							handler.postDelayed(new ProgramUpdateTask(AudioFocusListener2.this, ids), 3000);
						} catch (Exception e) {e.printStackTrace();}
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
					&& osType.equals("P")) {// P版
				synchronized (focusLock) {
					focusFlag = true;
					delayedFocus = false;
				}
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audioFocusIntermittent", "mute")) {
					case "keep" : lastUrl = "keep";
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (delayedFocus || focusFlag) {
					synchronized (focusLock) {
						delayedFocus = false;
						focusFlag = false;
					}
					lastUrl = AppSettings.getPreferences(getApplicationContext()).getString("audioFocusAction", "");
					switch (lastUrl) {
						case "pause" :
							// Only service type H restarts playback, 300 ms after a paused gain.
							// The volume is restored to full below whatever the action was.
							if (!osType.equals("P") && osType.equals("H")) {
								NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
							}
							break;
						case "stop" :
						case "keep" : break;
					}
					try {
						if (mediaPlayer != null) {
							mediaPlayer.setVolume(1.0f, 1.0f);
						}
						if (exoPlayer != null) {
							exoPlayer.setVolume(1.0f);
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK O");
			} else {
				System.out.println("UNKNOWN AUDIOFOCUS O");
			}
		}

	}

	/**
	 * Same per-event choices as AudioFocusListener2, but it never touches focusFlag or
	 * delayedFocus. As a result, every gain, including transient ones, restores full volume and
	 * saves the action it read.
	 */
	public final class LegacyAudioFocusListener extends AudioFocusListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			boolean movilMidOrLow = false;
			String osType = AppSettings.getPlayState(getApplicationContext());
			if (osType.equals("S") || osType.equals("C")
					|| osType.equals("A")) {
				movilMidOrLow = true;
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !movilMidOrLow) {
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusLong", "pause")) {
					case "pause" :
						lastUrl = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						lastUrl = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" : lastUrl = "keep";
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && !movilMidOrLow) {
				switch (AppSettings.getPreferences(getApplicationContext())
						.getString("audiofocusShortly", "pause")) {
					case "pause" :
						lastUrl = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						lastUrl = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" :
						lastUrl = "keep";
						try {
							final int[] ids = ChannelRepository.getAlarmIds(getApplicationContext());
							// Runs 3000 ms later on the handler and cancels only the first alarm
							// id, so it expects the array to hold at least one id at that point.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ChannelRepository.cancelAlarm(getApplicationContext(), ids[0]);
								}
							}, 3000);
						} catch (Exception e) {e.printStackTrace();}
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (osType.equals("P") && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				switch (AppSettings.getPreferences(getApplicationContext())
						.getString("audioFocusIntermittent", "mute")) {
					case "keep" : lastUrl = "keep";
						break;
					case "mute" :
						try {
							lastUrl = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
				}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
					|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
				lastUrl = AppSettings.getPreferences(getApplicationContext()).getString("audioFocusAction", "");
				switch (lastUrl) {
					case "pause" :
						if (!osType.equals("P") && osType.equals("H")) {
							NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
						}
						break;
					case "stop" :
					case "keep" : break;
				}
				try {
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(1.0f, 1.0f);
					}
					if (exoPlayer != null) {
						exoPlayer.setVolume(1.0f);
					}
				} catch (Exception e) {e.printStackTrace();}
				AppSettings.saveFocusState(getApplicationContext(), lastUrl);
				System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
			}
			else System.out.println("UNKNOWN AUDIOFOCUS");
		}
	}

	/**
	 * Empty base type, so a field can hold either listener and register it with AudioManager.
	 */
	public static abstract class AudioFocusListener
			implements AudioManager.OnAudioFocusChangeListener {
	}

}
