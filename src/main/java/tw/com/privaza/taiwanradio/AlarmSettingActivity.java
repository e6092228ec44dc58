/*
 * Edit screen of one stored alarm (extra "_id"), on the layout of AlarmSettingNewActivity, and the
 * app's alarm scheduler. Alarms are set with AlarmManager.setAlarmClock as broadcasts to
 * TimerBroadcastReceiver: a one-time alarm with category "once"+createDate and request code 499,
 * a weekly alarm once per chosen weekday with category weekTag+createDate and request code 399
 * (extras AlarmFlag, AlarmOnce and _id), and the sleep timer with category "sleepOnce" and request
 * code 299. WelcomeActivity looks these up and MainActivity cancels the sleep timer by the same
 * identity. Only the next firing of each is set; TimerBroadcastReceiver's reset broadcast makes
 * AlarmResetReceiver schedule the following one.
 */
package tw.com.privaza.taiwanradio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.data.ChannelRepository;
import app.db.AlarmItem;
import app.db.CalendarAlarm;
import app.db.FavoriteDao;
import app.ui.AlarmSettingOptionCheckListener;
import app.ui.AlarmSettingSecondSeekBarListener;
import app.ui.AlarmSettingSeekBarListener;
import app.ui.AlarmSettingStateCheckListener;
import app.ui.AlarmSettingYesNoCheckListener;

import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.TimerBroadcastReceiver;

import util.ThemeHelper;

/**
 * The screen state lives in the public view fields below, and the listener classes from app.ui are
 * given this activity. The static scheduler methods use none of these fields and take their
 * context and weekTags as arguments.
 */
public class AlarmSettingActivity extends AppCompatActivity {

