/*
 * Shapes audio on a shared session using a DynamicsProcessing chain (pre-EQ, multiband compressor,
 * post-EQ, limiter), plus a preset reverb and a bass boost, with one screen of controls for them.
 * onCreate restores the enable switch and the input gain from AppSettings, then calls
 * initEqualizerUi before initAudioEffects. AudioEffectManager holds the effect objects so later
 * screens reuse them instead of creating new ones. Each equalizer slider sends its gain through
 * setBandGain into both EQ stages. When the user drags a slider, every band gain is saved under
 * its band name and the preset spinner moves to its final entry.
 */
package tw.com.privaza.taiwanradio;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;


import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import util.AudioEffectManager;
import util.ThemeHelper;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class DynamicProcessingPlayActivity extends AppCompatActivity implements
AdapterView.OnItemSelectedListener
{
    /**
     * Created only when this screen is the first to build the shared effects; its audio session id
     * becomes the shared session, and onDestroy uses a non-null value to decide that this screen
     * owns the shared effects it must release.
     */
    public MediaPlayer mediaPlayer;

    public TextView bassBoostText;
    public TextView inputGainText;
    public Spinner equalizerSpinner;
    public Spinner presetReverbSpinner;

    /**
     * Each name labels a slider and is also the AppSettings key for that band's saved custom
     * gain; index i lines up with bandFrequencies[i] and with column i of every presetGains row.
     */
    public final String[] bandNames = new String[]
    {
            "31Hz", "63Hz", "125Hz", "250Hz", "500Hz", "1KHz", "2KHz",
            "4KHz", "8KHz", "16KHz"
    };

    /**
     * Cutoff frequencies in Hz, applied to the matching band of both the Eq and the Mbc in
     * initAudioEffects.
     */
    public final int[] bandFrequencies = new int[]
    {
            31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
    };

    /**
     * These three arrays are null until initEqualizerUi runs, and each then has bandCount entries;
     * setBandGain returns at once while bandGains is null.
     */
    public SeekBar[] seekBars;
    public int[] bandGains;
    public TextView[] bandLabels;

    public PresetReverb presetReverb;
    public BassBoost bassBoost;
    public DynamicsProcessing dynamicsProcessing;
    /**
     * The same Eq object configures both the pre-EQ and the post-EQ stage.
     */
    public DynamicsProcessing.Eq equalizer;
    public LinearLayout bassBostLayout;
    public LinearLayout inputGainLayout;
    public LinearLayout equalizerLayout;

    // Band gains in dB for each entry of the equalizer preset spinner
    public final int[][] presetGains = new int[][]
            {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},

                    {0, 0, 0, 0, 0, 0, -6, -6, -6, -7},
                    {8, 6, 2, 0, 0, -4, -6, -6, 0, 0},
                    {3, 3, 1, 2, -1, -1, 0, 1, 2, 4},
                    {-1, 0, 0, 1, 4, 3, 1, 0, -1, 1},
                    {5, 2, -3, -6, -3, 3, 6, 8, 8, 8},
                    {-4, 0, 5, 6, 7, 6, 3, 2, 1, 0},
                    {0, 0, 2, 6, 6, 6, 2, 0, 0, 0},

                    {6, 4, 6, 2, 0, 0, 0, 0, 0, 0},
                    {9, 9, 9, 5, 0, 4, 11, 11, 11, 11},

                    {-2, 5, 4, -2, -2, -1, 2, 3, 1, 4},
                    {10, 10, 5, -5, -3, 2, 8, 10, 11, 12},
                    {2, 0, -2, -4, -2, 2, 5, 7, 8, 9},

                    {2, 6, 4, 0, -2, -1, 2, 2, 1, 3},
                    {0, 3, 0, 0, 1, 4, 5, 3, 0, 1},
                    {6, 6, 0, 0, 0, 0, 0, 0, 6, 6},

                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},

            };

    // Reverb preset for each entry of the reverb spinner
    public final short[][] reverbPresets = new short[][]
            {
                    {PresetReverb.PRESET_NONE},
                    {PresetReverb.PRESET_PLATE},
                    {PresetReverb.PRESET_SMALLROOM},
                    {PresetReverb.PRESET_MEDIUMROOM},
                    {PresetReverb.PRESET_MEDIUMHALL},
                    {PresetReverb.PRESET_LARGEROOM},
                    {PresetReverb.PRESET_LARGEHALL}
            };

    /**
     * Ten bands; the Eq and the Mbc are both created with this many bands.
     */
    public final int bandCount = bandNames.length;
    /**
     * Copy of the preset names; its last index is the entry chosen when the user drags a slider.
     */
    public final ArrayList<String> effectNames = new ArrayList<>();

    /**
     * Always records the gain first, then copies that band's settings into both EQ stages on every
     * channel, so each band's gain acts before and after the compressor. If the effects do not
     * exist yet, or were dropped by the switch, only the stored value changes. Example: band 5
     * with gain 3 sets the 1KHz band to 3 dB in both stages.
     */
    public static void setBandGain(DynamicProcessingPlayActivity act, int band, int gain) {

        if (act.bandGains == null) {
            return;
        }
        act.bandGains[band] = gain;

        if (act.dynamicsProcessing == null) {
            return;
        }
        if (act.equalizer == null) {
            return;
        }

        try {
            Objects.requireNonNull(act.equalizer.getBand(band));
            act.equalizer.getBand(band).setGain(act.bandGains[band]);

            // Changing the Eq band object is not enough on its own; the band must be pushed back
            // into the effect for the new gain to take effect.
            act.dynamicsProcessing.setPreEqBandAllChannelsTo(band,
                    act.equalizer.getBand(band));
            act.dynamicsProcessing.setPostEqBandAllChannelsTo(band,
                    act.equalizer.getBand(band));

        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

    }
    /**
     * Fills both spinners, restores their saved selections and rebuilds one label-plus-slider row
     * per band inside eqLayout. It runs again when the switch is turned on, so every list and
     * layout it fills is cleared first.
     */
    public final void initEqualizerUi() {

        String[] reverbNames = getResources()
                .getStringArray(R.array.PresetReverbName);

        ArrayAdapter<String> reverbAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, reverbNames);

        reverbAdapter
                .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        presetReverbSpinner.setAdapter(reverbAdapter);

        // The reverb index is written by onItemSelected and defaults to 0, the first reverbPresets
        // entry.
        short currentReverbIndex = (short) AppSettings.getPreferences(getApplicationContext())
                .getInt("presetReverb", 0);
        presetReverbSpinner.setSelection(currentReverbIndex);

        // equalizer preset names
        String[] effectNameArray = getResources().
                getStringArray(R.array.effect_names);

        // Clearing the list keeps repeated calls from adding the names twice, which would move the
        // final index used as the custom entry.
        effectNames.clear();
        for (short i = 0; i < effectNameArray.length; i++) {
            effectNames.add(effectNameArray[i]);
        }

        ArrayAdapter<String> equalizerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, effectNameArray);

        equalizerAdapter.
                setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        equalizerSpinner.setAdapter(equalizerAdapter);

        short currentEffectIndex = AppSettings.getEffectPreset(getApplicationContext());
        equalizerSpinner.setSelection(currentEffectIndex);

        LinearLayout eqLayout = findViewById(R.id.eqLayout);
        eqLayout.removeAllViews();

        // All gains start from the first, all-zero presetGains row; the saved preset reaches the
        // sliders only when the spinner selection reaches onItemSelected.
        seekBars = new SeekBar[bandNames.length];
        bandLabels = new TextView[bandNames.length];
        bandGains = new int[bandNames.length];
        int[] defaultGains = presetGains[0];


        for (int band = 0; band < bandNames.length; band++) {

            seekBars[band] = new SeekBar(this);
            // 31 positions; progress minus 15 gives -15..15 dB, so progress 21 means 6 dB.
            seekBars[band].setMax(30);

            final int bandIndex = band;
            seekBars[band].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    try {

                        // progress 0..30 maps to a gain of -15..15 dB
                        int gain = progress - 15;
                        bandGains[bandIndex] = gain;

                        bandLabels[bandIndex].setText(String.format(
                                Locale.getDefault(),
                                "%s (%ddB)",
                                bandNames[bandIndex],
                                bandGains[bandIndex]));
                        // Every change reaches the effect, whether it came from the user or from
                        // setProgress in onItemSelected.
                        setBandGain(DynamicProcessingPlayActivity.this, bandIndex,
                                bandGains[bandIndex]);

                        // Only user drags save anything. Calls from setProgress when a preset is
                        // chosen arrive with fromUser false, so choosing a preset never overwrites
                        // the saved custom gains.
                        if (fromUser) {
                            for (short i = 0; i < bandCount; i++) {
                                AppSettings.getPreferences(getApplicationContext()).put(
                                        bandNames[i], (short) bandGains[i]);
                            }

                            // Choosing the final entry runs onItemSelected again; if that entry is
                            // named CUSTOMER it reloads the gains just saved and sets the sliders
                            // to them.
                            equalizerSpinner.setSelection(effectNames.size() - 1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            bandGains[band] = defaultGains[band];

            bandLabels[band] = new TextView(this);
            bandLabels[band].setText(String.format(Locale.getDefault(),
                    "%s (%ddB)", bandNames[band], bandGains[band]));

            // Theme mode 0 uses the day text colour; any other value uses the night colour.
            int currentMode = AppSettings.getThemeMode(getApplicationContext());
            if (currentMode == 0) {
                int colorInt = getResources().getColor(R.color.normal_subtitle_text_color);
                bandLabels[band].setTextColor(colorInt);

            } else {
                int colorInt = getResources().getColor(R.color.normal_subtitle_text_color_night);
                bandLabels[band].setTextColor(colorInt);
            }
            bandLabels[band].setTextSize(18);
            row.addView(bandLabels[band]);

            LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin belongs to the params passed with the row, so it spaces out each row, not
            // the slider alone.
            seekbarParams.topMargin = 36;
            row.addView(seekBars[band]);
            eqLayout.addView(row, seekbarParams);
        }

    }

    /**
     * Follows the switch; onCreate replaces this default with the stored value, and
     * initAudioEffects uses it as the enabled flag for the dynamics stages it creates.
     */
    public boolean equalizerEnabled = true;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_processing);

        ActionBar mActionBar = getSupportActionBar();

        mActionBar.setIcon(0);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(null);

        // When no shared effects are running, the other screen is started, but this screen still
        // finishes its own setup and stays in the back stack.
        if (!AudioEffectManager.isAvailable()) {
            Intent intent = new Intent(this,
                    DynamicProcessingActivity.class);
            startActivity(intent);
        }

        bassBostLayout= findViewById(R.id.bassBostLayout);
        inputGainLayout = findViewById(R.id.inputGainLayout);
        equalizerLayout = findViewById(R.id.equalizerLayout);

        presetReverbSpinner = findViewById(R.id.presetreverb_spinner);
        presetReverbSpinner.setOnItemSelectedListener(this);

        equalizerSpinner = findViewById(R.id.equalizer_spinner);
        equalizerSpinner.setOnItemSelectedListener(this);

        equalizerEnabled = AppSettings.isEqualizerEnabled(getApplicationContext());
        SwitchCompat equalizerSwitch = findViewById(R.id.equalizer_state);
        equalizerSwitch.setChecked(equalizerEnabled);
        // INVISIBLE hides the controls but keeps their space, so the layout does not jump when the
        // switch is toggled.
        if (equalizerEnabled) {
            bassBostLayout.setVisibility(View.VISIBLE);
            inputGainLayout.setVisibility(View.VISIBLE);
            equalizerLayout.setVisibility(View.VISIBLE);
        } else {
            bassBostLayout.setVisibility(View.INVISIBLE);
            inputGainLayout.setVisibility(View.INVISIBLE);
            equalizerLayout.setVisibility(View.INVISIBLE);
        }


        // The state is saved whether or not effects are running. Turning it on with effects
        // running recreates the shared effects on the stored session, then rebuilds the sliders
        // and reattaches through initAudioEffects. Turning it off releases them and nulls the
        // local reference, after which setBandGain and the input gain slider skip the effect.
        // With no effects running, the switch only enables or disables the effect in use.
        equalizerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            AppSettings.getPreferences(getApplicationContext()).put("equalizerState", isChecked);
            boolean running = AudioEffectManager.isAvailable();
            equalizerEnabled = isChecked;

            if (equalizerEnabled) {
                if (running) {
                    AudioEffectManager.init(getApplicationContext(), AudioEffectManager.sessionId);
                    initEqualizerUi();
                    initAudioEffects();
                    System.out.println("---onCheckedChanged---");
                } else if (dynamicsProcessing != null) {
                    dynamicsProcessing.setEnabled(true);
                }

                bassBostLayout.setVisibility(View.VISIBLE);
                inputGainLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
            } else {
                if (running) {
                    dynamicsProcessing.setEnabled(false);
                    dynamicsProcessing = null;
                    AudioEffectManager.release();
                } else if (dynamicsProcessing != null) {
                    dynamicsProcessing.setEnabled(false);
                }

                bassBostLayout.setVisibility(View.INVISIBLE);
                inputGainLayout.setVisibility(View.INVISIBLE);
                equalizerLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Stored as the offset value -50..50; the default 0 puts the bar at its middle position,
        // 50.
        int gain = AppSettings.getPreferences(getApplicationContext())
                .getInt("dynamicsProcessingInputGain", 0);
        SeekBar seekBarGain = findViewById(R.id.seekBarGain);
        inputGainText = findViewById(R.id.tvInputGain);
        seekBarGain.setMax(100);
        seekBarGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser)
            {
                // progress 0..100 maps to an input gain of -50..50
                progress = progress - 50;
                inputGainText.setText("" + progress);
                // Passed in dB to every channel, so progress 70 becomes 20 and gives an input gain
                // of 20 dB.

                if (dynamicsProcessing != null) {
                    dynamicsProcessing.setInputGainAllChannelsTo(progress);
                }

                // Programmatic setProgress calls arrive with fromUser false, so they never rewrite
                // the stored value.
                if (fromUser) {
                    AppSettings.getPreferences(getApplicationContext())
                            .put("dynamicsProcessingInputGain", progress);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Set after the listener is attached so it runs once and the label shows the restored
        // value.
        seekBarGain.setProgress(gain + 50);

        // Sliders must exist before the effects are attached, because choosing a preset drives
        // them through setProgress.
        initEqualizerUi();
        initAudioEffects();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only the screen that created the MediaPlayer also releases the shared effects, which
        // live on its player's session; screens that reused them leave them alone.
        if (mediaPlayer != null) {
            System.out.println("---mMediaPlayer is not null---");
            mediaPlayer.pause();
            mediaPlayer.release();
            if (dynamicsProcessing != null) {
                dynamicsProcessing.release();
                dynamicsProcessing = null;
            }
            AudioEffectManager.release();
        } else {
            System.out.println("---mMediaPlayer is null---");
        }
        // The shared effects are released when nothing is running.
        if (!AudioEffectManager.isAvailable()) {
            AudioEffectManager.release();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id)
    {

        try {
            // Only the two spinners register this listener, so any other parent is treated as the
            // reverb spinner.
            if (parent == equalizerSpinner) {

                int[] gains = presetGains[position];
                String[] effectNameArray = getResources().getStringArray(R.array.effect_names);

                // For the entry named CUSTOMER, the saved per-band gains are copied into that row
                // of presetGains, so the sliders below take the custom values.
                if (effectNameArray[position].equalsIgnoreCase("CUSTOMER")) {
                    AppSettings.setEffectPreset(getApplicationContext(), (short) position);
                    for (short i = 0; i < bandNames.length; i++) {
                        int gain = AppSettings.getBandGain(
                                getApplicationContext(), bandNames[i]);
                        gains[i] = gain;
                    }
                }

                for (int band = 0; band < bandCount; band++) {
                    // Adding 15 turns dB into a slider position, so -6 dB becomes 9; each call
                    // runs the slider listener with fromUser false, which then calls setBandGain.
                    seekBars[band].setProgress(gains[band] + 15);
                }

                short current = (short) position;
                AppSettings.setEffectPreset(getApplicationContext(), current);
                System.out.println(String.format(Locale.getDefault(),
                        "---%s EqualizerPrset: %s , %d%n",
                        this.getClass().getName(),
                        current,
                        position));
            } else {
                // The position picks a row of reverbPresets; column 0 holds the preset value.
                short setting = reverbPresets[position][0];
                // If presetReverb is still null the exception is caught and printed, and the index
                // is not saved.
                presetReverb.setPreset(setting);
                AppSettings.getPreferences(getApplicationContext())
                        .put("presetReverb", position);
                System.out.println(String.format(Locale.getDefault(),
                        "---%s PresetReverb: %s , %d%n",
                        this.getClass().getName(),
                        setting,
                        position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up button closes this screen.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the shared dynamics processing, reverb and bass boost
     * effects, or reuses the existing ones, and sets up the bass boost control.
     */
    public final void initAudioEffects()
    {

        AudioEffectManager instance = AudioEffectManager.getInstance();
        short bassBoostStrengthValue = AppSettings.getBassBoostStrength(getApplicationContext());

        // The first screen to get here builds every effect; any later screen takes them from the
        // shared instance.
        if (instance.dynamicsProcessing == null) {

            //get audio session ID 取得音訊對話ID
            mediaPlayer = MediaPlayer.create(this, R.raw.on_the_tip);
            AudioEffectManager.sessionId = mediaPlayer.getAudioSessionId();

            // The configuration gives the Eq and Mbc stages bandCount bands, which the default one
            // (fewer bands) would refuse below; the effect sets the channel count to the session's.
            dynamicsProcessing = new DynamicsProcessing(0, AudioEffectManager.sessionId,
                    new DynamicsProcessing.Config.Builder(
                            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                            true, bandCount, true, bandCount, true, bandCount, true).build());

            // The dynamics stages start enabled or disabled to match the switch. The reverb and
            // bass boost below are always enabled.
            dynamicsProcessing.setEnabled(equalizerEnabled);
            // The gain bar is restored in onCreate before this effect exists, so the saved input
            // gain is set here.
            dynamicsProcessing.setInputGainAllChannelsTo(AppSettings.getPreferences(
                    getApplicationContext()).getInt("dynamicsProcessingInputGain", 0));
            instance.dynamicsProcessing = dynamicsProcessing;

            //Configure equalizer
            equalizer = new DynamicsProcessing.Eq(true, true, bandCount);
            equalizer.setEnabled(equalizerEnabled);
            instance.eq = equalizer;

            //Configure multi-band compressor
            DynamicsProcessing.Mbc mbc = new DynamicsProcessing.Mbc(true,
                    true, bandCount);
            mbc.setEnabled(equalizerEnabled);
            instance.mbc = mbc;

            // Limiter: link group, attack time, release time, ratio, threshold, post gain
            DynamicsProcessing.Limiter limiter =
                    new DynamicsProcessing.Limiter(
                            true,
                            true,
                            0,
                            1.0f,
                            60.0f,
                            10.0f,
                            -2.0f,
                            0.0f);

            limiter.setEnabled(equalizerEnabled);
            instance.limiter = limiter;

            // Priority 0 on the shared session; the starting reverb preset is replaced once the
            // reverb spinner selection reaches onItemSelected.
            presetReverb = new PresetReverb(0, AudioEffectManager.sessionId);
            presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
            presetReverb.setEnabled(true);
            instance.presetReverb = presetReverb;

            bassBoost = new BassBoost(0, AudioEffectManager.sessionId);
            bassBoost.setStrength(bassBoostStrengthValue);
            bassBoost.setEnabled(true);
            instance.bassBoost = bassBoost;

            // Cutoffs are set on the band objects before they are copied into the effect, so every
            // stage receives the bandFrequencies values.
            try {
                for (int i = 0; i < bandCount; i++) {
                    equalizer.getBand(i).setCutoffFrequency(bandFrequencies[i]);
                    mbc.getBand(i).setCutoffFrequency(bandFrequencies[i]);
                }
                dynamicsProcessing.setPreEqAllChannelsTo(equalizer);
                dynamicsProcessing.setMbcAllChannelsTo(mbc);
                dynamicsProcessing.setPostEqAllChannelsTo(equalizer);
                dynamicsProcessing.setLimiterAllChannelsTo(limiter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The reused path takes only the objects this screen calls later and leaves
            // mediaPlayer null, so onDestroy here leaves the shared DynamicsProcessing alone.
            dynamicsProcessing =
                    (DynamicsProcessing) instance.dynamicsProcessing;
            equalizer = instance.eq;
            presetReverb = instance.presetReverb;
            bassBoost = instance.bassBoost;
        }
        SeekBar bassBoostBar = findViewById(R.id.seekBarBass);
        // Eleven steps; progress times 100 gives a strength of 0..1000, so a stored 600 puts the
        // bar at 6 and shows "06".
        bassBoostBar.setMax(10);
        bassBoostBar.setMin(0);
        bassBoostText = findViewById(R.id.tvBassboot);


        bassBoostText.setText(String.format(Locale.getDefault(),
                "%02d", bassBoostStrengthValue / 100));

        // The bar is restored before its listener is attached, so restoring it does not write the
        // strength back to AppSettings.
        bassBoostBar.setProgress(bassBoostStrengthValue / 100, true);
        bassBoostBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser)
                    {
                        // each step of the bar is a strength of 100
                        short value = (short) (progress * 100);
                        // The listener applies and saves every change, whether it came from the
                        // user or from code.
                        bassBoost.setStrength(value);
                        AppSettings.getPreferences(getApplicationContext())
                                .put("bassBoostStrengthValue",
                                        value);
                        bassBoostText.setText(String.format(
                                Locale.getDefault(), "%02d", progress));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
    }

}
