/*
 * Drives the app end to end under Robolectric through the Phone helper, with a RadioServer stub
 * started before and stopped after each test. Alarms are read from ShadowAlarmManager: armed()
 * maps each scheduled intent's first category to its trigger time, and fire() sends the
 * PendingIntent with a given category as the system would. The keys the tests expect are a day tag
 * from alarmCategory plus the alarm's createDate for weekly alarms, "once" plus createDate for an
 * alarm with no days, and "sleepOnce" for the stop of the sleep timer or of an alarm's play time.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.data.ChannelRepository;
import app.db.AlarmItem;
import app.db.FavoriteDao;
import app.settings.AppSettings;
import stubs.server.RadioServer;

/** Wake-up alarms and the sleep timer, from the screens to AlarmManager and back. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Indexed like the week boxes, Monday at 0, as the day arithmetic in the first test relies on.
     */
    private final String[] tags = ctx.getResources().getStringArray(R.array.alarmCategory);
    private RadioServer server;

    @Before
    public void up() throws Exception {
        // A fresh stub per test, stopped in down, so no server outlives its test.
        server = new RadioServer().start();
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void weeklyAlarmFromTheScreenIsArmedForItsNextDaysAndFollowsEditSwitchAndDelete() {
        Phone phone = returningUser();
        nav(phone, R.id.nav_alarm_play);
        phone.run(0.2);
        AlarmMainActivity list = (AlarmMainActivity) phone.top();
        ((ViewGroup) list.listView.getParent()).getChildAt(1).performClick();
        phone.run(0.2);
        AlarmSettingNewActivity add = (AlarmSettingNewActivity) phone.top();
        LocalDateTime now = LocalDateTime.now();
        add.hourPicker.setValue(now.getHour());
        add.minutePicker.setValue(now.getMinute());
        // getValue is 1 for Monday, so Monday gives today = 0, and Sunday gives 6 with tomorrow
        // wrapping to (6+1)%7 = 0.
        int today = now.getDayOfWeek().getValue() - 1, tomorrow = (today + 1) % 7;
        CheckBox[] boxes = {add.mondayCheckBox, add.tuesdayCheckBox, add.wednesdayCheckBox, add.thursdayCheckBox,
                add.fridayCheckBox, add.saturdayCheckBox, add.sundayCheckBox};
        boxes[today].performClick();
        boxes[tomorrow].performClick();
        shadowOf(add).clickMenuItem(R.id.alarmSave);
        // The only alarm's createDate is the suffix of each of its category keys.
        long created = ChannelRepository.getAllAlarms(ctx).get(0).createDate;
        // this minute has begun: today's firing is a week on, tomorrow's is tomorrow
        Map<String, Long> armed = armed();
        assertEquals(2, armed.size());
        // For example, on Wednesday at 10:15:40, the Wednesday key fires next Wednesday at
        // 10:15:00 and the Thursday key fires tomorrow at 10:15:00.
        assertEquals((Long) at(now, 7), armed.get(tags[today] + created));
        assertEquals((Long) at(now, 1), armed.get(tags[tomorrow] + created));

        phone.resumeTop().run(0.2);
        // Locale.US and %02d give the list's form, e.g. 7:05 becomes "07:05".
        String time = String.format(Locale.US, "%02d:%02d", now.getHour(), now.getMinute());
        assertTrue(phone.texts().toString(), phone.texts().contains(time));
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        phone.run(0.2);
        AlarmSettingActivity edit = (AlarmSettingActivity) phone.top();
        // Unticking today leaves only tomorrow, and the repeat text must name that day's box.
        edit.weekBoxes[today].performClick();
        String repeat = ((TextView) edit.findViewById(R.id.textViewRepeatDesc)).getText().toString();
        assertTrue(repeat, repeat.contains(((TextView) edit.weekBoxes[tomorrow]).getText()));
        shadowOf(edit).clickMenuItem(R.id.alarmSave);
        // Map.of equality demands exactly one armed firing, so saving must also cancel today's.
        assertEquals(Map.of(tags[tomorrow] + created, at(now, 1)), armed());

        phone.resumeTop().run(0.2);
        // armed() is checked right after the click, so the switch cancels or arms within the click
        // itself.
        list.listView.getChildAt(0).findViewById(R.id.alarmStateLayout).performClick();
        assertEquals(Map.of(), armed());
        phone.run(0.2);
        list.listView.getChildAt(0).findViewById(R.id.alarmStateLayout).performClick();
        assertEquals(Map.of(tags[tomorrow] + created, at(now, 1)), armed());

        // A long press asks for confirmation, and its positive button deletes the alarm.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, list.listView.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(0.2);
        assertEquals(Map.of(), armed());
        assertEquals(0, ChannelRepository.getAllAlarms(ctx).size());
        assertFalse(phone.texts().contains(time));
    }

    @Test
    public void firedAlarmPlaysItsChannelTurnsOneShotOffAndStopsWhenItsPlayTimeEnds() {
        Phone phone = returningUser();
        // No days makes it a one-shot armed under "once" plus its createDate.
        AlarmItem alarm = alarm("", "true");
        // The reset broadcast arms every enabled alarm.
        ctx.sendBroadcast(new Intent(ctx.getString(R.string.custom_boot_receiver_action)).setPackage(ctx.getPackageName()));
        phone.run(0.2);
        // Read before firing so the rise can be seen later.
        int volume = ChannelRepository.getVolume(ctx)[0];

        fire("once" + alarm.createDate);
        long fired = System.currentTimeMillis();
        phone.run(1);
        assertNotNull(phone.runningService());
        assertEquals("TW0102", AppSettings.getChannelId(ctx));
        assertEquals("false", ChannelRepository.getAlarm(ctx, alarm.id).state);
        long stop = armed().get("sleepOnce");
        // With playTimes "1", the stop is expected 60 s after firing, allowing 2 s either way.
        assertTrue(stop >= fired + 60_000 - 2_000 && stop <= fired + 60_000 + 2_000);
        // Waits at most 120 steps of 0.25 s, 30 s of run time, for the volume to rise.
        for (int i = 0; i < 120 && ChannelRepository.getVolume(ctx)[0] <= volume; i++) phone.run(0.25);
        assertTrue(ChannelRepository.getVolume(ctx)[0] > volume);

        fire("sleepOnce");
        phone.run(0.5);
        assertNull(phone.runningService());
        assertEquals("C", AppSettings.getPlayState(ctx));
        String[] recorded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                ctx.getString(R.string.recorder_folder)).list();
        // recorderEnabled is "true", so exactly one file, named after the channel id and an
        // underscore, must be left.
        assertTrue(recorded.length == 1 && recorded[0].startsWith("TW0102_"));
    }

    @Test
    public void anAlarmsRecordingOnExoPlayerHoldsWhatItPlayed() throws Exception {
        double seconds = alarmRecordingSeconds("TW0102");
        assertTrue("seconds of MP3: " + seconds, seconds >= 10);
    }

    @Test
    public void anAlarmsRecordingOnVitamioHoldsWhatItPlayed() throws Exception {
        double seconds = alarmRecordingSeconds("TW0201");
        assertTrue("seconds of MP3: " + seconds, seconds >= 10);
    }

    /** The seconds of MP3 that a weekly alarm with Record on leaves after playing this favourite for 20 s. */
    private double alarmRecordingSeconds(String channel) throws Exception {
        Phone phone = returningUser();
        // returningUser adds only TW0102, so another channel is made a favourite here.
        FavoriteDao.addRadioChannel(ctx, ChannelRepository.getRadioChannel(ctx, channel));
        AlarmItem alarm = alarm(tags[0], "true");
        alarm.channelId = channel;
        ChannelRepository.updateAlarm(ctx, alarm);
        ctx.sendBroadcast(new Intent(ctx.getString(R.string.custom_boot_receiver_action)).setPackage(ctx.getPackageName()));
        phone.run(0.2);
        fire(tags[0] + alarm.createDate);
        // Plays 20 s; the callers ask for 10 s of MP3, leaving the rest as margin for start-up.
        phone.run(20);
        fire("sleepOnce");
        phone.run(0.5);
        // Assumes the folder holds just this one recording.
        return RecordingTest.seconds(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                ctx.getString(R.string.recorder_folder)).listFiles()[0]);
    }

    @Test
    public void sleepTimerDialogArmsAndResetsTheTimerAndItsEndStopsTheRadio() {
        Phone phone = returningUser();
        ExpandableListView stations = phone.top().findViewById(R.id.channelExpandableListView);
        stations.expandGroup(0);
        phone.run(0.2);
        // With group 0 expanded, its header is at flat position 0, so its first child is at 1.
        int flat = stations.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        stations.performItemClick(stations.getChildAt(flat), flat, 0);
        phone.run(1);
        assertNotNull(phone.runningService());

        MainActivity main = (MainActivity) phone.top();
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        nav(phone, R.id.nav_sleep_timer);
        // "15" is fifteen minutes: the end is expected 900000 ms after OK, allowing 2 s either
        // way.
        click(phone.screen(), "15");
        long set = System.currentTimeMillis();
        phone.screen().findViewById(R.id.sleep_btn_ok).performClick();
        phone.run(0.2);
        long end = armed().get("sleepOnce");
        assertTrue(end >= set + 15 * 60_000 - 2_000 && end <= set + 15 * 60_000 + 2_000);
        // %tT prints the end as hours, minutes and seconds, the way the screen must show it.
        assertTrue(phone.texts().contains(String.format(Locale.US, "%tT", end)));

        nav(phone, R.id.nav_sleep_timer);
        phone.screen().findViewById(R.id.sleep_btn_reset).performClick();
        phone.run(0.2);
        assertNull(armed().get("sleepOnce"));
        assertFalse(phone.texts().contains(String.format(Locale.US, "%tT", end)));

        nav(phone, R.id.nav_sleep_timer);
        click(phone.screen(), "15");
        phone.screen().findViewById(R.id.sleep_btn_ok).performClick();
        fire("sleepOnce");
        phone.run(0.5);
        assertNull(phone.runningService());
        assertEquals("C", AppSettings.getPlayState(ctx));
    }

    @Test
    public void backedUpAlarmsComeBackTheSameAndArmed() {
        Phone phone = returningUser();
        AlarmItem weekly = alarm(tags[0] + "," + tags[3], "true");
        // A disabled one-shot, which the restore must bring back but leave unarmed.
        alarm("", "false");
        // Taken before the backup, so the restore must bring back every field, createDate
        // included.
        List<String> saved = serialized();
        File file = new File(ctx.getFilesDir(), "alarms.bak");
        nav(phone, R.id.nav_backup_alarms);
        phone.pick(Uri.fromFile(file));
        phone.run(0.2);
        assertTrue(file.length() > 0 && click(phone.screen(), "OK"));
        // Cancels and deletes everything, so whatever is armed afterwards comes from the restore.
        AlarmSettingActivity.cancelAlarms(ctx, tags);
        SQLiteDatabase db = ChannelRepository.openAlarmDatabase(ctx);
        db.delete("Alarm", null, null);
        db.close();
        assertEquals(Map.of(), armed());

        nav(phone, R.id.nav_restore_alarms);
        phone.pick(Uri.fromFile(file));
        phone.run(0.2);
        assertTrue(click(phone.screen(), "OK"));
        phone.run(0.5);
        assertEquals(saved, serialized());
        assertEquals(List.of(tags[0] + weekly.createDate, tags[3] + weekly.createDate),
                new ArrayList<>(new TreeMap<>(armed()).keySet()));
        assertEquals(AlarmMainActivity.class, phone.top().getClass());
    }

    @Test
    public void armedAlarmsPassTheStartCheckAndBootAndUpgradeArmTheOthers() {
        AlarmItem armedOne = alarm(tags[2], "true");
        // Armed before launch, so the start check finds nothing missing and must not send the
        // reset broadcast.
        AlarmSettingActivity.scheduleAlarms(ctx, tags);
        AppSettings.getPreferences(ctx).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch().run(0.5);
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(ctx.getString(R.string.custom_boot_receiver_action).equals(sent.getAction()));
        }

        // Stored but not armed, so only the boot broadcast can arm it.
        AlarmItem missed = alarm(tags[4], "true");
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(0.2);
        assertEquals(Set.of(tags[2] + armedOne.createDate, tags[4] + missed.createDate), armed().keySet());

        AppSettings.getPreferences(ctx).put("alarmHour", "6");
        AppSettings.getPreferences(ctx).put("alarmMinute", "45");
        AppSettings.getPreferences(ctx).put("alarmWeek", tags[6]);
        AppSettings.getPreferences(ctx).put("alarmChannelID", "TW0102");
        // The preference keys are spelled as the upgrade code reads them; together they describe
        // one alarm from the old settings.
        AppSettings.getPreferences(ctx).put("ararmState", "true");
        phone.deliver(new Intent(ctx, UpgradeActivity.class)).run(0.2);
        // Index 2 is the third alarm, the one the upgrade made from these preferences.
        AlarmItem old = ChannelRepository.getAllAlarms(ctx).get(2);
        assertEquals("6|45|" + tags[6] + "|TW0102|true", String.join("|", old.hour, old.minute, old.week, old.channelId, old.state));
        assertNotNull(armed().get(tags[6] + old.createDate));
        // opened again before the user has left it: the old alarm is not stored twice
        phone.deliver(new Intent(ctx, UpgradeActivity.class)).run(0.2);
        assertEquals(3, ChannelRepository.getAllAlarms(ctx).size());
    }

    /** A returning user on the station list, the announcement closed, with one favourite station. */
    private Phone returningUser() {
        AppSettings.getPreferences(ctx).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch().run(1);
        // Waits up to 40 steps of 0.25 s, 10 s, for the channel sync to bring TW0102, then closes
        // each "OK" dialog until none is left.
        for (int i = 0; i < 40 && ChannelRepository.getRadioChannel(ctx, "TW0102") == null; i++) phone.run(0.25);
        while (click(phone.screen(), "OK")) phone.run(0.2);
        FavoriteDao.addRadioChannel(ctx, ChannelRepository.getRadioChannel(ctx, "TW0102"));
        return phone;
    }

    private AlarmItem alarm(String week, String state) {
        AlarmItem item = new AlarmItem();
        item.hour = "7";
        item.minute = "30";
        item.week = week;
        item.channelId = "TW0102";
        item.state = state;
        item.wifiEnabled = "false";
        item.recorderEnabled = "true";
        item.playTimes = "1";
        item.volume = "9";
        // nanoTime gives each alarm in a test its own createDate, and with it its own category
        // keys.
        item.createDate = System.nanoTime();
        // The insert's row id, kept so the alarm can be read back or updated.
        item.id = (int) ChannelRepository.insertAlarmItem(ctx, item);
        return item;
    }

    private List<String> serialized() {
        List<String> all = new ArrayList<>();
        for (AlarmItem item : ChannelRepository.getAllAlarms(ctx)) all.add(item.serialize());
        return all;
    }

    private static void nav(Phone phone, int item) {
        ((MainActivity) phone.top()).navigationView.getMenu().performIdentifierAction(item, 0);
    }

    /** The AlarmManager's alarms by their intent's category, with their trigger times. */
    private Map<String, Long> armed() {
        // Only each intent's first category is used, and a repeated category keeps the last
        // alarm's time.
        Map<String, Long> armed = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed.put(shadowOf(alarm.operation).getSavedIntent().getCategories().iterator().next(), alarm.getTriggerAtMs());
        }
        return armed;
    }

    /** The system's firing of the alarm with this category: its broadcast is sent. */
    private void fire(String category) {
        // Sends only the first match, and a failed send becomes a test failure.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasCategory(category)) {
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("not armed: " + category);
    }

    /**
     * Same hour and minute with zero seconds, days later, in the system zone: Wednesday 10:15:40
     * with 1 becomes Thursday 10:15:00 in epoch ms.
     */
    private static long at(LocalDateTime now, int days) {
        return now.toLocalDate().plusDays(days).atTime(now.getHour(), now.getMinute())
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Depth-first search for a shown TextView, Buttons included, whose text matches exactly; it
     * clicks the first one found and returns false when none matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
