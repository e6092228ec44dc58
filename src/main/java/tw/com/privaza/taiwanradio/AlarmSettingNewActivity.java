/*
 * Builds the screen for setting one radio alarm: hour and minute wheels, weekday checkboxes, an
 * on/off state, two options, play-time and volume bars, and a station picked from the favorites.
 * onCreate wires each widget either to this activity or to a listener object from app.ui that is
 * given the activity, so those listeners and this class share its public fields. Weekday toggles
 * go through onCheckedChanged into the sorted selectedWeek set, which also drives the repeat
 * description. Saving from the menu reads every widget, packs the values into an AlarmItem,
 * rejects a duplicate, inserts the item, then schedules and refreshes alarms through
 * AlarmSettingActivity before closing. The week set and the favorites list are carried across
 * recreation in the saved-state bundle.
 */
package tw.com.privaza.taiwanradio;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.data.ChannelRepository;
import app.db.AlarmItem;
import app.db.FavoriteDao;
import app.ui.AlarmSettingNewOptionCheckListener;
import app.ui.AlarmSettingNewSecondSeekBarListener;
import app.ui.AlarmSettingNewSeekBarListener;
import app.ui.AlarmSettingNewStateCheckListener;
import app.ui.AlarmSettingNewYesNoCheckListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

import tw.com.privaza.taiwanradio.controller.FavoriteChannel;

/**
 * 闹钟设置-选择星期 Activity ,以及闹钟基本信息设置
 */
