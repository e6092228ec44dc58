/*
 * Turns media-button broadcasts, such as those from Bluetooth headsets, into radio commands. Play,
 * pause and the headset hook read the stored play state and schedule start or pause tasks through
 * NetworkChangeReceiver, while next and previous go to ChannelRepository. A shared static counter
 * lets only every other broadcast act, and ordered broadcasts are aborted after handling.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.data.ChannelRepository;

import app.settings.AppSettings;

public class MediaButtonReceiver extends androidx.media.session.MediaButtonReceiver {

    /**
     * Counts deliveries across all instances, and a command runs only while it equals 1. The first
     * delivery gives 1 and acts; the second gives 2, is ignored and resets it to 0; the third acts
     * again.
     */
    public static int pressCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Receiver bluetooth");
        pressCount++;
        try {
            // A null action or a missing key event throws NullPointerException, which the outer
            // catch swallows, and the counter reset at the end still runs.
            if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
                KeyEvent keyEvent = intent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        System.out.println("PLAY");
                        if (pressCount == 1) {
                            if (!AppSettings.getPlayState(context).equals("P")) {
                                NetworkChangeReceiver.startRadioPlayDelayed(context, 300);
                                System.out.println("Start Bluetooth Control Button.");
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        System.out.println("PAUSE");
                        if (pressCount == 1) {
                            if (AppSettings.getPlayState(context).equals("P")) {
                                NetworkChangeReceiver.postPauseRadio(context);
                                System.out.println("Pause Bluetooth Control Button.");
                            }
                        }
                        break;
                    // Toggles on the stored state: "P" schedules an immediate pause, and any other
                    // state schedules a start after 300 ms.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        System.out.println("PLAY_PAUSE");
                        try {
                            if (pressCount == 1) {
                                if (AppSettings.getPlayState(context).equals("P")) {
                                    NetworkChangeReceiver.postPauseRadio(context);
                                    System.out.println("Pause Bluetooth Control Button.");
                                } else if (!AppSettings.getPlayState(context).equals("P")) {
                                    NetworkChangeReceiver.startRadioPlayDelayed(context, 300);
                                    System.out.println("Start Bluetooth Control Button.");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        System.out.println("STOP");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        System.out.println("NEXT");
                        if (pressCount == 1)
                            ChannelRepository.nextChannel(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        System.out.println("PREVIOUS");
                        if (pressCount == 1)
                            ChannelRepository.previousChannel(context);
                        break;
                    // Unlike PLAY_PAUSE, the hook starts playback only from state "A". Any state
                    // other than "P" and "A" does nothing.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        System.out.println("HEADSETHOOK");
                        try {
                            if (pressCount == 1) {
                                if (AppSettings.getPlayState(context).equals("P")) {
                                    NetworkChangeReceiver.postPauseRadio(context);
                                    System.out.println("Pause HEADSETHOOK");
                                } else if (AppSettings.getPlayState(context).equals("A")) {
                                    NetworkChangeReceiver.startRadioPlayDelayed(context, 300);
                                    System.out.println("Start HEADSETHOOK");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // Aborting stops lower-priority receivers from getting this ordered broadcast. The
                // check limits the abort to ordered broadcasts, where it has meaning.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so it runs whether or not handling threw, and the counter never
        // stays above 1.
        if (pressCount > 1) {
            pressCount = 0;
        }
    }
}
