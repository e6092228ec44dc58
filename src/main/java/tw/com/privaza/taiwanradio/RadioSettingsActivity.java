/*
 * Builds a scrolling column of check boxes and titled spinners in code, with no layout file, and
 * binds each row to one key of the AppPreferences store returned by AppSettings.getPreferences.
 * Each helper reads the stored value, or the given default, to set the row's starting state. It
 * then registers a listener that puts the new value back under the same key. Both addChoice
 * variants turn their values into display names and go through addSpinner. Store and
 * settingsLayout are set in onCreate before any helper runs, because every helper uses both.
 */
package tw.com.privaza.taiwanradio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntConsumer;

import app.settings.AppSettings;

import net.grandcentrix.tray.AppPreferences;

import util.ThemeHelper;

/**
 * The user settings that the player, the receivers and the main screen read and nothing else
 * writes. Each one is written to the app's store as soon as it changes, under the key, type and
 * default its readers use.
 */
public class RadioSettingsActivity extends AppCompatActivity {
    public LinearLayout settingsLayout;
    /**
     * Every row reads its starting value here and writes each change straight back, so the screen
     * has no separate save step.
     */
    public AppPreferences store;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = AppSettings.getPreferences(getApplicationContext());

        settingsLayout = new LinearLayout(this);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: with density 2.0 the padding is 32 px on each side, and the int cast
        // drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        settingsLayout.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(settingsLayout);
        setContentView(scrollView);

        // Rows appear top to bottom in call order. A default applies only while its key is absent
        // from the store, and the first change writes the key.
        addCheckBox(R.string.settings_only_wifi, "onlyWiFi", false);
        addCheckBox(R.string.settings_wifi_lock, "wifiLock", true);
        // wifiBufferSize is an int from 1 to 10 that defaults to 5, and its spinner labels are the
        // numbers themselves.
        addChoice(R.string.settings_wifi_buffer, "wifiBufferSize", 5,
                new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        addCheckBox(R.string.settings_retry, "retryFlag", false);
        addCheckBox(R.string.settings_tstar_telecom, "tStarTelecom", true);
        // String choices store the value string, for example "stop", and never the translated
        // label, so reworded labels leave stored settings valid.
        addChoice(R.string.settings_headset, "pluginHeadset", "quit",
                new String[]{"quit", "stop", "pause"},
                new int[]{R.string.choice_quit, R.string.choice_stop, R.string.choice_pause});
        addChoice(R.string.settings_focus_long, "audiofocusLong", "pause",
                new String[]{"pause", "stop", "mute", "keep"},
                new int[]{R.string.choice_pause, R.string.choice_stop, R.string.choice_mute, R.string.choice_keep});
        addChoice(R.string.settings_focus_shortly, "audiofocusShortly", "pause",
                new String[]{"pause", "stop", "mute", "keep"},
                new int[]{R.string.choice_pause, R.string.choice_stop, R.string.choice_mute, R.string.choice_keep});
        addChoice(R.string.settings_focus_intermittent, "audioFocusIntermittent", "mute",
                new String[]{"mute", "keep"},
                new int[]{R.string.choice_mute, R.string.choice_keep});
        addCheckBox(R.string.settings_lock_screen, "lockedScreenBackground", true);
        addCheckBox(R.string.settings_alarm_bell, "alarmBell", true);
        addCheckBox(R.string.settings_favorites_first, "favoriteChannels", false);
        addCheckBox(R.string.settings_prompt, "promptEnabled", false);
    }

    /** A boolean setting. */
    public void addCheckBox(int label, String key, boolean defaultValue) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(label);
        // setChecked runs before the listener is registered, so setting the starting state does
        // not write it back to the store.
        checkBox.setChecked(store.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener((button, checked) -> store.put(key, checked));
        settingsLayout.addView(checkBox);
    }

    /** A String setting chosen from values, shown with the labels of the same index. */
    public void addChoice(int label, String key, String defaultValue, String[] values, int[] labels) {
        ArrayList<String> names = new ArrayList<>();
        for (int l : labels) {
            names.add(getString(l));
        }
        // A stored string that is not in values gives indexOf -1, and Math.max turns that into the
        // first entry.
        addSpinner(label, names, Math.max(0, Arrays.asList(values).indexOf(store.getString(key, defaultValue))),
                position -> store.put(key, values[position]));
    }

    /** An int setting chosen from values. */
    public void addChoice(int label, String key, int defaultValue, int[] values) {
        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        // An int that is not among values leaves the first entry selected, and with duplicate
        // values the last match wins.
        for (int i = 0; i < values.length; i++) {
            names.add(String.valueOf(values[i]));
            if (values[i] == store.getInt(key, defaultValue)) {
                selected = i;
            }
        }
        addSpinner(label, names, selected, position -> store.put(key, values[position]));
    }

    /** A titled spinner showing names, with selected chosen; each choice goes to chosen. */
    private void addSpinner(int label, ArrayList<String> names, int selected, IntConsumer chosen) {
        TextView title = new TextView(this);
        title.setText(label);
        settingsLayout.addView(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosen.accept(position);
            }

            // Clearing the selection writes nothing, so the stored value stays.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        settingsLayout.addView(spinner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes the screen, because each change was already written when it was made.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