@SuppressWarnings({ "deprecation" })
public class AlarmSettingNewActivity extends AppCompatActivity implements
        NumberPicker.OnValueChangeListener, NumberPicker.Formatter, NumberPicker.OnScrollListener,
        CompoundButton.OnCheckedChangeListener {

    // 标签选择数组
    public String[] weekTags = null;
    // 时间选着器
    public NumberPicker hourPicker, minutePicker;
    // Read only when saving: if unchecked, the alarm is still inserted but not scheduled, and a
    // short toast is shown instead.
    public CheckBox alarmStateCheckBox = null;//闹钟是否启用
    public CheckBox autoWifiCheckBox = null;
    public CheckBox autoRecorderCheckBox = null;

    //重复说明
    public TextView repeatDescView;
    //音量与播放时长的TextView
    public TextView volumeText;
    public TextView playTimeText;
    //选择星期的复选框
    public CheckBox mondayCheckBox;
    public CheckBox tuesdayCheckBox;
    public CheckBox wednesdayCheckBox;
    public CheckBox thursdayCheckBox;
    public CheckBox fridayCheckBox;
    public CheckBox saturdayCheckBox;
    public CheckBox sundayCheckBox;
    //当前时间
    public Calendar calendar = Calendar.getInstance();
    //控制
    public SeekBar playTimeSeekBar;
    public SeekBar volumeSeekBar;
    public boolean weekChoiceFlag = false;
    //收藏的频道
    public ArrayList<FavoriteChannel> favoriteChannels = null;
    // Gets an adapter only when at least one favorite exists; when saving, its selected item is
    // cast to FavoriteChannel.
    public Spinner stationSpinner;
    //选择的星期
    public TreeSet<String> selectedWeek = new TreeSet<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting_new);

        // 填充循环节目
        weekTags = getResources().getStringArray(R.array.alarmCategory);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setIcon(0);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        // 初始化小时数字滚轮选择器
        this.hourPicker = (NumberPicker) this
                .findViewById(R.id.monthNumberPicker);
        // 为formatter赋值
        this.hourPicker.setFormatter(this);
        // onValueChange only logs and onScrollStateChange is empty, so saving reads the wheels
        // directly through getValue().
        this.hourPicker.setOnValueChangedListener(this);
        this.hourPicker.setOnScrollListener(this);
        // 最大值
        this.hourPicker.setMaxValue(23);
        // 最小值
        this.hourPicker.setMinValue(0);
        // 设置默认值
        this.hourPicker.setValue(this.calendar.get(Calendar.HOUR_OF_DAY));
        // 禁止hourPicker被编辑
        this.hourPicker
                .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // 初始化分钟数字滚轮选择器
        this.minutePicker = (NumberPicker) this
                .findViewById(R.id.dayNnumberPicker);
        // 为formatter赋值
        this.minutePicker.setFormatter(this);
        this.minutePicker.setOnValueChangedListener(this);
        this.minutePicker.setOnScrollListener(this);
        // 最大值
        this.minutePicker.setMaxValue(59);
        // 最小值
        this.minutePicker.setMinValue(0);
        // 设置默认值
        this.minutePicker.setValue(this.calendar.get(Calendar.MINUTE));
        // 禁止minutePicker被编辑
        this.minutePicker
              .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        this.alarmStateCheckBox = (CheckBox) this
                .findViewById(R.id.alarm_checkbox_state);
        this.repeatDescView = (TextView) this
                .findViewById(R.id.textViewRepeatDesc);
        // Each listener object receives this activity, which lets it reach the public widget
        // fields declared above.
        this.alarmStateCheckBox.setOnClickListener(new AlarmSettingNewStateCheckListener(this));
        this.autoWifiCheckBox = (CheckBox) this.findViewById(R.id.auto_wifi_checkBox); // 切换wifi复选框
        this.autoWifiCheckBox.setOnClickListener(new AlarmSettingNewOptionCheckListener(this));

        this.autoRecorderCheckBox = (CheckBox) this.findViewById(R.id.auto_recorder_checkBox);
        this.autoRecorderCheckBox.setOnClickListener(new AlarmSettingNewYesNoCheckListener(this));

        this.mondayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxMon);
        this.tuesdayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxTue);
        this.wednesdayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxWed);
        this.thursdayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxThu);
        this.fridayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxFri);
        this.saturdayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxSat);
        this.sundayCheckBox = (CheckBox) this.findViewById(R.id.checkBoxSun);
        //复选框选择后许输出对应的星期
        this.mondayCheckBox.setOnCheckedChangeListener(this);
        // weekTags needs at least seven entries, because indexes 0 to 6 are bound Monday through
        // Sunday; each box's tag is the string that onCheckedChanged adds to or removes from
        // selectedWeek.
        this.mondayCheckBox.setTag(weekTags[0]);
        this.tuesdayCheckBox.setOnCheckedChangeListener(this);
        this.tuesdayCheckBox.setTag(weekTags[1]);
        this.wednesdayCheckBox.setOnCheckedChangeListener(this);
        this.wednesdayCheckBox.setTag(weekTags[2]);
        this.thursdayCheckBox.setOnCheckedChangeListener(this);
        this.thursdayCheckBox.setTag(weekTags[3]);
        this.fridayCheckBox.setOnCheckedChangeListener(this);
        this.fridayCheckBox.setTag(weekTags[4]);
        this.saturdayCheckBox.setOnCheckedChangeListener(this);
        this.saturdayCheckBox.setTag(weekTags[5]);
        this.sundayCheckBox.setOnCheckedChangeListener(this);
        this.sundayCheckBox.setTag(weekTags[6]);

       // 播放时长
        this.playTimeText = (TextView) this
               .findViewById(R.id.textViewPlayTime);
        //执行时间的控制
        this.playTimeSeekBar = (SeekBar) this
                .findViewById(R.id.seekBarPlayTime);
        this.playTimeSeekBar.setOnSeekBarChangeListener(new AlarmSettingNewSeekBarListener(this));
        //执行音量的控制
        this.volumeText = (TextView) this.findViewById(R.id.textViewVolume);
        this.volumeSeekBar = (SeekBar) this.findViewById(R.id.seekBarVolume);
        // Only the second element of the returned array is used, as the volume bar's maximum.
        int volumeRange[] = ChannelRepository.getVolume(getApplicationContext());
        this.volumeSeekBar.setMax(volumeRange[1]);
        this.volumeSeekBar.setOnSeekBarChangeListener(new AlarmSettingNewSecondSeekBarListener(this));
        try {
            //初始化选择的频道
            this.stationSpinner = (Spinner) this.findViewById(R.id.spinnerStation);
            this.favoriteChannels = FavoriteDao.getAllChannels(getApplicationContext());
            // With no favorites there is no station to attach, so the screen shows a toast and
            // closes; the save branch also refuses an empty list.
            if (this.favoriteChannels.size() > 0) {
                this.stationSpinner.setAdapter(new ChannelAdapter());
            } else {
                RadioApplication.showCenteredLongToastRes(getApplicationContext(),
                        R.string.activity_alarm_must_favoritechannel);
                this.finish();
            }
        } catch (Exception e) {
           // Any failure while loading favorites is only printed, and the screen stays open.
           e.printStackTrace();
        }
    }

    /**
     * 选频道的适配器
     */
    public class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the outer favoriteChannels field on every call, so replacing that field, as
            // onRestoreInstanceState does, changes what this adapter reports.
            return favoriteChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return favoriteChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; no other key is used for rows here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; the two-line system layout is inflated only when
            // none is passed in.
            if (convertView == null) {
                convertView = View.inflate(getApplication(),
                        android.R.layout.simple_list_item_2, null);
            }
            TextView channelName = (TextView) convertView
                    .findViewById(android.R.id.text1);
            TextView catName = (TextView) convertView
                    .findViewById(android.R.id.text2);
            // 设置文字颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                channelName.setTextAppearance(getApplicationContext(),
                        android.R.style.TextAppearance_Material_Large);
                catName.setTextAppearance(getApplicationContext(),
                        android.R.style.TextAppearance_Material_Small);
            } else {
                channelName.setTextAppearance(getApplicationContext(),
                        android.R.style.TextAppearance_Holo_Large);
                catName.setTextAppearance(getApplicationContext(),
                        android.R.style.TextAppearance_Holo_Small);
            }

            // 依照theme设定显示文字颜色
            try {
                // One TypedValue is reused, so each tv.data is copied out right after its
                // resolveAttribute call and before the next call overwrites it; passing true
                // follows references down to the final value.
                TypedValue tv = new TypedValue();
                Resources.Theme theme = getTheme();
                theme.resolveAttribute(R.attr.grouptitlecolorattr, tv, true);
                int grouptitlecolor = tv.data;
                theme.resolveAttribute(R.attr.groupsubtitlecolorattr, tv, true);
                int groupsubtitlecolor = tv.data;

                channelName.setTextColor(grouptitlecolor);
                catName.setTextColor(groupsubtitlecolor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FavoriteChannel channelData = favoriteChannels.get(position);
                // The channel name is split on dashes: "A-B" shows "A" over "B", a plain "A" shows
                // "A" over an empty line, and "A-B-C" shows only "A" and "B".
                String[] chnames = channelData.getChannelName().split("-");
                channelName.setText(chnames[0]);

                if (chnames.length > 1) {
                    catName.setText(chnames[1]);
                } else {
                    // Cleared explicitly because a recycled row may still hold the previous row's
                    // subtitle.
                    catName.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // 滚轮选择值变化时触发事件
    @Override
    public void onValueChange(NumberPicker picker,
                              int oldVal, int newVal) {
        // Only logs; the chosen values are read when saving, not tracked here.
        Log.i("tag", "oldValue:" + oldVal + "   ; newValue: " + newVal);
    }

    // 个位数补零，保证两位数显示
    @Override
    public String format(int value) {
        // Pads single digits for display, so format(5) gives "05" and format(23) gives "23"; the
        // stored hour and minute are not padded.
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    // Interface called when the scrollState has been changed.
    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {

    }

    // 初始化页面菜单选项
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 填充视图中的菜单; 被添加到e项目操作栏(如果存在)。
        this.getMenuInflater().inflate(R.menu.activity_alarm_setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // 菜单选中监听事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Two items are handled, save and the home button; any other id goes straight to the super
        // call at the end.
        int id = item.getItemId();
        switch (id) {
            case R.id.alarmSave:   //保存更新
                // 跳转写入数据库
                if (this.favoriteChannels == null) {
                    // A null or empty favorites list means there is no channel to attach, so save
                    // does nothing.
                    return super.onOptionsItemSelected(item);
                }
                if (this.favoriteChannels.size() == 0) {
                    return super.onOptionsItemSelected(item);
                }
                // Get the selected item from the spinner
                FavoriteChannel selChannel = (FavoriteChannel) this.stationSpinner.getSelectedItem();
                // ---get the hour set in the time picker---
                int selHour = this.hourPicker.getValue();
                // ---get the minute set in the time picker---
                int selMinute = this.minutePicker.getValue();
                // ---create a calendar object to set the alarm time---
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, selHour);
                calendar.set(Calendar.MINUTE, selMinute);
                // Stored without padding, so 7:05 is saved as hour "7" and minute "5".
                String hour = String.valueOf(selHour), min = String
                        .valueOf(selMinute);
                // A TreeSet prints its sorted tags as "[A, B]", and stripping the brackets and
                // spaces gives "A,B"; the order is the tags' string order, not weekday order, and
                // an empty set gives an empty string.
                String week = this.selectedWeek.toString().replace("[", "")
                        .replace("]", "").replace(" ", "");
                String channelId = selChannel.getChannelID();

                String openState = String.valueOf(this.alarmStateCheckBox.isChecked());

                String autoWifi = String.valueOf(this.autoWifiCheckBox.isChecked());

                String autoRecorder = String.valueOf(this.autoRecorderCheckBox.isChecked());

                // Play time and volume are taken from the text labels rather than from the bars;
                // btnDurationClick keeps playTimeText in step with its bar.
                String playTime = this.playTimeText.getText().toString().trim();
                String volume = this.volumeText.getText().toString().trim();
                // The index order here (0 hour through 8 volume) is relied on when filling the
                // AlarmItem below, so reordering one side means reordering the other.
                String[] alarmData = {
                        hour, min, week, channelId, openState, autoWifi, autoRecorder,playTime,volume
                };

                for (String param : alarmData) {
                    System.out.println("save alarmData:" + param);
                }
                // This single timestamp is both the item's createDate and the value passed to
                // scheduleAlarm.
                long creationDate = System.currentTimeMillis();

                //判断是否重复
                AlarmItem checkAlarm = new AlarmItem();
                checkAlarm.hour = alarmData[0];
                checkAlarm.minute = alarmData[1];
                checkAlarm.week = alarmData[2];
                checkAlarm.channelId = alarmData[3];
                checkAlarm.state = alarmData[4];
                checkAlarm.wifiEnabled = alarmData[5];
                checkAlarm.recorderEnabled = alarmData[6];
                checkAlarm.playTimes = alarmData[7];
                checkAlarm.volume = alarmData[8];
                checkAlarm.createDate = creationDate;

                // On a true result the duplicate toast is shown and the method returns before
                // cancelAlarms, so no stored alarm is changed.
                if (ChannelRepository.isDuplicateAlarm(getApplicationContext(), checkAlarm)) {
                    RadioApplication.showLongToastRes(getApplicationContext(),
                            R.string.alarm_duplicate);
                    return super.onOptionsItemSelected(item);
                }

                // Runs before the insert; the failure path and the success path below both end
                // with scheduleAlarms.
                AlarmSettingActivity.cancelAlarms(getApplicationContext(), weekTags);

                //插入新闹钟价数据库
                long insertResult = ChannelRepository.insertAlarmItem(getApplicationContext(), checkAlarm);
                // Results -7, -1 and 0 all count as failure and are reported with the duplicate
                // message; any other value counts as inserted.
                if (insertResult == -7 || insertResult ==-1 ||insertResult == 0) {
                    RadioApplication.showLongToastRes(getApplicationContext(),
                            R.string.alarm_duplicate);
                    AlarmSettingActivity.scheduleAlarms(getApplicationContext(), weekTags);
                    return super.onOptionsItemSelected(item);
                } else {
                    // A disabled alarm is kept in storage but is not passed to scheduleAlarm.
                    if (!this.alarmStateCheckBox.isChecked()) {
                        RadioApplication.showShortToastRes(getApplicationContext(),
                                R.string.activity_alarm_alarm_remove_all);
                    } else {
                        AlarmSettingActivity.scheduleAlarm(getApplicationContext(), weekTags, creationDate);
                    }
                }
                AlarmSettingActivity.scheduleAlarms(getApplicationContext(), weekTags);
                finish();
                MainActivity.sendHandlerMessage(2000);
                // Falls through to the shared super call at the end of the method.
                break;
            // The action bar's home button only closes the screen and saves nothing.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 保存状态
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key "ffavoriteChannelsav" must match the restore side exactly, and putSerializable
        // needs every FavoriteChannel in the list to be serializable when the bundle is written.
        outState.putSerializable("ffavoriteChannelsav", this.favoriteChannels);
        outState.putBoolean("weekChoiceFlag", this.weekChoiceFlag);
        outState.putSerializable("selectedWeek", this.selectedWeek);	//选择星期
        super.onSaveInstanceState(outState);
    }

    // 恢复保存的状态
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // 调用父类恢复状态
        super.onRestoreInstanceState(savedInstanceState);

        // The super call runs first and restores the checkbox states, which fire onCheckedChanged
        // and add tags to the current set; the saved set then replaces that set, and the restored
        // list replaces the one loaded in onCreate.
        this.favoriteChannels = (ArrayList<FavoriteChannel>) savedInstanceState
                .getSerializable("ffavoriteChannelsav");
        this.weekChoiceFlag = savedInstanceState.getBoolean("weekChoiceFlag");
        this.selectedWeek = (TreeSet<String>) savedInstanceState.getSerializable("selectedWeek");
    }

    //星期的点击选择图片的输出
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // A TreeSet ignores adding a tag it already holds and removing one it lacks, so repeated
        // events leave the set consistent.
        if (isChecked) {
            selectedWeek.add(buttonView.getTag().toString());
        } else {
            selectedWeek.remove(buttonView.getTag().toString());
        }
        // Stays true when any box is checked; with none checked the alarm is described as playing
        // once.
        boolean repeatEverytime = true;
        if (!this.mondayCheckBox.isChecked()&&!this.thursdayCheckBox.isChecked()
                &&!this.wednesdayCheckBox.isChecked()&& !this.tuesdayCheckBox.isChecked()&&
                !this.fridayCheckBox.isChecked()&&!this.saturdayCheckBox.isChecked()&&
                !this.sundayCheckBox.isChecked()) {
            repeatEverytime = false;
        }
        if (!repeatEverytime) {
            this.repeatDescView.setText(R.string.activity_alarm_alarm_playonce_desc);
        } else {
            // Unlike the save path, spaces are kept here, so tags A and B become "A, B" before
            // each tag is swapped for its localized day name.
            String weekTime = selectedWeek.toString()
                    .replace("[", "")
                    .replace("]", "");
            //本地化翻译星期
            Resources resources = this.getResources();
            if (weekTime.contains(weekTags[0])) {
                weekTime = weekTime.replace(weekTags[0],
                        resources.getString(R.string.activity_alarm_mon));
            }
            if (weekTime.contains(weekTags[1])) {
                weekTime = weekTime.replace(weekTags[1],
                        resources.getString(R.string.activity_alarm_tue));
            }
            if (weekTime.contains(weekTags[2])) {
                weekTime = weekTime.replace(weekTags[2],
                        resources.getString(R.string.activity_alarm_wed));
            }
            if (weekTime.contains(weekTags[3])) {
                weekTime = weekTime.replace(weekTags[3],
                        resources.getString(R.string.activity_alarm_thu));
            }
            if (weekTime.contains(weekTags[4])) {
                weekTime = weekTime.replace(weekTags[4],
                        resources.getString(R.string.activity_alarm_fri));
            }
            if (weekTime.contains(weekTags[5])) {
                weekTime = weekTime.replace(weekTags[5],
                        resources.getString(R.string.activity_alarm_sat));
            }
            if (weekTime.contains(weekTags[6])) {
                weekTime = weekTime.replace(weekTags[6],
                        resources.getString(R.string.activity_alarm_sun));
            }
            // The final text joins part1, the day list and part2 with single spaces.
            this.repeatDescView.setText(
                    String.format(
                            "%s %s %s",
                            resources
                                    .getString(R.string.activity_alarm_alarm_everyweek_part1),
                            weekTime,
                            resources
                                    .getString(R.string.activity_alarm_alarm_everyweek_part2))
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Android 10 and later the wifi option is unchecked and relabelled with confirm_no on
        // every resume; on older versions it is only enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            this.autoWifiCheckBox.setChecked(false);
            this.autoWifiCheckBox.setText(R.string.confirm_no);
        } else {
            this.autoWifiCheckBox.setEnabled(true);
        }
    }
    //播放时长按钮
    //调节加减
    public void btnDurationClick(View view) {
        //在获取textView内时间数字时，要先加toString()转成字符串，再用Integer.valueOf()转成数字
        int minutes = 0;
        // Parses the current play time from its label; non-numeric text leaves 0, so an increment
        // then gives 1.
        try {
            minutes = Integer.valueOf(this.playTimeText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preset buttons jump to 15, 30, 45 or 60; the plus and minus buttons step from the
        // label's value.
        switch (view.getId()) {
            case R.id.button15: {
                this.playTimeSeekBar.setProgress(15);
                break;
            }
            case R.id.button30: {
                this.playTimeSeekBar.setProgress(30);
                break;
            }
            case R.id.button45: {
                this.playTimeSeekBar.setProgress(45);
                break;
            }
            case R.id.button60: {
                this.playTimeSeekBar.setProgress(60);
                break;
            }
            case R.id.buttonIncrement: {
                // SeekBar clamps progress to its range, so a decrement at 0 stays at 0 and an
                // increment at the maximum stays there.
                this.playTimeSeekBar.setProgress(minutes + 1);
                break;
            }
            case R.id.buttonDecrement: {
                this.playTimeSeekBar.setProgress(minutes - 1);
                break;
            }
        }

        // The label is rewritten from the bar's clamped progress, so a label of "20" becomes "21"
        // after an increment and never shows an out-of-range value.
        this.playTimeText.setText(this.playTimeSeekBar.getProgress() + "");
    }
}
