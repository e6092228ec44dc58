/*
 * Reacts to connectivity broadcasts by deciding, from the stored play state, the record state and
 * the pending-restore flag, whether to restart playback. Its static posting helpers all send work
 * to one shared single-thread scheduled executor held by RadioApplication. Each helper wraps a
 * task and passes it to postExecuteSchedule with a millisecond delay and a tag. When the network
 * is down while a restore is pending in state "P", a NetworkTestThread waits three seconds, checks
 * again, and then either restarts playback or marks the restore pending again and posts the
 * failure task.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.settings.AppSettings;

import app.db.CancelTask;
import app.db.NetworkFailNotifier;
import app.db.NetworkUtils;
import app.db.PauseNotifier;
import app.db.PausePhoneTask;
import app.db.PlayFailNotifier;
import app.db.StartRadioTask;
import app.db.StopActionTask;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.RadioApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final int defaultDelay = 0;

    public static void startRadioPlayDefault(Context context) {
        startRadioPlayDelayed(context, 300);
    }

    public static void startRadioPlayDelayed(Context context, int playDelay) {
        try {
            postExecuteSchedule(new StartRadioTask(context), playDelay, "startRadioPlay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped in the idle states S and C, and postNetfailRadioPlay skips them the same way.
     */
    public static void postPlayCantRadio(Context context) {
        if (!isIdleState(context)) {
            postExecuteSchedule(new PlayFailNotifier(context), 300, "playCantRadioPlay");
        }
    }

    public static void postPauseRadio(Context context) {
        postExecuteSchedule(new PauseNotifier(context), defaultDelay, "pauseRadioService");
    }

    public static void postPausePhoneRadio(Context context) {
        postExecuteSchedule(new PausePhoneTask(context), defaultDelay, "pausePhoneRadioService");
    }

    public static void postStopRadioPlay(Context context) {
        postExecuteSchedule(new StopActionTask(context), 300, "stopRadioPlay");
    }

    public static void postNetfailRadioPlay(Context context) {
        if (isIdleState(context)) return;

        postExecuteSchedule(new NetworkFailNotifier(context), defaultDelay, "netfailRadioPlay");
    }

    /**
     * Asks RadioApplication to cancel what it holds under this tag, recreates the executor if it
     * is missing or shut down, then schedules the task. The new future replaces
     * RadioApplication.future, so that field tracks only the newest task. With one thread, tasks
     * run one at a time, so a long task delays later ones past their nominal delay.
     */
    public static void postExecuteSchedule(Runnable runnable, int delay, String tag) {
        System.out.println("-------postExecuteSchedule->"+tag);
        try {
            RadioApplication.cancelFuture(tag);
            ScheduledExecutorService executor = RadioApplication.executor;
            if ((executor == null) || (executor.isShutdown())) {
                RadioApplication.executor = Executors.newSingleThreadScheduledExecutor();
                System.out.println("------newSingleThreadScheduledExecutor");
            }

            RadioApplication.future = RadioApplication.executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the last task posted through postExecuteSchedule is still waiting or running.
     */
    public static boolean isTaskScheduled(Context context) {
        return RadioApplication.future != null && !RadioApplication.future.isDone();
    }

    public static void cancelRadioService(Context context) {
        postExecuteSchedule(new CancelTask(context), defaultDelay, "cancelRadioService");
    }

    /**
     * Any state outside C, S, A and H counts as playing, including unknown codes. A null state
     * throws NullPointerException in the switch.
     */
    public static boolean isPlayingState(Context context){
        String checkPlayState;
        checkPlayState = AppSettings.getPlayState(context);
        switch( checkPlayState ) {
            case "C":
            case "S":
            case "A":
            case "H":
                return false;
            default:
                return true;
        }
    }

    /**
     * Narrower than the non-playing set: A and H are neither idle nor playing by these two tests.
     */
    public static boolean isIdleState(Context context) {
        String checkPlayState;
        checkPlayState = AppSettings.getPlayState(context);
        return ( checkPlayState.equals("S") || checkPlayState.equals("C") ) ;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String checkPlayState = "";
        try {
            checkPlayState = AppSettings.getPlayState(context);
            System.out.println("---playState:"+checkPlayState);
            // While a recording plays, network changes are ignored entirely.
            if( AppSettings.getRecordState(context).equals("R") ) {
                return;
            }

            // With the onlyWiFi preference set, a playing radio is restarted after 300 ms instead
            // of having its fallback network saved.
            if (checkPlayState.equals("P") && AppSettings.getPreferences(context).getBoolean("onlyWiFi", false)) {
                startRadioPlayDelayed(context, 300);
                return;
            }

            if (checkPlayState.equals("P")){
                NetworkUtils.saveFallbackNetworkInfo(context);
                return;
            }


            // After these returns, only states other than P, C, S and A reach the network check
            // below, unless the block above threw part way through.
            if (checkPlayState.equals("C") || checkPlayState.equals("S") || checkPlayState.equals("A") ) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (NetworkUtils.isNetworkConnected(context)) {
                // States T, W and F with a pending restore clear the flag, set the retry count to
                // 1, enable auto-resume and start playback in 300 ms. Message 997 goes to
                // MainActivity whenever the network is connected, whether or not a restore was
                // pending.
                if (( checkPlayState.equals("T") || checkPlayState.equals("W")
                        || checkPlayState.equals("F") ) && AppSettings.isRestorePending(context)) {
                    AppSettings.setRestorePending(context, false);
                    AppSettings.setRetryCount(context, 1);
                    AppSettings.setAutoResume(context, true);
                    startRadioPlayDelayed(context, 300);
                    System.out.println("----------Session 01-------------");
                } else if (checkPlayState.equals("P") && AppSettings.isRestorePending(context)) {
                    AppSettings.setRestorePending(context, false);
                    AppSettings.setRetryCount(context, 1);
                    AppSettings.setAutoResume(context, true);
                    startRadioPlayDelayed(context, 300);
                    System.out.println("----------Session 02-------------");
                }
                MainActivity.sendHandlerMessage(997);
            } else if ( AppSettings.isRestorePending(context) && checkPlayState.equals("P") && !NetworkUtils.isNetworkConnected(context)) {
                try {
                    NetworkTestThread thread;
                    AppSettings.setRestorePending(context, false);
                    AppSettings.setWaitingForNetwork(context, false);
                    thread = new NetworkTestThread(context);
                    thread.start();
                    System.out.println("----------Session 03-------------");
                } catch (Throwable  ez) {
                    ez.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class NetworkTestThread extends Thread {
        public final Context context;

        public NetworkTestThread(Context context) {
            this.context = context;
        }

        /**
         * On success, playback restarts only if the state is not C, S, A or H. On failure, or on
         * any exception here, the pending restore is set again so a later connectivity broadcast
         * can retry, and the network-failure task is posted, which itself does nothing in idle
         * states.
         */
        public final void handleNetworkTestResult(boolean isNetworkConnect) {
            try {
                System.out.println("send NetworkTestingThread."  );
                if (isNetworkConnect) {
                    String checkPlayState = AppSettings.getPlayState(context);
                    if (!checkPlayState.equals("C") && !checkPlayState.equals("S") && !checkPlayState.equals("A") && !checkPlayState.equals("H") ) {
                        AppSettings.setRetryCount(context, 1);
                        AppSettings.setAutoResume(context, true);
                        startRadioPlayDelayed(context, 300);
                    }
                } else {
                    AppSettings.setRestorePending(context, true);
                    postNetfailRadioPlay(context);
                }
            } catch (Exception e) {
                AppSettings.setRestorePending(context, true);
                postNetfailRadioPlay(context);
            }
        }

        @Override
        public void run() {
            try {
                // An interruption during the three-second wait is handled the same way as a lost
                // connection.
                Thread.sleep(3000L);
                if (!NetworkUtils.isNetworkConnected(context)) {
                    handleNetworkTestResult(false);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleNetworkTestResult(false);
                return;
            }
            handleNetworkTestResult(true);
        }
    }
}
