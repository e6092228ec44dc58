/*
 * Turns media-button broadcasts into radio commands. onReceive acts only on ACTION_MEDIA_BUTTON
 * with a key-down event and may beep through beep. It then reads the stored play state and uses it
 * to pause, stop or start playback through NetworkChangeReceiver, or sends next and previous
 * actions to RadioService. In play state "H", pause and stop are deferred through
 * PausePlaybackTask or StopPlaybackTask. Once a key-down has been handled, an ordered broadcast is
 * aborted.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.RadioApplication;

public class RadioMediaButtonReceiver extends BroadcastReceiver {
    
    /**
     * Created by beep on first use and reused for later beeps on this receiver instance; it stays
     * null until then.
     */
    public ToneGenerator toneGenerator;

    /**
     * Plays a short pip for durationMsec only when the bluetoothOperationBeep preference is true
     * (false when unset). Any exception, including one from creating the ToneGenerator, is printed
     * and swallowed, so a beep problem does not stop the key handling.
     */
    public final void beep(Context context, int durationMsec) {
        try {
            if (AppSettings.getPreferences(context).getBoolean("bluetoothOperationBeep", false)) {
                if (toneGenerator == null) {
                    // Uses the music stream at the highest tone volume (100).
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                }
                // startTone returns at once while the tone plays; the receiver passes 250 for the
                // play, pause, stop and hook keys and 500 for next and previous.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, durationMsec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            String intentAction = intent.getAction();
            if (intentAction == null) {
                return;
            }
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // -1 stands for a missing KeyEvent; keyAction is then also -1, so such intents fail
            // the ACTION_DOWN test and are ignored.
            int keyCode = -1;
            int keyAction;
            if (keyEvent != null) {
                keyCode = keyEvent.getKeyCode();
                keyAction = keyEvent.getAction();
            } else {
                keyAction = -1;
            }
            // Only the key-down half of a press is handled, so each press triggers one command
            // rather than two.
            if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON) && keyAction == KeyEvent.ACTION_DOWN) {
                System.out.println("---Receiver bluetooth: ".concat(intentAction));
                // Read once per press. PLAY_PAUSE and HEADSETHOOK pause when it equals "P" and
                // start otherwise, while PAUSE and STOP defer their action when it equals "H".
                String playMode = AppSettings.getPlayState(context);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        System.out.println("---PLAY_PAUSE");
                        beep(context, 250);
                        try {
                            if (playMode.equals("P")) {
                                NetworkChangeReceiver.postPauseRadio(context);
                                System.out.println("---PLAY_PAUSE Pause Bluetooth Control Button.");
                            } else {
                                // The play request is recorded (source 1, requested true) before
                                // playback is started.
                                AppSettings.preparePlay(context);
                                AppSettings.setStartSource(context, 1);
                                AppSettings.setPlayRequested(context, true);
                                NetworkChangeReceiver.startRadioPlayDefault(context);
                                System.out.println("---PLAY_PAUSE Start Bluetooth Control Button.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Unlike PLAY_PAUSE, PLAY starts playback whatever the stored play state is,
                    // and it has no inner catch, so a failure here falls to the outer handler.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        System.out.println("---PLAY");
                        beep(context, 250);
                        AppSettings.preparePlay(context);
                        AppSettings.setStartSource(context, 1);
                        AppSettings.setPlayRequested(context, true);
                        NetworkChangeReceiver.startRadioPlayDefault(context);
                        System.out.println("---Start Bluetooth Control Button.");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        System.out.println("---PAUSE");
                        beep(context, 250);
                        // In state "H" the pause is not posted directly; it is scheduled as a
                        // PausePlaybackTask with 1600 and the tag pauseRadioService. In any other
                        // state it is posted at once.
                        if (playMode.equals("H")) {
                            NetworkChangeReceiver.postExecuteSchedule(new PausePlaybackTask(context), 1600, "pauseRadioService");
                        } else {
                            NetworkChangeReceiver.postPauseRadio(context);
                        }
                        System.out.println("---Pause Bluetooth Control Button.");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        System.out.println("---STOP");
                        beep(context, 250);
                        if (playMode.equals("H")) {
                            // Same deferral as PAUSE, using StopPlaybackTask and the tag
                            // stopRadioPlay.
                            NetworkChangeReceiver.postExecuteSchedule(new StopPlaybackTask(context), 1600, "stopRadioPlay");
                        } else {
                            NetworkChangeReceiver.postStopRadioPlay(context);
                        }
                        System.out.println("---Stop Bluetooth Control Button.");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        System.out.println("---NEXT");
                        beep(context, 500);
                        // An explicit intent for RadioService, limited to this package, that
                        // carries the action string radio.action.gonext.
                        Intent intentNext = new Intent(context, RadioService.class);
                        intentNext.setPackage(context.getPackageName());
                        intentNext.setAction("radio.action.gonext");
                        // On Android O and later the service is started through startForegroundService; older
                        // versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(context, intentNext);
                        } else {
                            context.startService(intentNext);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        System.out.println("---PREVIOUS");
                        beep(context, 500);
                        // Built like the NEXT intent, but with the radio.action.goprev action.
                        Intent intentPrev = new Intent(context, RadioService.class);
                        intentPrev.setPackage(context.getPackageName());
                        intentPrev.setAction("radio.action.goprev");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(context, intentPrev);
                        } else {
                            context.startService(intentPrev);
                        }
                        break;
                    // The headset hook toggles exactly like PLAY_PAUSE: it pauses in play state
                    // "P" and otherwise starts with source 1 and the play request set.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        System.out.println("---HEADSETHOOK");
                        beep(context, 250);
                        try {
                            if (playMode.equals("P")) {
                                NetworkChangeReceiver.postPauseRadio(context);
                                System.out.println("---Pause HEADSETHOOK");
                            } else {
                                AppSettings.preparePlay(context);
                                AppSettings.setStartSource(context, 1);
                                AppSettings.setPlayRequested(context, true);
                                NetworkChangeReceiver.startRadioPlayDefault(context);
                                System.out.println("---Start HEADSETHOOK");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Other key codes run no command, but they still reach the abort below.
                    default:
                        break;
                }
                // Aborting keeps lower-priority receivers from getting the same key-down;
                // abortBroadcast only has effect on ordered broadcasts, hence the check.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