    /**
     * Category tags for Monday to Sunday from R.array.alarmCategory. Index i must name the same
     * day as weekBoxes[i] and as the names in showRepeat. Each tag is stored in AlarmItem.week and
     * is also prefixed to createDate to form a PendingIntent category.
     */
    public String[] weekTags;
    /**
     * saveAlarm overwrites this object's fields in place and stores it back, so its id and
     * createDate carry over.
     */
    public AlarmItem alarmItem;
    /**
     * Spinner rows follow this list by index, and saveAlarm reads the channel id from the selected
     * position.
     */
    public ArrayList<FavoriteChannel> favoriteChannels;

    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    /** The on/off box; its text shows the state. */
    public CheckBox alarmStateCheckBox;
    /** The turn-Wi-Fi-on box; its text shows yes or no. */
    public CheckBox autoWifiCheckBox;
    /** The record box; its text shows yes or no. */
    public CheckBox autoRecorderCheckBox;
    /** Play time label, in minutes; saved from its text. */
    public TextView playTimeText;
    /** Volume label; saved from its text. */
    public TextView volumeText;
    public SeekBar playTimeSeekBar;
    public SeekBar volumeSeekBar;
    public CheckBox[] weekBoxes;
    /** The repeat line under the weekdays. */
    public TextView repeatText;
    public Spinner stationSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting_new);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        weekTags = getResources().getStringArray(R.array.alarmCategory);
        // A missing _id extra passes 0 to ChannelRepository.getAlarm.
        alarmItem = ChannelRepository.getAlarm(getApplicationContext(), getIntent().getIntExtra("_id", 0));
        favoriteChannels = FavoriteDao.getAllChannels(getApplicationContext());
        // Without favourites the station spinner would have nothing to offer, so the screen closes
        // before any view is bound. The return keeps the rest of onCreate from running.
        if (favoriteChannels.size() == 0) {
            RadioApplication.showCenteredLongToastRes(getApplicationContext(),
                    R.string.activity_alarm_must_favoritechannel);
            finish();
            return;
        }

        hourPicker = findViewById(R.id.monthNumberPicker);
        // Single digits get a leading zero, so 7 shows as 07.
        hourPicker.setFormatter(value -> String.format("%02d", value));
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // hour and minute are stored as decimal strings, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        hourPicker.setValue(Integer.parseInt(alarmItem.hour));
        minutePicker = findViewById(R.id.dayNnumberPicker);
        minutePicker.setFormatter(value -> String.format("%02d", value));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(Integer.parseInt(alarmItem.minute));

        alarmStateCheckBox = findViewById(R.id.alarm_checkbox_state);
        alarmStateCheckBox.setChecked(Boolean.parseBoolean(alarmItem.state));
        alarmStateCheckBox.setText(alarmStateCheckBox.isChecked() ? R.string.activity_alarm_state_on : R.string.activity_alarm_state_off);
        alarmStateCheckBox.setOnClickListener(new AlarmSettingStateCheckListener(this));

        autoWifiCheckBox = findViewById(R.id.auto_wifi_checkBox);
        // On Android 10 (Q) and later the box always starts unchecked, whatever was stored.
        // saveAlarm then stores false unless the user checks it.
        autoWifiCheckBox.setChecked(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && Boolean.parseBoolean(alarmItem.wifiEnabled));
        autoWifiCheckBox.setText(autoWifiCheckBox.isChecked() ? R.string.confirm_yes : R.string.confirm_no);
        autoWifiCheckBox.setOnClickListener(new AlarmSettingOptionCheckListener(this));

        autoRecorderCheckBox = findViewById(R.id.auto_recorder_checkBox);
        autoRecorderCheckBox.setChecked(Boolean.parseBoolean(alarmItem.recorderEnabled));
        autoRecorderCheckBox.setText(autoRecorderCheckBox.isChecked() ? R.string.confirm_yes : R.string.confirm_no);
        autoRecorderCheckBox.setOnClickListener(new AlarmSettingYesNoCheckListener(this));

        // week is a comma-separated list of tags. A null week means no weekday is chosen, which is
        // the one-time case.
        List<String> days = alarmItem.week == null ? new ArrayList<>() : Arrays.asList(alarmItem.week.split(","));
        weekBoxes = new CheckBox[]{findViewById(R.id.checkBoxMon), findViewById(R.id.checkBoxTue),
                findViewById(R.id.checkBoxWed), findViewById(R.id.checkBoxThu), findViewById(R.id.checkBoxFri),
                findViewById(R.id.checkBoxSat), findViewById(R.id.checkBoxSun)};
        repeatText = findViewById(R.id.textViewRepeatDesc);
        // Each box change redraws the repeat line. showRepeat reads all the boxes, so it is also
        // called once after the loop to show the starting state.
        for (int i = 0; i < weekBoxes.length; i++) {
            weekBoxes[i].setChecked(days.contains(weekTags[i]));
            weekBoxes[i].setOnCheckedChangeListener((box, checked) -> showRepeat());
        }
        showRepeat();

        playTimeText = findViewById(R.id.textViewPlayTime);
        // saveAlarm saves this label's text, not the bar position, so the label has to stay in
        // step with the bar.
        playTimeText.setText(alarmItem.playTimes);
        playTimeSeekBar = findViewById(R.id.seekBarPlayTime);
        playTimeSeekBar.setProgress(Integer.parseInt(alarmItem.playTimes));
        playTimeSeekBar.setOnSeekBarChangeListener(new AlarmSettingSeekBarListener(this));

        volumeText = findViewById(R.id.textViewVolume);
        volumeText.setText(alarmItem.volume);
        volumeSeekBar = findViewById(R.id.seekBarVolume);
        // The maximum, element 1 of the array from ChannelRepository.getVolume, is set before the
        // progress. Otherwise a stored volume above the SeekBar default of 100 would be clipped.
        volumeSeekBar.setMax(ChannelRepository.getVolume(getApplicationContext())[1]);
        volumeSeekBar.setProgress(Integer.parseInt(alarmItem.volume));
        volumeSeekBar.setOnSeekBarChangeListener(new AlarmSettingSecondSeekBarListener(this));

        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        // selected stays 0 when the alarm's channel is no longer a favourite, so the first
        // favourite is shown and would be saved.
        for (int i = 0; i < favoriteChannels.size(); i++) {
            names.add(favoriteChannels.get(i).getChannelName());
            if (favoriteChannels.get(i).getChannelID().equals(alarmItem.channelId)) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stationSpinner = findViewById(R.id.spinnerStation);
        stationSpinner.setAdapter(adapter);
        stationSpinner.setSelection(selected);
    }

    /**
     * The repeat line: the chosen weekdays, or plays once when none is chosen.
     */
    public void showRepeat() {
        // Same Monday-to-Sunday order as weekBoxes.
        int[] names = {R.string.activity_alarm_mon, R.string.activity_alarm_tue, R.string.activity_alarm_wed,
                R.string.activity_alarm_thu, R.string.activity_alarm_fri, R.string.activity_alarm_sat,
                R.string.activity_alarm_sun};
        ArrayList<String> days = new ArrayList<>();
        for (int i = 0; i < weekBoxes.length; i++) {
            if (weekBoxes[i].isChecked()) {
                days.add(getString(names[i]));
            }
        }
        // For example, Monday and Friday checked give part1, then the two day names joined by ",
        // ", then part2. With no box checked it shows the play-once text.
        repeatText.setText(days.isEmpty() ? getString(R.string.activity_alarm_alarm_playonce_desc)
                : String.format("%s %s %s", getString(R.string.activity_alarm_alarm_everyweek_part1),
                String.join(", ", days), getString(R.string.activity_alarm_alarm_everyweek_part2)));
    }

    /**
     * The play time buttons of the layout: 15, 30, 45, 60 minutes, or one minute less or more.
     */
    public void btnDurationClick(View view) {
        // Starting from the bar position lets the increment and decrement buttons adjust the
        // current value. Any other view id leaves the value unchanged.
        int minutes = playTimeSeekBar.getProgress();
        int id = view.getId();
        if (id == R.id.button15) {
            minutes = 15;
        } else if (id == R.id.button30) {
            minutes = 30;
        } else if (id == R.id.button45) {
            minutes = 45;
        } else if (id == R.id.button60) {
            minutes = 60;
        } else if (id == R.id.buttonIncrement) {
            minutes++;
        } else if (id == R.id.buttonDecrement) {
            minutes--;
        }
        // setProgress keeps the value between 0 and the bar's maximum, which is why the label is
        // read back from the bar. Decrementing at 0 stays at 0.
        playTimeSeekBar.setProgress(minutes);
        playTimeText.setText(String.valueOf(playTimeSeekBar.getProgress()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alarm_setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The alarm is saved and rescheduled before the activity finishes, and message 2000 is
        // then posted through MainActivity.sendHandlerMessage.
        if (id == R.id.alarmSave) {
            saveAlarm();
            finish();
            MainActivity.sendHandlerMessage(2000);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the screen into the stored alarm, keeping its id and createDate, and schedules the
     * alarms again.
     */
    public void saveAlarm() {
        // TreeSet drops duplicates and sorts the tags by their text, not by weekday. Readers only
        // test contains on the split list, so the order does not affect scheduling.
        TreeSet<String> week = new TreeSet<>();
        for (int i = 0; i < weekBoxes.length; i++) {
            if (weekBoxes[i].isChecked()) {
                week.add(weekTags[i]);
            }
        }
        alarmItem.hour = String.valueOf(hourPicker.getValue());
        alarmItem.minute = String.valueOf(minutePicker.getValue());
        alarmItem.week = String.join(",", week);
        alarmItem.channelId = favoriteChannels.get(stationSpinner.getSelectedItemPosition()).getChannelID();
        alarmItem.state = String.valueOf(alarmStateCheckBox.isChecked());
        alarmItem.wifiEnabled = String.valueOf(autoWifiCheckBox.isChecked());
        alarmItem.recorderEnabled = String.valueOf(autoRecorderCheckBox.isChecked());
        // Play time and volume are saved as the trimmed label strings, the same form onCreate
        // parses.
        alarmItem.playTimes = playTimeText.getText().toString().trim();
        alarmItem.volume = volumeText.getText().toString().trim();

        Context context = getApplicationContext();
        // Cancelling first clears weekday intents that are no longer chosen, since scheduling only
        // sets the chosen ones. The stored createDate does not change, so the old identities are
        // still found. Afterwards only the alarms that ChannelRepository.getEnabledAlarms returns
        // are set again.
        cancelAlarms(context, weekTags);
        ChannelRepository.updateAlarm(context, alarmItem);
        scheduleAlarms(context, weekTags);
        // A switched-off alarm stays cancelled, and the toast tells the user so.
        if (!alarmStateCheckBox.isChecked()) {
            RadioApplication.showShortToastRes(context, R.string.activity_alarm_alarm_remove_all);
        }
    }

    // ---------------------------------------------------------------- scheduler

    /**
     * Today at hour:minute:00 plus dayOffset days.
     */
    public static Calendar computeAlarmTime(int hour, int minute, int dayOffset) {
        // Calendar.add rolls over month and year ends, so 31 January plus one day gives 1 February
        // at the same hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar;
    }

    /**
     * Only fills a CalendarAlarm; nothing is scheduled here.
     */
    public static CalendarAlarm createAlarm(Calendar calendar, String category, boolean once, AlarmItem item) {
        CalendarAlarm alarm = new CalendarAlarm();
        alarm.calendar = calendar;
        alarm.category = category;
        alarm.once = once;
        alarm.alarmItem = item;
        return alarm;
    }

    /**
     * The next firing time of the alarm for each of its PendingIntent categories: "once" +
     * createDate for a one-time alarm (today, or tomorrow when the time has passed), weekTag +
     * createDate for each chosen weekday (weekTags[0] is Monday).
     */
    public static Map<String, Calendar> nextAlarmTimes(String[] weekTags, AlarmItem item) {
        Map<String, Calendar> times = new LinkedHashMap<>();
        int hour = Integer.parseInt(item.hour);
        int minute = Integer.parseInt(item.minute);
        Calendar now = Calendar.getInstance();
        // A null, empty or blank week is a one-time alarm with one entry: today if hour:minute is
        // still ahead, otherwise tomorrow. A time equal to now counts as passed.
        if (item.week == null || item.week.trim().length() == 0) {
            Calendar calendar = computeAlarmTime(hour, minute, 0);
            if (!calendar.after(now)) {
                calendar = computeAlarmTime(hour, minute, 1);
            }
            times.put("once" + item.createDate, calendar);
            return times;
        }
        List<String> days = Arrays.asList(item.week.split(","));
        // Calendar.DAY_OF_WEEK counts Sunday 1 to Saturday 7; this gives Monday 0 to Sunday 6
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < weekTags.length; i++) {
            if (days.contains(weekTags[i])) {
                // Days from today to weekday i, from 0 to 6. Example: on a Wednesday, today is (4
                // + 5) % 7 = 2. Monday (i = 0) is then (0 - 2 + 7) % 7 = 5 days ahead. Wednesday
                // itself gives 0, which moves to 7 once today's time has passed.
                int offset = (i - today + 7) % 7;
                Calendar calendar = computeAlarmTime(hour, minute, offset);
                if (!calendar.after(now)) {
                    calendar = computeAlarmTime(hour, minute, offset + 7);
                }
                // Keys are the same category strings that alarmIntent and cancelAlarms build, and
                // LinkedHashMap keeps them in Monday-first order.
                times.put(weekTags[i] + item.createDate, calendar);
            }
        }
        return times;
    }

    /**
     * Android matches PendingIntents by request code and the intent's component and categories,
     * not by its extras. So the category alone tells alarms apart: all one-time alarms share 499
     * and all weekly ones share 399. FLAG_UPDATE_CURRENT replaces the extras of a matching intent.
     * FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require.
     */
    private static PendingIntent alarmIntent(Context context, String category, boolean once, int id) {
        Intent intent = new Intent(context, TimerBroadcastReceiver.class);
        intent.putExtra("AlarmFlag", true);
        intent.putExtra("AlarmOnce", once);
        intent.putExtra("_id", id);
        intent.addCategory(category);
        return PendingIntent.getBroadcast(context, once ? 499 : 399, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the next firing of the enabled alarm created at createDate.
     */
    public static void scheduleAlarm(Context context, String[] weekTags, long createDate) {
        // createDate serves as the alarm's key here, and a createDate that matches no enabled
        // alarm sets nothing.
        for (AlarmItem item : ChannelRepository.getEnabledAlarms(context)) {
            if (item.createDate == createDate) {
                schedule(context, weekTags, item);
            }
        }
    }

    /**
     * Sets the next firing of every enabled alarm.
     */
    public static void scheduleAlarms(Context context, String[] weekTags) {
        for (AlarmItem item : ChannelRepository.getEnabledAlarms(context)) {
            schedule(context, weekTags, item);
        }
    }

    private static void schedule(Context context, String[] weekTags, AlarmItem item) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same blank-week test as nextAlarmTimes, so the once flag and the request code agree with
        // the category.
        boolean once = item.week == null || item.week.trim().length() == 0;
        for (Map.Entry<String, Calendar> entry : nextAlarmTimes(weekTags, item).entrySet()) {
            PendingIntent pi = alarmIntent(context, entry.getKey(), once, item.id);
            // setAlarmClock sets an exact alarm that the system shows as an upcoming alarm clock,
            // and null gives it no screen to open. A later call with the same intent identity
            // replaces the earlier time.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(entry.getValue().getTimeInMillis(), null), pi);
        }
    }

    /**
     * Cancels the one-time and every weekday PendingIntent of every stored alarm.
     */
    public static void cancelAlarms(Context context, String[] weekTags) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every stored alarm, enabled or not, is cancelled under every possible category: one
        // one-time intent and one intent per weekTag, whether or not they were set.
        for (AlarmItem item : ChannelRepository.getAllAlarms(context)) {
            ArrayList<PendingIntent> intents = new ArrayList<>();
            intents.add(alarmIntent(context, "once" + item.createDate, true, item.id));
            for (String tag : weekTags) {
                intents.add(alarmIntent(context, tag + item.createDate, false, item.id));
            }
            for (PendingIntent pi : intents) {
                // am.cancel removes the scheduled alarm. pi.cancel then drops the PendingIntent
                // itself, because alarmIntent creates one when none matched.
                am.cancel(pi);
                pi.cancel();
            }
        }
    }

    /**
     * Sets the end of the sleep timer, or of an alarm's play time, at triggerAtMillis.
     */
    public static void scheduleSleepAlarm(Context context, long triggerAtMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimerBroadcastReceiver.class);
        // Request code 299 with category sleepOnce is a fixed identity, so each call replaces the
        // previous trigger time. This intent carries no AlarmFlag extra.
        intent.addCategory("sleepOnce");
        PendingIntent pi = PendingIntent.getBroadcast(context, 299, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, null), pi);
    }
}
