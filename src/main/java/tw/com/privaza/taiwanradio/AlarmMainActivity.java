/*
 * Shows the saved radio alarms in a list and lets the user switch, edit, add or delete them. Rows
 * are read from the Alarm table into alarmItems, sorted, and shown through AlarmAdapter, which
 * reads that field on every call. Toggling or deleting an alarm writes the table first, then
 * reloads or edits the list and refreshes the adapter. It then cancels the scheduled alarms for
 * every category and schedules them again through AlarmSettingActivity. onResume reloads and
 * rebinds each time, so the list always follows the table when the screen returns.
 */
package tw.com.privaza.taiwanradio;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.ChannelRepository;
import app.db.AlarmItem;
import app.db.FavoriteDao;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.controller.BaseChannel;

public class AlarmMainActivity extends AppCompatActivity {

    public ListView listView = null;
    /**
     * Replaced by a new list on every loadAlarms call, so anything holding the old list keeps
     * stale rows; the adapter reads the field itself, not a copy.
     */
    public ArrayList<AlarmItem> alarmItems = null;
    /**
     * Stays null until bindList runs; the toggle and delete handlers test it to choose between
     * binding and notifying.
     */
    public AlarmAdapter adapter = null;

    /**
     * Reads every row of Alarm into a new list and sorts it. Columns are read by position 0 to 10,
     * so the table's column order must match these reads. A failure partway through keeps the rows
     * read so far and is only printed. Both the cursor and the database handle are closed in every
     * case.
     */
    public final void loadAlarms() {
        alarmItems = new ArrayList<>();
        SQLiteDatabase db = ChannelRepository.openAlarmDatabase(getApplicationContext());
        String selectSql = "Select * from Alarm";
        Cursor cursor = db.rawQuery(selectSql, null);
        try {
            while (cursor.moveToNext()) {
                AlarmItem item = new AlarmItem();
                item.id = cursor.getInt(0);
                item.hour = cursor.getString(1);
                item.minute = cursor.getString(2);
                item.week = cursor.getString(3);
                item.channelId = cursor.getString(4);
                item.state = cursor.getString(5);
                item.wifiEnabled = cursor.getString(6);
                item.recorderEnabled = cursor.getString(7);
                item.playTimes = cursor.getString(8);
                item.volume = cursor.getString(9);
                item.createDate = cursor.getLong(10);
                alarmItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        // Sorting uses AlarmItem's own natural order, so list positions follow that order, not row
        // ids.
        Collections.sort(alarmItems);
    }

    public class AlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alarmItems.size();
        }

        @Override
        public Object getItem(int position) {
            return alarmItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position stands in for the id; callers look up the alarm through alarmItems
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if (null == convertView) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.alarmlistview_item, null);
                holder.memoView = view.findViewById(R.id.textviewAlarmMemo);
                holder.timeView = view.findViewById(R.id.textviewAlarmTime);
                holder.channelNameView = view.findViewById(R.id.textviewChannelName);
                holder.repeatView = view.findViewById(R.id.textviewRepeat);
                holder.iconView = view.findViewById(R.id.imageviewAlarm);
                holder.switchView = view.findViewById(R.id.switchAlarm);
                holder.stateLayout = view.findViewById(R.id.alarmStateLayout);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final AlarmItem alarmItem = alarmItems.get(position);
            // Clears any change listener carried by a recycled switch before setChecked below, so
            // setting the state in code fires no callback.
            holder.switchView.setOnCheckedChangeListener(null);

            //設定鬧鐘項目的備註
            holder.memoView.setText(R.string.alarm_listitem_title);

            //設定鬧鐘項目的時間
            String time = String.format("%02d:%02d", Integer.parseInt(alarmItem.hour), Integer.parseInt(alarmItem.minute));
            // Pads both parts to two digits, for example hour "7" and minute "5" show as "07:05".
            holder.timeView.setText(time);

            // If the channel cannot be found or has no name, a fixed resource string is shown in
            // place of the name.
            BaseChannel channel = FavoriteDao.getChannel(getApplicationContext(), alarmItem.channelId);
            if (null != channel && null != channel.getChannelName()) {
                holder.channelNameView.setText(channel.getChannelName());
            } else {
                holder.channelNameView.setText(R.string.favorite_remove_alarm_fail);
            }

            // Entries 0 to 6 of this array are swapped for the Monday to Sunday strings below, so
            // the array needs at least seven entries.
            String[] categories = getResources().getStringArray(R.array.alarmCategory);
            // A null or blank week means a one-time alarm and takes the else branch.
            if (null != alarmItem.week && alarmItem.week.trim().length() != 0) {
                String week = alarmItem.week;
                // Drops the brackets of a list-style value such as "[A, B]", leaving "A, B" for
                // the day swaps.
                week = week.replace("[", "").replace("]", "");
                Resources rs = getResources();
                if (week.contains(categories[0])) {
                    week = week.replace(categories[0], rs.getString(R.string.activity_alarm_mon));
                }
                if (week.contains(categories[1])) {
                    week = week.replace(categories[1], rs.getString(R.string.activity_alarm_tue));
                }
                if (week.contains(categories[2])) {
                    week = week.replace(categories[2], rs.getString(R.string.activity_alarm_wed));
                }
                if (week.contains(categories[3])) {
                    week = week.replace(categories[3], rs.getString(R.string.activity_alarm_thu));
                }
                if (week.contains(categories[4])) {
                    week = week.replace(categories[4], rs.getString(R.string.activity_alarm_fri));
                }
                if (week.contains(categories[5])) {
                    week = week.replace(categories[5], rs.getString(R.string.activity_alarm_sat));
                }
                if (week.contains(categories[6])) {
                    week = week.replace(categories[6], rs.getString(R.string.activity_alarm_sun));
                }
                // Joins the two fixed text parts around the localized day list, with single spaces
                // between them.
                String repeat = String.format("%s %s %s"
                        , rs.getString(R.string.activity_alarm_alarm_everyweek_part1)
                        , week
                        , rs.getString(R.string.activity_alarm_alarm_everyweek_part2)
                );
                holder.repeatView.setText(repeat);
            } else {
                holder.repeatView.setText(R.string.activity_alarm_alarm_playonce_desc);
            }

            // Only the text "true", in any case, counts as enabled; null or any other value shows
            // the row as disabled.
            boolean enabled = Boolean.parseBoolean(alarmItem.state);
            if (!enabled) {
                // Theme mode 0 picks the day colors; any other value picks the night ones.
                int theme = AppSettings.getThemeMode(getApplicationContext());
                final int textColor = theme == 0 ? R.color.alarm_disable_textcolor : R.color.alarm_disable_textcolor_night;
                int color = getResources().getColor(textColor);
                holder.memoView.setTextColor(color);
                holder.channelNameView.setTextColor(color);
                holder.timeView.setTextColor(color);
                holder.repeatView.setTextColor(color);
                holder.iconView.setImageResource(R.drawable.alarm_disable);
                holder.switchView.setChecked(false);
                AlarmTag alarmTag = new AlarmTag(alarmItem.id, categories);
                holder.switchView.setTag(alarmTag);
            } else {
                int theme = AppSettings.getThemeMode(getApplicationContext());
                final int textColor = theme == 0 ? R.color.alarm_enabled_textcolor : R.color.alarm_enabled_textcolor_night;
                final int colorPrimary = theme == 0 ? R.color.colorPrimary : R.color.colorAccentNight;
                int color = getResources().getColor(textColor);
                int timeColor = getResources().getColor(colorPrimary);
                holder.memoView.setTextColor(color);
                holder.channelNameView.setTextColor(color);
                // Only the time uses the primary or accent color in the enabled state; the other
                // texts share the normal enabled color.
                holder.timeView.setTextColor(timeColor);
                holder.repeatView.setTextColor(color);
                holder.iconView.setImageResource(R.drawable.alarm_enable);
                holder.switchView.setChecked(true);
                AlarmTag alarmTag = new AlarmTag(alarmItem.id, categories);
                holder.switchView.setTag(alarmTag);
            }

            // The listener is set on the whole state layout, not the switch. v.findViewById
            // searches inside the clicked layout, so the switch must be a child of it.
            holder.stateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchCompat switchView = v.findViewById(R.id.switchAlarm);
                    AlarmTag alarmTag = (AlarmTag) switchView.getTag();
                    int alarmId = alarmTag.alarmId;
                    String[] categories = alarmTag.categories;
                    // Writes the inverse of what the switch shows now, for example a checked
                    // switch stores "false".
                    String state = !switchView.isChecked() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();

                    SQLiteDatabase db = null;
                    // Starts non-positive so that a caught constraint error or a missing row
                    // (update returns 0) both take the failure branch below.
                    int updateResult = -7;
                    try {
                        db = ChannelRepository.openAlarmDatabase(getApplicationContext());
                        ContentValues cv = new ContentValues();
                        cv.put("alarmState", state);

                        System.out.println("updateAlarmItemState _id:" + alarmId);
                        updateResult = db.update("Alarm", cv, "_id=?", new String[]{String.valueOf(alarmId)});
                        System.out.println("alarm update state result:" + updateResult);
                    } catch (SQLiteConstraintException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != db) {
                            db.close();
                        }
                    }

