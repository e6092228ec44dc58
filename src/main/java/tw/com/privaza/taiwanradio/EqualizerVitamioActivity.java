/*
 * Shows and edits a five-band equalizer and a bass-boost bar, saving choices in AppSettings and
 * applying band changes to the shared EqualizerHelper.equalizer when one exists. onCreate wires
 * the views, then reads the band range, band count and preset names from that shared equalizer or
 * from a temporary one built on a MediaPlayer over a raw resource, releasing the temporary pair in
 * a finally block. Bar positions 0..30 map to band levels of -1500..1500 in steps of 100, and
 * saved custom levels are kept as those raw positions. Picking a spinner entry reloads the bars,
 * dragging a bar switches the spinner to Custom, and toggling the switch saves the state and may
 * restart playback.
 */
package tw.com.privaza.taiwanradio;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import util.ThemeHelper;

import java.util.ArrayList;

import app.settings.AppSettings;
import app.ui.EqualizerVitamioBassBoostListener;
import app.db.EqualizerHelper;

import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

/**
 * Acts as the listener for the five band bars, the preset spinner and the on/off switch; the bass
 * bar gets a separate listener object that is handed this activity.
 */
public class EqualizerVitamioActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * After onCreate fills it, holds the equalizer's preset names in index order followed by
     * "Custom", so position size()-1 means custom levels and every lower position equals an
     * equalizer preset index.
     */
    public ArrayList<String> presetNames = new ArrayList<String>();
    public LinearLayout bassBoostLayout = null;
    public LinearLayout equalizerLayout = null;
    public SwitchCompat equalizerSwitch = null;
    public SeekBar band60Bar = null;
    public SeekBar band230Bar = null;
    public SeekBar band910Bar = null;
    public SeekBar band3600Bar = null;
    public SeekBar band14000Bar = null;
    public SeekBar bassBar = null;
    public Spinner presetSpinner = null;

    /**
     * Spinner position of the chosen entry; for Custom it equals the preset count, while the value
     * saved to AppSettings for Custom is -1.
     */
    public short currentPreset = 0;
    /**
     * Starts at 10 until onCreate replaces it with the equalizer's own preset count; it is carried
     * across recreation through the saved instance state.
     */
    public short presetCount = 10;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so it is in effect when
        // the layout is inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        ActionBar actionBar = getSupportActionBar();
        // Clears the icon and enables the up button; a null indicator means the theme's default
        // arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setIcon(0);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        // Get Instances of Views
        bassBoostLayout = findViewById(R.id.bassBostLayout);
        equalizerLayout = findViewById(R.id.equalizerLayout);
        equalizerSwitch = findViewById(R.id.equalizer_state);
        band60Bar = findViewById(R.id.seekBar60);
        band230Bar = findViewById(R.id.seekBar230);
        band910Bar = findViewById(R.id.seekBar910);
        band3600Bar = findViewById(R.id.seekBar3600);
        band14000Bar = findViewById(R.id.seekBar14000);
        bassBar = findViewById(R.id.seekBarBass);
        presetSpinner = findViewById(R.id.equalizer_spinner);

        // Read saved Equalizer State
        boolean equalizerState = AppSettings.isEqualizerEnabled(getApplicationContext());
        // Set Equalizer State
        try
        {
            // The saved state is set before the listener is attached below, so restoring it does
            // not run onCheckedChanged, which would save it again, call EqualizerHelper.release()
            // and possibly restart playback.
            equalizerSwitch.setChecked(equalizerState);

            if (equalizerSwitch.isChecked())
            {
                bassBoostLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the space of the hidden layouts, so nothing
                // else on the screen moves when the switch is toggled.
                bassBoostLayout.setVisibility(View.INVISIBLE);
                equalizerLayout.setVisibility(View.INVISIBLE);

            }

            // Add listener on switch
            equalizerSwitch.setOnCheckedChangeListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Setting Bass strength
            bassBar.setMax(10);
            // The saved strength is 100 times the bar position: a saved 700 becomes progress 7 by
            // integer division, and anything below 100 shows as 0 on the 0..10 bar.
            short baseValue = AppSettings.getBassBoostStrength(getApplicationContext());
            bassBar.setProgress(baseValue / 100);

            System.out.println("baseValue: " + baseValue);
            // Bass changes go to this separate listener object, so onProgressChanged below never
            // sees bassBar.
            bassBar.setOnSeekBarChangeListener(new EqualizerVitamioBassBoostListener(this));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Set max of band seek bars and add listeners
        try
        {
            // Centre position 15 is level 0; onProgressChanged turns progress p into (p - 15) *
            // 100, so 0 gives -1500, 15 gives 0 and 30 gives 1500, exactly the only band range
            // this screen accepts.
            final int MAX_PROGRESS = 30;

            band60Bar.setMax(MAX_PROGRESS);
            band230Bar.setMax(MAX_PROGRESS);
            band910Bar.setMax(MAX_PROGRESS);
            band3600Bar.setMax(MAX_PROGRESS);
            band14000Bar.setMax(MAX_PROGRESS);
            band60Bar.setOnSeekBarChangeListener(this);
            band230Bar.setOnSeekBarChangeListener(this);
            band910Bar.setOnSeekBarChangeListener(this);
            band3600Bar.setOnSeekBarChangeListener(this);
            band14000Bar.setOnSeekBarChangeListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Init Audio Effect
        MediaPlayer mediaPlayer = null;
        // Assigned on every path past the catch below, because that catch returns when no
        // equalizer can be obtained.
        Equalizer equalizer;

        try
        {
            // With the shared equalizer, usePreset calls here change what is currently heard; this
            // screen never releases the shared instance itself.
            if (EqualizerHelper.equalizer != null)
            {
                equalizer = EqualizerHelper.equalizer;
                System.out.println("have EqualizerTool.equalizer");
            }
            else
            {
                // Create the Equalizer
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.on_the_tip);
                // The MediaPlayer exists only to supply an audio session, so an Equalizer can be
                // built to read ranges and presets when no shared one exists.
                int defaultPriority = 0;
                equalizer = new Equalizer(defaultPriority, mediaPlayer.getAudioSessionId());
                System.out.println("not have EqualizerTool.equalizer");
            }
        }
        catch (Exception e)
        {
            // Any failure to get an equalizer ends the screen: the message is shown, a player
            // created so far is released, and the return skips the rest of onCreate, including the
            // spinner listener.
            RadioApplication.showLongToast(getApplicationContext(), e.getMessage());
            e.printStackTrace();
            if (mediaPlayer != null) mediaPlayer.release();
            finish();
            return;
        }

        // get the band level range
        short[] bandLevelRange = equalizer.getBandLevelRange();
        // Band levels are in millibels; the range and band count decide below whether the screen
        // can be used at all.
        short numBands = equalizer.getNumberOfBands();
        System.out.println("lr0: " + bandLevelRange[0]);
        System.out.println("lr1: " + bandLevelRange[1]);
        System.out.println("numBans: " + numBands);

        try
        {
            // Only a five-band equalizer with a -1500..1500 range is supported
            if ((bandLevelRange[0] == -1500) && (bandLevelRange[1] == 1500) && (numBands == 5))
            {
                // reset spinner option
                presetNames.clear();

                // populate spinner with presets
                for (short i = 0; i < equalizer.getNumberOfPresets(); i++)
                {
                    // Preset index i becomes spinner position i, which onItemSelected relies on
                    // when it passes a position straight to usePreset.
                    presetNames.add(equalizer.getPresetName(i));
                }
                // Add Custom Preset
                presetNames.add("Custom");
                // Create the Adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, presetNames);
                adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                // Set the Adapter
                presetSpinner.setAdapter(adapter);

                // set current preset info
                short equalizerPreset = AppSettings.getEqualizerPreset(getApplicationContext());
                // The saved value is -1 when Custom was last chosen; currentPreset takes it
                // unchanged here until onItemSelected stores the spinner position instead.
                currentPreset = equalizerPreset;

                System.out.println("equalizerPrset: " + equalizerPreset);

                // Use the saved preset if it is valid, otherwise the saved custom levels
                short band60Level, band230Level, band910Level, band3600Level, band14000Level;

                presetCount = equalizer.getNumberOfPresets();

                // Example with 10 presets: a saved 3 applies preset 3 and selects position 3,
                // while a saved -1 or any value from 10 up loads the custom levels and selects
                // Custom at position 10.
                if ((equalizerPreset >= 0) && (equalizerPreset < equalizer.getNumberOfPresets()))
                {
                    equalizer.usePreset(equalizerPreset);
                    // Reverses the bar mapping with level / 100 + 15: -300 gives 12 and 600 gives
                    // 21, and since Java division truncates toward zero, -350 also gives 12.
                    band60Level = (short) (equalizer.getBandLevel((short)0) / 100 + 15);
                    band230Level = (short) (equalizer.getBandLevel((short)1) / 100 + 15);
                    band910Level = (short) (equalizer.getBandLevel((short)2) / 100 + 15);
                    band3600Level = (short) (equalizer.getBandLevel((short)3) / 100 + 15);
                    band14000Level = (short) (equalizer.getBandLevel((short)4) / 100 + 15);

                    presetSpinner.setSelection(equalizerPreset);
                }
                else
                {
                    // Custom levels are stored as raw bar positions 0..30, as written by
                    // onProgressChanged, so they go to the bars without conversion.
                    band60Level = AppSettings.getBand60(getApplicationContext());
                    band230Level = AppSettings.getBand230(getApplicationContext());
                    band910Level = AppSettings.getBand910(getApplicationContext());
                    band3600Level = AppSettings.getBand3600(getApplicationContext());
                    band14000Level = AppSettings.getBand14000(getApplicationContext());

                    presetSpinner.setSelection(presetNames.size() - 1);
                }

                // The band listeners are already attached, so each call runs onProgressChanged
                // with fromUser false, which applies the level to a shared equalizer but saves
                // nothing.
                band60Bar.setProgress(band60Level);
                band230Bar.setProgress(band230Level);
                band910Bar.setProgress(band910Level);
                band3600Bar.setProgress(band3600Level);
                band14000Bar.setProgress(band14000Level);

                System.out.printf("EqualizerVitamioActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60Level, band230Level, band910Level, band3600Level,
                        band14000Level);
            }
            else
            {
                // Any other range or band count closes the screen; the return still runs the
                // finally block, which releases a temporary equalizer.
                finish();
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Only a temporary equalizer is released here, and mediaPlayer is non-null only in that case.
            // The shared one stays alive for playback.
            if (EqualizerHelper.equalizer == null)
            {
                // Clean up media player and equalizer
                equalizer.release();
                mediaPlayer.release();
            }
        }

        // Attached only once the adapter, selection and bars are in place; the early returns above
        // leave the spinner without this listener.
        presetSpinner.setOnItemSelectedListener(this);
    }


    /**
     * A user drag saves all five raw positions and switches the spinner to Custom; every change,
     * including setProgress from code, sets the matching band on the shared equalizer if one
     * exists.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Convert progress to a band level around the centre position
        short value = (short) ((progress - 15) * 100);

        System.out.println("value: " + value);

        if (fromUser)
        {
            try
            {
                // All five positions are saved, not only the moved bar, so the stored custom set
                // matches what the bars show at this moment.
                short band60Level = (short) band60Bar.getProgress();
                AppSettings.getPreferences(EqualizerVitamioActivity.this).put("seekBar60Value", band60Level);
                short band230Level = (short) band230Bar.getProgress();
                AppSettings.getPreferences(EqualizerVitamioActivity.this).put("seekBar230Value", band230Level);
                short band910Level = (short) band910Bar.getProgress();
                AppSettings.getPreferences(EqualizerVitamioActivity.this).put("seekBar910Value", band910Level);
                short band3600Level = (short) band3600Bar.getProgress();
                AppSettings.getPreferences(EqualizerVitamioActivity.this).put("seekBar3600Value", band3600Level);
                short band14000Level = (short) band14000Bar.getProgress();
                AppSettings.getPreferences(EqualizerVitamioActivity.this).put("seekBar14000Value", band14000Level);

                // update spiner to custom option
                presetSpinner.setSelection(presetNames.size() - 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // Bar ids map to band indexes 0 to 4; without a shared equalizer the change stays on
            // screen and, for user drags, in the settings only.
            switch (seekBar.getId())
            {
            case R.id.seekBar60:
                if (EqualizerHelper.equalizer != null)
                    EqualizerHelper.equalizer.setBandLevel((short) 0, value);
                break;

            case R.id.seekBar230:
                if (EqualizerHelper.equalizer != null)
                    EqualizerHelper.equalizer.setBandLevel((short) 1, value);
                break;

            case R.id.seekBar910:
                if (EqualizerHelper.equalizer != null)
                    EqualizerHelper.equalizer.setBandLevel((short) 2, value);
                break;

            case R.id.seekBar3600:
                if (EqualizerHelper.equalizer != null)
                    EqualizerHelper.equalizer.setBandLevel((short) 3, value);
                break;

            case R.id.seekBar14000:
                if (EqualizerHelper.equalizer != null)
                    EqualizerHelper.equalizer.setBandLevel((short) 4, value);
                break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * A preset is applied to an equalizer and its levels are read back, while Custom reloads the
     * saved bar positions; the bars are then redrawn so their listener pushes each level to the
     * shared equalizer.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        System.out.println("position: " + position);

        MediaPlayer mediaPlayer = null;
        Equalizer equalizer = null;

        try
        {
            // As in onCreate, a temporary equalizer on a raw-resource player is built when no
            // shared one exists, so preset levels can still be read; the finally block releases
            // it.
            if (EqualizerHelper.equalizer != null)
            {
                equalizer = EqualizerHelper.equalizer;
            }
            else
            {
                // Create the Equalizer
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.on_the_tip);
                int defaultPriority = 0;
                equalizer = new Equalizer(defaultPriority, mediaPlayer.getAudioSessionId());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (mediaPlayer != null) mediaPlayer.release();
            // On failure the selection is not applied: settings and bars keep their previous
            // values.
            return;
        }

        try
        {
            // get selected preset name
            String equalizerName = presetNames.get(position);
            System.out.println("equalizerName: " + equalizerName);
            // Positions below the preset count are preset indexes; the Custom position equals that
            // count and is never passed to usePreset.
            currentPreset = (short) position;

            // if custom just show last editted value
            // if preset then show preset value

            short band60Level, band230Level, band910Level, band3600Level, band14000Level;

            // Custom is recognised by its name, compared in lower case, rather than by its
            // position.
            if (equalizerName.toLowerCase().equals("custom"))
            {
                // -1 marks Custom in the settings; onCreate treats it as out of range and loads
                // the saved levels.
                AppSettings.setEqualizerPreset(getApplicationContext(), (short) -1);

                band60Level = AppSettings.getBand60(getApplicationContext());
                band230Level = AppSettings.getBand230(getApplicationContext());
                band910Level = AppSettings.getBand910(getApplicationContext());
                band3600Level = AppSettings.getBand3600(getApplicationContext());
                band14000Level = AppSettings.getBand14000(getApplicationContext());
            }
            else
            {
                // set preset
                equalizer.usePreset(currentPreset);
                AppSettings.setEqualizerPreset(getApplicationContext(), currentPreset);

                // read preset band values
                band60Level = (short) (equalizer.getBandLevel((short) 0) / 100 + 15);
                band230Level = (short) (equalizer.getBandLevel((short) 1) / 100 + 15);
                band910Level = (short) (equalizer.getBandLevel((short) 2) / 100 + 15);
                band3600Level = (short) (equalizer.getBandLevel((short) 3) / 100 + 15);
                band14000Level = (short) (equalizer.getBandLevel((short) 4) / 100 + 15);
            }

            // disable seekbar listeners
            band60Bar.setOnSeekBarChangeListener(null);
            band230Bar.setOnSeekBarChangeListener(null);
            band910Bar.setOnSeekBarChangeListener(null);
            band3600Bar.setOnSeekBarChangeListener(null);
            band14000Bar.setOnSeekBarChangeListener(null);

            // Reset Seek bar for values to display correctly on change
            band60Bar.setProgress(0);
            // With the listeners detached, this sweep from 0 to 30 only redraws the bars and sends
            // neither -1500 nor 1500 to the shared equalizer, nor saves anything.
            band60Bar.setProgress(30);
            band230Bar.setProgress(0);
            band230Bar.setProgress(30);
            band910Bar.setProgress(0);
            band910Bar.setProgress(30);
            band3600Bar.setProgress(0);
            band3600Bar.setProgress(30);
            band14000Bar.setProgress(0);
            band14000Bar.setProgress(30);

            // Listeners return before the final positions are set, so each setProgress below
            // reaches onProgressChanged with fromUser false and sets the band without touching the
            // saved custom levels.
            band60Bar.setOnSeekBarChangeListener(this);
            band230Bar.setOnSeekBarChangeListener(this);
            band910Bar.setOnSeekBarChangeListener(this);
            band3600Bar.setOnSeekBarChangeListener(this);
            band14000Bar.setOnSeekBarChangeListener(this);

            band60Bar.setProgress(band60Level);
            band230Bar.setProgress(band230Level);
            band910Bar.setProgress(band910Level);
            band3600Bar.setProgress(band3600Level);
            band14000Bar.setProgress(band14000Level);

            System.out.printf("EqualizerVitamioActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60Level, band230Level, band910Level, band3600Level,
                    band14000Level);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // mediaPlayer is non-null only when the temporary equalizer was created, which is exactly when
            // EqualizerHelper.equalizer is null.
            if (EqualizerHelper.equalizer == null)
            {
                // Clean up media player and equalizer
                equalizer.release();
                mediaPlayer.release();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Saves the switch state under "equalizerState", shows or hides both control layouts, calls
     * EqualizerHelper.release(), and restarts playback with a delay of 300 when the saved play
     * state is "P".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        try
        {
            // Set Equalizer State
            AppSettings.getPreferences(getApplicationContext()).put("equalizerState", isChecked);

            if (isChecked)
            {
                // if checked show layouts
                bassBoostLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // otherwise hide them
                bassBoostLayout.setVisibility(View.INVISIBLE);
                equalizerLayout.setVisibility(View.INVISIBLE);
            }



            // 釋放新的Equalizer
            EqualizerHelper.release();

            // restart player
            if (AppSettings.getPlayState(getApplicationContext()).equals("P"))
            {
                // The restart happens only for play state "P", so a stopped player stays stopped
                // after toggling.
                NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The keys written here must match those read in onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // An ArrayList is Serializable, so the whole list of names fits in the Bundle as one
            // value.
            outState.putSerializable("equalizerNames", presetNames);
            outState.putShort("currentEqualizerPrset", currentPreset);
            outState.putShort("numsEqualizerPrset", presetCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * On recreation this runs after onCreate, so the restored values replace those onCreate just
     * set; the unchecked cast holds because onSaveInstanceState stores an ArrayList<String> under
     * the same key.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        try
        {
            presetNames = (ArrayList<String>) savedInstanceState.getSerializable("equalizerNames");
            currentPreset = savedInstanceState.getShort("currentEqualizerPrset");
            presetCount = savedInstanceState.getShort("numsEqualizerPrset");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The up button closes this screen, and the call then still goes to the default handler.
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
