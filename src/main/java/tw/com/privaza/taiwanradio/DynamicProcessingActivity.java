/*
 * Provides a screen that shapes the app's audio through a DynamicsProcessing chain (pre-EQ,
 * multiband compressor, post-EQ, limiter), a preset reverb and a bass boost. onCreate restores the
 * saved settings, wires the on/off switch and the input gain bar, and then calls setupEqualizerUi
 * before setupAudioEffects. setupAudioEffects either reuses the effects held by the shared
 * AudioEffectManager or creates them on the session of a MediaPlayer built from a bundled raw
 * resource, and then stores them in the manager. The preset spinner moves the band sliders, and
 * each slider applies its gain through the static setBandGain. onDestroy releases the player and
 * the effects only when this screen created them.
 */
package tw.com.privaza.taiwanradio;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.settings.AppSettings;

import util.AudioEffectManager;
import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * One listener serves both spinners; onItemSelected tells them apart by comparing the AdapterView
 * with equalizerSpinner.
 */
public class DynamicProcessingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

	public TextView bassBoostText;
	public TextView inputGainText;
	/**
	 * A single Eq object is installed as both the pre-EQ and the post-EQ stage, so one band update
	 * reaches both.
	 */
	public DynamicsProcessing.Eq equalizer;
	/**
	 * Set only when this screen created its own session; onDestroy uses a non-null value to decide
	 * that it owns the effects.
	 */
	public MediaPlayer mediaPlayer;
	public DynamicsProcessing dynamicsProcessing;
	public PresetReverb presetReverb = null;
	public BassBoost bassBoost;
	public Spinner equalizerSpinner,presetReverbSpinner;
	public TextView[] bandLabels;
	/**
	 * Gain in dB per band, from -15 to +15, indexed the same way as bandNames and bandFrequencies.
	 */
	public int[] bandGains;
	public SeekBar[] seekBars;
	public LinearLayout bassBoostLayout = null;
	public LinearLayout inputGainLayout;
	public LinearLayout equalizerLayout = null;
	public boolean equalizerEnabled = true;
	/**
	 * bandNames and bandFrequencies are parallel arrays of ten entries; the names also serve as
	 * preference keys for the saved custom gains.
	 */
	public final String[] bandNames = {"31Hz","63Hz","125Hz","250Hz","500Hz","1KHz","2KHz","4KHz","8KHz","16KHz"};
	public final int[] bandFrequencies = {31, 63, 125, 250, 500, 1000, 2000, 4000,8000,16000};
	/**
	 * Rows are indexed directly by the equalizer spinner position, so there must be a row for
	 * every entry of the effect_names array. Each row holds bandCount gains in dB. A row selected
	 * under the name "CUSTOMER" is overwritten in place with the saved gains.
	 */
	public final int[][] presetGains = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, -6, -6, -6, -7 },
			{ 8, 6, 2, 0, 0, -4, -6, -6, 0, 0 },
			{ 3, 3, 1, 2, -1, -1, 0, 1, 2, 4 },
			{ -1, 0, 0, 1, 4, 3, 1, 0, -1, 1 },
			{ 5, 2, -3, -6, -3, 3, 6, 8, 8, 8 },
			{ -4, 0, 5, 6, 7, 6, 3, 2, 1, 0 },
			{ 0, 0, 2, 6, 6, 6, 2, 0, 0, 0},
			{ 6, 4, 6, 2, 0, 0, 0, 0, 0, 0 },
			{ 9, 9, 9, 5, 0, 4, 11, 11, 11, 11 },
			{ -2, 5, 4, -2, -2, -1, 2, 3, 1, 4 },
			{ 10, 10, 5, -5, -3, 2, 8, 10, 11, 12 },
			{ 2, 0, -2, -4, -2, 2, 5, 7, 8, 9 },
			{ 2, 6, 4, 0, -2, -1, 2, 2, 1, 3 },
			{ 0, 3, 0, 0, 1, 4, 5, 3, 0, 1 },
			{ 6, 6, 0, 0, 0, 0, 0, 0, 6, 6 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	};
	public final int bandCount = bandNames.length;
	/**
	 * Maps a reverb spinner position to a PresetReverb preset value, and only element 0 of each
	 * row is read. For example, position 2 gives 1 (small room), so the spinner must list at most
	 * seven entries.
	 */
	public final short[][] reverbPresets = {
			{0},// PresetReverb.PRESET_NONE
			{6},// PresetReverb.PRESET_PLATE
			{1},// PresetReverb.PRESET_SMALLROOM
			{2},// PresetReverb.PRESET_MEDIUMROOM
			{4},// PresetReverb.PRESET_MEDIUMHALL
			{3},// PresetReverb.PRESET_LARGEROOM
			{5},// PresetReverb.PRESET_LARGEHALL
	};
	/**
	 * Only the size of this list is read, to select the last equalizer entry after a manual slider
	 * change.
	 */
	public final ArrayList<String> effectNames = new ArrayList<>();


	@Override
	public final void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	/**
	 * Attaches this screen to the effects and sets up the bass boost bar. The shared effects are
	 * reused when the manager already holds a DynamicsProcessing. Otherwise a new chain is built
	 * and published to the manager, so later screens and the switch handler find it.
	 */
	public final void setupAudioEffects() {
		final AudioEffectManager audioEffectManager = AudioEffectManager.getInstance();
		final short bassStrength = AppSettings.getBassBoostStrength(getApplicationContext());
		final AudioEffect sharedEffect = audioEffectManager.dynamicsProcessing;
		if(sharedEffect != null){
			dynamicsProcessing = (DynamicsProcessing)sharedEffect;
			equalizer = audioEffectManager.eq;
			presetReverb = audioEffectManager.presetReverb;
			bassBoost = audioEffectManager.bassBoost;
		}else{
			// The player is created only to get an audio session id for the effects, and it is not
			// started here.
			mediaPlayer = MediaPlayer.create(this, R.raw.on_the_tip);
			// The id is kept on the manager so the switch handler can pass it to
			// AudioEffectManager.init.
			audioEffectManager.sessionId  = mediaPlayer.getAudioSessionId();
			// The configuration gives the Eq and Mbc stages bandCount bands, which the default one
			// (fewer bands) would refuse below; the effect sets the channel count to the session's.
			dynamicsProcessing = new DynamicsProcessing(0, audioEffectManager.sessionId, new DynamicsProcessing.Config.Builder(
					DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, true, bandCount, true, bandCount, true, bandCount, true).build());
			dynamicsProcessing.setEnabled(equalizerEnabled);
			// The gain bar is restored before this effect exists, so the saved input gain is set here.
			dynamicsProcessing.setInputGainAllChannelsTo(AppSettings.getPreferences(getApplicationContext()).getInt("dynamicsProcessingInputGain",0));
			audioEffectManager.dynamicsProcessing = dynamicsProcessing;
			// The Eq and Mbc band counts must match the bandCount given to the Config, or
			// installing them on the effect fails.
			equalizer  = new DynamicsProcessing.Eq(true, true, bandCount);
			equalizer.setEnabled(equalizerEnabled);
			audioEffectManager.eq = equalizer;

			DynamicsProcessing.Mbc mbc = new DynamicsProcessing.Mbc(true, true, bandCount);
			mbc.setEnabled(equalizerEnabled);
			audioEffectManager.mbc = mbc;

			// Limiter arguments in order: in use, enabled, link group 0, attack 1 ms, release 60
			// ms, ratio 10:1, threshold -2 dB, post gain 0 dB.
			DynamicsProcessing.Limiter limiter = new DynamicsProcessing.Limiter(true,true,0,1, 60.0f, 10,-2.0f,0);
			limiter.setEnabled(equalizerEnabled);
			audioEffectManager.limiter =limiter;

			presetReverb = new PresetReverb(0/*priority*/, audioEffectManager.sessionId/*audioSession*/);
			// Medium room is only a starting value; the reverb spinner's selection replaces it
			// through onItemSelected.
			presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
			presetReverb.setEnabled(true);
			audioEffectManager.presetReverb = presetReverb;

			bassBoost = new BassBoost(0, audioEffectManager.sessionId);
			// The saved strength uses BassBoost's 0 to 1000 scale, while the bar shows tenths of
			// it; for example, 650 gives bar position 6 and the text "06".
			bassBoost.setStrength(bassStrength);
			bassBoost.setEnabled(true);
			audioEffectManager.bassBoost = bassBoost;

			// Cutoffs are set on each band before the stages are installed, because installing
			// copies the band settings into the effect.
			try {
				for (int i = 0; i < bandCount; i++) {
					equalizer.getBand(i).setCutoffFrequency(bandFrequencies[i]);
					mbc.getBand(i).setCutoffFrequency(bandFrequencies[i]);
				}
				// The signal passes through both EQ stages, so each band gain is applied once
				// before and once after the compressor.
				dynamicsProcessing.setPreEqAllChannelsTo(equalizer);
				dynamicsProcessing.setMbcAllChannelsTo(mbc);
				dynamicsProcessing.setPostEqAllChannelsTo(equalizer);
				dynamicsProcessing.setLimiterAllChannelsTo(limiter);
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		SeekBar bassBoostBar = findViewById(R.id.seekBarBass);
		// The bar steps in units of 100 strength, from 0 to 10.
		bassBoostBar.setMax(10);
		bassBoostBar.setMin(0);

		bassBoostText = findViewById(R.id.tvBassboot);
		bassBoostText.setText(String.format(Locale.getDefault(),"%02d",bassStrength/100));
		bassBoostBar.setProgress(bassStrength/100,true);

		bassBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				// Turns the bar position back into a strength, for example 7 becomes 700, and
				// saves it on every change, including ones that do not come from the user.
				short strength = (short) (progress * 100);
				bassBoost.setStrength(strength);
				AppSettings.getPreferences(getApplicationContext()).put("bassBoostStrengthValue",strength);
				bassBoostText.setText(String.format(Locale.getDefault(),"%02d",progress));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so it acts before the layout is inflated.
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_processing);

		ActionBar ab = getSupportActionBar();
		ab.setIcon(0);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setHomeAsUpIndicator(null);

		this.bassBoostLayout = findViewById(R.id.bassBostLayout);
		this.inputGainLayout = findViewById(R.id.inputGainLayout);
		this.equalizerLayout = findViewById(R.id.equalizerLayout);

		this.presetReverbSpinner = findViewById(R.id.presetreverb_spinner);
		this.presetReverbSpinner.setOnItemSelectedListener (this);
		this.equalizerSpinner = findViewById(R.id.equalizer_spinner);
		this.equalizerSpinner.setOnItemSelectedListener(this);
		this.equalizerEnabled = AppSettings.isEqualizerEnabled( getApplicationContext() );
		SwitchCompat equalizerState = findViewById(R.id.equalizer_state);
		equalizerState.setChecked( this.equalizerEnabled);
		// INVISIBLE hides the controls but keeps their space, so the layout does not shift when
		// the switch is toggled.
		if (this.equalizerEnabled ) {
			this.bassBoostLayout.setVisibility(View.VISIBLE);
			this.inputGainLayout.setVisibility(View.VISIBLE);
			this.equalizerLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.bassBoostLayout.setVisibility(View.INVISIBLE);
			this.inputGainLayout.setVisibility(View.INVISIBLE);
			this.equalizerLayout.setVisibility(View.INVISIBLE);
		}
		equalizerState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
				AppSettings.getPreferences(getApplicationContext()).put("equalizerState",isChecked);
				// Whether the manager has a session attached decides between a full rebuild or
				// teardown and just toggling the existing effect.
				boolean available = AudioEffectManager.isAvailable();
				equalizerEnabled = isChecked;
				try {
					if ( isChecked) {
						// Effects are only rebuilt while a player session is attached;
						// otherwise the existing effect is enabled again and stays in use.
						if(available) {
							// setupAudioEffects reuses the manager's dynamicsProcessing when it is
							// set, so whether a new player session gets created depends on what
							// init leaves there. The UI is rebuilt first so the sliders and
							// bandGains exist before the effects are wired.
							AudioEffectManager.init(getApplicationContext(),AudioEffectManager.sessionId);
							setupEqualizerUi();
							setupAudioEffects();
							System.out.println("---onCheckedChanged---");
						} else if (dynamicsProcessing != null) {
							dynamicsProcessing.setEnabled(true);
						}
						bassBoostLayout.setVisibility(View.VISIBLE);
						inputGainLayout.setVisibility(View.VISIBLE);
						equalizerLayout.setVisibility(View.VISIBLE);
					} else {
						// Teardown runs only while a player session is attached; otherwise the
						// effect is only disabled, so switching on enables it again. Clearing
						// the field stops the input gain listener and setBandGain from touching
						// the released effect.
						if(available) {
							dynamicsProcessing.setEnabled(false);
							dynamicsProcessing = null;
							AudioEffectManager.release();
						} else if (dynamicsProcessing != null) {
							dynamicsProcessing.setEnabled(false);
						}
						bassBoostLayout.setVisibility(View.INVISIBLE);
						inputGainLayout.setVisibility(View.INVISIBLE);
						equalizerLayout.setVisibility(View.INVISIBLE);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});

		//Input Gain SeekBar Bar Setup
		int gainValue = AppSettings.getPreferences(getApplicationContext()).getInt("dynamicsProcessingInputGain",0);
		SeekBar gainBar = findViewById(R.id.seekBarGain);
		inputGainText = findViewById(R.id.tvInputGain);
		// Bar positions 0 to 100 map to input gain -50 to +50 dB; for example, position 80 gives
		// +30 dB.
		gainBar.setMax(100);
		gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
				progress = progress-50;
				inputGainText.setText(progress+"");
				if( dynamicsProcessing != null)
					dynamicsProcessing.setInputGainAllChannelsTo(progress);
				if(fromUser) {
					// Only user moves are saved, so restores and programmatic moves do not write
					// the setting back.
					AppSettings.getPreferences(getApplicationContext()).put("dynamicsProcessingInputGain",progress);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The listener is attached before the progress is set, so restoring the saved value shows
		// it; dynamicsProcessing does not exist yet, and setupAudioEffects applies the value to an
		// effect it creates. It is not saved again because fromUser is false.
		gainBar.setProgress(gainValue+50);

		// The UI must exist before the effects, because setupAudioEffects looks up the bass bar
		// and setBandGain needs bandGains.
		this.setupEqualizerUi();
		this.setupAudioEffects();
	}
	/**
	 * Builds both spinners and the band sliders. It is called again whenever the switch turns the
	 * effects on, so it clears what it adds before adding it again.
	 */
	public final void setupEqualizerUi() {
		final String[] reverbNames = this.getResources().getStringArray(R.array.PresetReverbName);
		final ArrayAdapter<String> reverbAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,reverbNames);
		reverbAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		this.presetReverbSpinner.setAdapter(reverbAdapter);

		// This is a spinner position, not a PresetReverb value; the selection reaches
		// onItemSelected, which converts it through reverbPresets.
		final short reverbPresetState = (short) AppSettings.getPreferences(
						this.getApplicationContext()).getInt("presetReverb",0);
		this.presetReverbSpinner.setSelection(reverbPresetState);

		final String[] effectNameArray = this.getResources().getStringArray(R.array.effect_names);
		// Clearing keeps the list from growing each time the UI is rebuilt.
		this.effectNames.clear();
		for(short i=0;i< effectNameArray.length;i++){
			this.effectNames.add(effectNameArray[i]);
		}
		final ArrayAdapter<String> equalizerAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1, effectNameArray);
		equalizerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		this.equalizerSpinner.setAdapter(equalizerAdapter);
		final short equalizerPreset = AppSettings.getEffectPreset(getApplicationContext());
		this.equalizerSpinner.setSelection(equalizerPreset);

		final LinearLayout eqLayout = findViewById(R.id.eqLayout);
		// Removes the sliders from an earlier build so a rebuild does not stack a second set.
		eqLayout.removeAllViews();
		this.seekBars = new SeekBar[bandNames.length];
		this.bandLabels = new TextView[bandNames.length];
		this.bandGains = new int[bandNames.length];
		final int[] defaultGains = this.presetGains[0];
		for (int i = 0; i < bandNames.length; i++) {
			final int index = i;
			this.seekBars[index] = new SeekBar(this);
			this.seekBars[index].setMax(30); // Gains range from -15 to +15 dB
			this.seekBars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						// Bar positions 0 to 30 become gains of -15 to +15 dB; for example,
						// position 20 gives +5 dB.
						bandGains[index] = progress - 15;
						bandLabels[index].setText(String.format(Locale.getDefault(), "%s (%ddB)", bandNames[index], bandGains[index]));
						DynamicProcessingActivity.setBandGain(DynamicProcessingActivity.this, index, bandGains[index]);
						// After a user drag, all ten gains are saved under their band names and
						// the spinner jumps to its last entry. That selection can reload the saved
						// gains through onItemSelected, but those moves are not from the user, so
						// they are not saved again.
						if(fromUser){
							for(short i=0;i<bandCount;i++) {
								AppSettings.getPreferences(getApplicationContext()).put(bandNames[i],(short)(bandGains[i]));
							}
							equalizerSpinner.setSelection(effectNames.size()-1);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			final LinearLayout bandLayout = new LinearLayout(this);
			bandLayout.setOrientation(LinearLayout.VERTICAL);

			// Gains start from row 0, all zero dB, for the labels; the bars stay at position 0
			// until a preset selection sets them.
			this.bandGains[index] = defaultGains[index];
			bandLabels[index] = new TextView(this);
			bandLabels[index].setText(String.format(Locale.getDefault(), "%s (%ddB)", bandNames[index], bandGains[index]));
			// Theme mode 0 picks the day text colour, and any other value picks the night colour.
			if(AppSettings.getThemeMode(getApplicationContext())==0){
				bandLabels[index].setTextColor(this.getResources()
						.getColor(R.color.normal_subtitle_text_color));
			}else {
				bandLabels[index].setTextColor(this.getResources()
						.getColor(R.color.normal_subtitle_text_color_night));
			}

			bandLabels[index].setTextSize(18.0f);
			bandLayout.addView(bandLabels[index]);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin is in raw pixels, not dp.
			layoutParams.topMargin = 36;

			bandLayout.addView(this.seekBars[index]);
			eqLayout.addView(bandLayout, layoutParams);
		}
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		try {
			if (mediaPlayer != null) {
				System.out.println("---mMediaPlayer is not null---");
				mediaPlayer.pause();
				mediaPlayer.release();
				if (dynamicsProcessing != null) {
					dynamicsProcessing.setEnabled(false);
					dynamicsProcessing.release();
					dynamicsProcessing = null;
				}
				// The shared effects live on this screen's player session, so the manager drops them too.
				AudioEffectManager.release();
			}else{
				System.out.println("---mMediaPlayer is null---");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// When the manager reports no session, its effects are released regardless of who created
		// them.
		boolean available = AudioEffectManager.isAvailable();
		if( !available ){
			AudioEffectManager.release();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes the screen; the event is still passed to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish(); //Back Button
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Static entry point that records the gain and pushes that band to both EQ stages. It does
	 * nothing until setupEqualizerUi has created bandGains. It skips the effect while
	 * dynamicsProcessing is null, for example after the switch is turned off. Only
	 * UnsupportedOperationException is caught here; other exceptions reach the caller.
	 */
	public static void setBandGain(DynamicProcessingActivity activity, int band, int gain) {
		if(activity.bandGains!=null){
			activity.bandGains[band] = gain;
			if(activity.dynamicsProcessing != null) {
				if(activity.equalizer !=null) {
					try{
						Objects.requireNonNull(activity.equalizer.getBand(band));
						activity.equalizer.getBand(band).setGain(activity.bandGains[band]);
						activity.dynamicsProcessing.setPreEqBandAllChannelsTo(band, activity.equalizer.getBand(band));
						activity.dynamicsProcessing.setPostEqBandAllChannelsTo(band, activity.equalizer.getBand(band));
					}catch (java.lang.UnsupportedOperationException exc){
						exc.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public final void onItemSelected( AdapterView<?> adapterView, View view, int position, long id) {
		try {
			if (adapterView == this.equalizerSpinner) {
				// The row is used by reference, so the custom case below writes the saved gains
				// into presetGains itself.
				int[] gains = this.presetGains[position];
				final String[] effectNameArray = this.getResources().getStringArray(R.array.effect_names);
				final String presetName = effectNameArray[position];
				if (presetName.equalsIgnoreCase("CUSTOMER")) {
					AppSettings.setEffectPreset(getApplicationContext(),(short) position );
					for (short i = 0; i < bandNames.length; i++) {
						String bandName = bandNames[i];
						gains[i] = AppSettings.
								getBandGain(getApplicationContext(),bandName);
					}
				}
				for (short i = 0; i < this.bandCount; i++) {
					// Inverse of the slider's progress-15 mapping. SeekBar notifies its listener
					// only when the value changes, so a band already at that position is not
					// reapplied.
					this.seekBars[i].setProgress(gains[i]+15);
				}
				short equalizerPreset = (short) position;
				AppSettings.setEffectPreset(getApplicationContext(), equalizerPreset);
				System.out.println(String.format(Locale.getDefault(),"---%s EqualizerPrset: %s , %d%n",this.getClass().getName(), equalizerPreset, position));

			} else {
				// Any failure here, such as a position outside the table, is caught and printed
				// below.
				final short reverbPreset = this.reverbPresets[position][0];

				this.presetReverb.setPreset(reverbPreset);
				AppSettings.getPreferences(getApplicationContext()).put("presetReverb",position);
				System.out.println(String.format(Locale.getDefault(),"---%s PresetReverb: %s , %d%n",this.getClass().getName(), reverbPreset , position));
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {
	}
}