                    // Proceeds only when at least one row changed. The switch's new look comes
                    // from reloading the table and rebinding, not from toggling the switch
                    // directly.
                    if (updateResult > 0) {
                        //更新listview
                        loadAlarms();
                        if (adapter == null) {
                            bindList();
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        //取消所有鬧鐘
                        AlarmSettingActivity.cancelAlarms(getApplicationContext(), categories);
                        System.out.println("update alarm state success a");

                        //根據設定重新開啟鬧鐘
                        AlarmItem alarmItem = ChannelRepository.getAlarm(getApplicationContext(), alarmId);

                        boolean enabled = Boolean.parseBoolean(alarmItem.state);
                        if (!enabled) {
                            RadioApplication.showShortToastRes(getApplicationContext(), R.string.activity_alarm_alarm_remove_all);
                        }
                        // Runs after the cancel and before scheduleAlarms, and is passed the
                        // stored createDate of the changed alarm.
                        AlarmSettingActivity.scheduleAlarm(getApplicationContext(), categories, alarmItem.createDate);
                        AlarmSettingActivity.scheduleAlarms(getApplicationContext(), categories);
                        System.out.println("update alarm state success b");
                    } else {
                        System.out.println("update alarm state fail");
                    }
                }


            });

            return view;
        }
    }

    /**
     * Caches the child views of one row so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView memoView;
        public TextView timeView;
        public TextView channelNameView;
        public TextView repeatView;
        public ImageView iconView;
        public SwitchCompat switchView;
        public TableLayout stateLayout;
    }

    /**
     * Carried on each row's switch so the click handler gets the alarm id and the category array
     * from the view alone.
     */
    public class AlarmTag {
        public int alarmId;
        public String[] categories;

        public AlarmTag(int alarmId, String[] categories) {
            this.alarmId = alarmId;
            this.categories = categories;
        }
    }

    /**
     * Creates a new adapter and attaches the click and long-click handlers. It is called on every
     * onResume, so each call replaces the previous adapter.
     */
    public final void bindList() {
        adapter = new AlarmAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AlarmMainActivity.this, AlarmSettingActivity.class);
                // Position indexes alarmItems directly, which matches because getItemId returns
                // the position and the adapter shows that same list.
                int alarmId = alarmItems.get(position).id;
                intent.putExtra("_id", alarmId);
                AlarmMainActivity.this.startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The day or night dialog theme id is passed to the dialog builder.
                int theme = ThemeHelper.getDialogTheme(AlarmMainActivity.this);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AlarmMainActivity.this,theme);
                dialogBuilder.setTitle(R.string.app_name);
                dialogBuilder.setIcon(R.drawable.question);
                final AlarmItem alarm = alarmItems.get(position);
                // The message holds the zero-padded time, two line separators, then the delete
                // prompt, for example "07:05", a blank line, then the text.
                String time = String.format("%02d:%02d%n%n%s"
                        , Integer.parseInt(alarm.hour)
                        , Integer.parseInt(alarm.minute)
                        , getResources().getString(R.string.alarm_delete_message));
                dialogBuilder.setMessage(time);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes and No share this listener; only the positive button deletes
                        // anything.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Uses the position captured when the long press happened, so the list
                            // must not have changed while the dialog was open.
                            AlarmItem alarmItem = alarmItems.get(position);
                            //刪除項目
                            alarmItems.remove(alarmItem);


                            String[] categories = AlarmMainActivity.this.getResources().getStringArray(R.array.alarmCategory);
                            //取消鬧鐘
                            AlarmSettingActivity.cancelAlarms(getApplicationContext(), categories);

                            SQLiteDatabase db = null;
                            try {
                                db = ChannelRepository.openAlarmDatabase(getApplicationContext());
                                // Deletes by row id; the count returned is only printed, and any
                                // exception is printed and otherwise ignored.
                                long deleteResult = db.delete(
                                        "Alarm",
                                        "_id=?",
                                        new String[]{String.valueOf(alarmItem.id)});
                                System.out.println("alarm delete result:" + deleteResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (null != db) {
                                    db.close();
                                }
                            }
                            //刷新項目
                            Collections.sort(alarmItems);
                            if (adapter == null) {
                                bindList();
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            //根據設定重新開啟鬧鐘
                            AlarmSettingActivity.scheduleAlarms(getApplicationContext(), categories);
                        }
                    }
                };
                dialogBuilder.setNegativeButton(android.R.string.no, listener);
                dialogBuilder.setPositiveButton(android.R.string.yes, listener);

                dialogBuilder.show();


                // Returning true consumes the long press, so the item click handler does not also
                // open the settings screen.
                return true;
            }
        });
    }

    /**
     * Opens AlarmSettingNewActivity with no extras; the public void (View) signature is the form a
     * layout onClick attribute requires.
     */
    public void fab_insert(View view) {
        Intent intent = new Intent(AlarmMainActivity.this, AlarmSettingNewActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate.
        ThemeHelper.apply(AlarmMainActivity.this);
        // The activity is being created.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_main);

        ActionBar appBar = getSupportActionBar();
        appBar.setIcon(0);
        appBar.setDisplayShowHomeEnabled(true);
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setHomeButtonEnabled(true);
        appBar.setHomeAsUpIndicator(null);

        listView = findViewById(R.id.listViewAlarm);
        // A saved list is taken from the "alarmItems" key; otherwise the table is read. onResume
        // reloads from the table in both cases.
        if (null != savedInstanceState) {
            alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
        } else {
            loadAlarms();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The home button finishes this screen, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key that onSaveInstanceState writes; the value is cast back to an
        // ArrayList of AlarmItem.
        alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        List<? extends BaseChannel> channels = null;
        try {
            channels = FavoriteDao.getAllChannels(getApplicationContext());
            // Alarms here need at least one favorite channel, so an empty list shows a toast and
            // finishes the screen. finish() returns normally, so the loading below still runs.
            if (channels.size() == 0) {
                RadioApplication.showCenteredLongToastRes(getApplication(), R.string.activity_alarm_must_favoritechannel);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reloads and rebinds on every resume, so changes made in the setting screens appear on
        // return.
        loadAlarms();
        bindList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole ArrayList is stored as one Serializable value under "alarmItems", which both
        // onCreate and onRestoreInstanceState read back.
        outState.putSerializable("alarmItems", alarmItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The persistable-mode overload restores from the same key as the plain one and ignores
        // the persistent bundle.
        alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Writes only to the ordinary bundle, under the same key as the plain overload, so both
        // save paths restore the same way.
        outState.putSerializable("alarmItems", alarmItems);
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
