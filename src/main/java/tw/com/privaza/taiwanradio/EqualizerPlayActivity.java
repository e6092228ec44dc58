/*
 * Lets the user tune the equalizer, bass boost and reverb that AudioEffectManager shares across
 * the app. onCreate binds the views and then runs initEffects, setupBassBoost, initPresetSpinner
 * and createBandSliders in that order, because the later steps read the mEqualizer and bassBoost
 * fields that initEffects fills. Band gains live in bandSettings as whole decibels: sliders run
 * 0..30 for -15..15 dB, and the equalizer receives them times 100 as millibels. The chosen preset,
 * the custom gains, the bass strength and the switch state are persisted through AppSettings. The
 * switch shows or hides the controls and either rebuilds the whole chain or releases the effects.
 */
package tw.com.privaza.taiwanradio;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.settings.AppSettings;
import util.AudioEffectManager;
import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class EqualizerPlayActivity extends AppCompatActivity implements
AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Its length of five sets how many sliders are built, and each name is also the preference key
	 * for that band's custom gain.
	 */
	public final String[] bandNames = { "60Hz","230Hz","910Hz","3600Hz","14000Hz" };
	
	public TextView[] bandLabels;
	public SeekBar[] seekBars;
	public Equalizer mEqualizer = null;
	public ArrayList<String> equalizerNames = new ArrayList<String>();
	public BassBoost bassBoost = null;
	public PresetReverb presetReverb = null;
	public TextView tvBassBoost = null;
	public LinearLayout bassBostLayout = null;
	public LinearLayout equalizerLayout = null;
	public SwitchCompat equalizerState = null;
	public Spinner equalizerSpinner = null;
	public MediaPlayer mediaPlayer = null;
	/**
	 * Spinner position of the current choice; AppSettings stores -1 instead when the custom entry
	 * is chosen.
	 */
	public short currentEqualizerPreset = 0;
	/**
	 * Replaced by the equalizer's own preset count in initPresetSpinner; otherwise only saved and
	 * restored with the instance state.
	 */
	public short numsEqualizerPreset = 10;
	/**
	 * One gain per band, indexed like bandNames, in whole decibels once a preset or slider writes
	 * it; applyBandLevel multiplies it by 100 for setBandLevel.
	 */
	public final int[] bandSettings = new int[] {60,230,910,3600,14000};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(0);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(null);
		
		// Audio effects are not available: open the fallback equalizer screen.
		if (!AudioEffectManager.isAvailable()) {
			// startActivity does not end this method; the rest of onCreate still runs after the
			// fallback screen is launched.
			Intent intent = new Intent(EqualizerPlayActivity.this,
					EqualizerActivity.class);
			startActivity(intent);
		}

		bassBostLayout = (LinearLayout) findViewById(R.id.bassBostLayout);
		equalizerLayout = (LinearLayout) findViewById(R.id.equalizerLayout);
		equalizerState = (SwitchCompat) findViewById(R.id.equalizer_state);
		equalizerSpinner = (Spinner) findViewById(R.id.equalizer_spinner);

		// initEffects must run first: the spinner and sliders call into mEqualizer, and
		// setupBassBoost's listener uses bassBoost.
		initEffects();
		setupBassBoost();
		initPresetSpinner();
		createBandSliders();		
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The effects are released here only when this screen created its own MediaPlayer, on
		// whose session the shared AudioEffectManager holds them. Otherwise they belong to it.
		if (mediaPlayer != null) {
			System.out.println("---mMediaPlayer not null---");
			mediaPlayer.pause();
			mediaPlayer.release();
			mediaPlayer = null;
			if (mEqualizer != null) {
				mEqualizer.setEnabled(false);
				mEqualizer.release();
				mEqualizer = null;
			}
			AudioEffectManager.release();
		} else {
			System.out.println("---mMediaPlayer is null---");
		}
		
		// When effects are unavailable, the shared manager is also released here, whoever created
		// its effects.
		if (!AudioEffectManager.isAvailable()) {
			AudioEffectManager.release();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys, including the "Prset" spelling, must match the ones read in
		// onRestoreInstanceState.
		try {
			savedInstanceState.putSerializable("equalizerNames", equalizerNames);
			savedInstanceState.putShort("currentEqualizerPrset",
					currentEqualizerPreset);
			savedInstanceState.putShort("numsEqualizerPrset",
					numsEqualizerPreset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// Unchecked cast; it relies on onSaveInstanceState having stored an ArrayList under
			// this key.
			equalizerNames = (ArrayList<String>) savedInstanceState
					.getSerializable("equalizerNames");
			currentEqualizerPreset = savedInstanceState
					.getShort("currentEqualizerPrset");
			numsEqualizerPreset = savedInstanceState
					.getShort("numsEqualizerPrset");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// When item on menu is selected.
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen; the item is still passed to the superclass afterwards.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void initPresetSpinner() {
		try {
			// The ranges are read in millibels, and the screen accepts only exactly -1500..1500
			// with five bands, matching the 0..30 slider mapping and the five bandNames. Any other
			// device layout finishes the activity, and the early return also skips attaching the
			// spinner listener.
			short minEQLevel = mEqualizer.getBandLevelRange()[0]; // will return in
			// millibels
			short maxEQLevel = mEqualizer.getBandLevelRange()[1]; // will return in
			// millibels
			short bands = mEqualizer.getNumberOfBands();

			System.out.println("---lr0: " + minEQLevel);
			System.out.println("---lr1: " + maxEQLevel);
			System.out.println("---numBans: " + bands);

			if (minEQLevel != -1500 || maxEQLevel != 1500 || bands != 5) {
				finish();
				return;
			}

			System.out.println("---initSpinner---");
			// Cleared first because the switch can run this method again, which would otherwise
			// append the presets twice.
			equalizerNames.clear();
			for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
				// get the preset name
				String presetName = mEqualizer.getPresetName(i);

				// add it to our spinner
				equalizerNames.add(presetName);
			}
			// The custom entry always sits last, at the index equal to the preset count;
			// onItemSelected recognises it by name, ignoring case.
			equalizerNames.add("Custom"); // added a custom equalizer view

			// create a spinner adapter and set the items to the presets
			ArrayAdapter<String> equalizerSpinnerAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1, equalizerNames);
			equalizerSpinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

			// attach the adapter to the spinner
			equalizerSpinner.setAdapter(equalizerSpinnerAdapter);

			// read the stored preset position for the spinner
			short presetNumPosition = AppSettings
					.getEqualizerPreset(getApplicationContext());
			// Example: a stored -1, or any value outside 0..presetCount-1, selects the last entry;
			// with 10 presets that is index 10, the custom one.
			currentEqualizerPreset = presetNumPosition;
			numsEqualizerPreset = mEqualizer.getNumberOfPresets();

			// A custom eq is stored as preset -1. If it's a normal preset,
			// select it, otherwise select the custom entry.
			if (presetNumPosition >= 0
					&& presetNumPosition < mEqualizer.getNumberOfPresets()) {
				equalizerSpinner.setSelection(presetNumPosition);
			} else {
				equalizerSpinner.setSelection(equalizerNames.size() - 1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is attached after the initial selection is set, and it is still attached
		// when the try block above throws.
		equalizerSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			// The switch state is saved before the layouts change, so it persists even if the
			// effect setup below fails.
			AppSettings
					.getPreferences(getApplicationContext()).put("equalizerState",
							isChecked);
			boolean available = AudioEffectManager.isAvailable();
			if (isChecked) {
				bassBostLayout.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.VISIBLE);
				if (available) {
					// Re-creates the manager's effects on the existing session and then repeats
					// the same four-step setup as onCreate.
					AudioEffectManager.init(getApplicationContext(),
							AudioEffectManager.sessionId);
					initEffects();
					setupBassBoost();
					initPresetSpinner();
					createBandSliders();
				}
		    } else {
		    	// INVISIBLE rather than GONE keeps the hidden controls' space in the layout.
		    	bassBostLayout.setVisibility(View.INVISIBLE);
		    	equalizerLayout.setVisibility(View.INVISIBLE);
		    	if (available) {
		    		AudioEffectManager.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses all three effects when the manager already has an equalizer; otherwise it creates
	 * each missing effect at priority 0 on the shared session id, and then makes sure all three
	 * are enabled.
	 */
	public final void initEffects() {
		try {
			AudioEffectManager audioEffectManager = AudioEffectManager.getInstance();

			if (audioEffectManager.equalizer != null) {
				mEqualizer = (Equalizer) audioEffectManager.equalizer;
				bassBoost = audioEffectManager.bassBoost;
				presetReverb = audioEffectManager.presetReverb;
			} else {
				// A session id of zero or less means no player session exists yet, so a
				// MediaPlayer on a bundled raw sound supplies one. That non-null mediaPlayer is
				// what makes onDestroy release the effects later.
				if (AudioEffectManager.sessionId <= 0) {
					mediaPlayer = MediaPlayer.create(getApplicationContext(),
							R.raw.on_the_tip);
					AudioEffectManager.sessionId = mediaPlayer.getAudioSessionId();
				}
				if (audioEffectManager.bassBoost == null) {
					audioEffectManager.bassBoost = new BassBoost(0,
							AudioEffectManager.sessionId);
					bassBoost = audioEffectManager.bassBoost;
					// The saved strength is applied only to a newly created BassBoost; a reused
					// one keeps its current strength.
					short level = AppSettings
							.getBassBoostStrength(getApplicationContext());
					bassBoost.setStrength(level);
				} else {
					bassBoost = audioEffectManager.bassBoost;
				}
				
				if (audioEffectManager.presetReverb == null) {
					audioEffectManager.presetReverb = new PresetReverb(0,
							AudioEffectManager.sessionId);
					presetReverb = audioEffectManager.presetReverb;
					presetReverb
							.setPreset(PresetReverb.PRESET_MEDIUMROOM);
				} else {
					presetReverb = audioEffectManager.presetReverb;
				}

				if (audioEffectManager.equalizer == null) {
					audioEffectManager.equalizer = new Equalizer(0,
							AudioEffectManager.sessionId);
					mEqualizer = (Equalizer) audioEffectManager.equalizer;
				} else {
					mEqualizer = (Equalizer) audioEffectManager.equalizer;
				}
			}
			if (bassBoost.getEnabled() != true) {
				bassBoost.setEnabled(true);
			}
			if (presetReverb.getEnabled() != true) {
				presetReverb.setEnabled(true);
			}
			if (mEqualizer.getEnabled() != true) {
				mEqualizer.setEnabled(true);
			}

		} catch (Exception e) {
			// On any failure the exception message is shown as a toast and the screen closes; the
			// return skips the switch setup below.
			RadioApplication
					.showLongToast(getApplicationContext(), e.getMessage());
			e.printStackTrace();
			finish();
			return;
		}
		final boolean equalizerSwitchState = AppSettings
				.isEqualizerEnabled(getApplicationContext());
		try {
			// The saved state is set before the listener is attached, so restoring it does not
			// trigger onCheckedChanged and rebuild the effects.
			equalizerState.setChecked(equalizerSwitchState);
			if (equalizerState.isChecked()) {
				bassBostLayout.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.VISIBLE);
			} else {
				bassBostLayout.setVisibility(View.INVISIBLE);
				equalizerLayout.setVisibility(View.INVISIBLE);
			}
			equalizerState.setOnCheckedChangeListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 低音加強效果 // Bass Boost Min: 0 Max: 1000
	public final void setupBassBoost() {
		try {
			short bassboostStrength = AppSettings
					.getBassBoostStrength(getApplicationContext());

			tvBassBoost = (TextView) this.findViewById(R.id.tvBassboot);

			// Strength runs 0..1000 and is shown in tenths, using integer division: a stored 650
			// gives 6, displayed as "06" and used as the slider position.
			String strengthText = String.format(Locale.getDefault(), "%02d",
					bassboostStrength / 100);

			tvBassBoost.setText(strengthText);

			// 設定拖拉
			SeekBar bassBoostBar = (SeekBar) this.findViewById(R.id.seekBarBass);
			bassBoostBar.setMax(10);
			bassBoostBar.setProgress(bassboostStrength / 100);
			bassBoostBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						// 進度條改變時改變低音強度 (0~10 => 0~1000)
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// The reverse of the display mapping: progress 7 becomes strength 700.
							// Only user drags save and apply it, so the programmatic setProgress
							// above does nothing here.
							short strength = (short) progress;
							strength = (short) (strength * 100);
							if (fromUser) {
								AppSettings
										.getPreferences(getApplicationContext()).put("bassBoostStrengthValue",
												strength);

								bassBoost.setStrength(strength);
								tvBassBoost.setText(String.format(Locale.getDefault(), "%02d",
										progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Init Seekbar
	public final void createBandSliders() {
		try {
			// 等化器拖拉, 30=>15db , 0=-15db, 15=0db
			final int dbOffset = 15;
			
			final String dbUnit = "dB";

			LinearLayout eqLayout = (LinearLayout) findViewById(R.id.eqLayout);
			// Cleared so that a rebuild triggered by the switch does not stack a second set of
			// sliders.
			eqLayout.removeAllViews();

			seekBars = new SeekBar[bandNames.length];
			bandLabels = new TextView[bandNames.length];

			for (int i = 0; i < bandNames.length; i++) {
				seekBars[i] = new SeekBar(this);
				seekBars[i].setMax(30); // 0~30 = -15db~15db

				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				bandLabels[i] = new TextView(this);

				// The name is right-aligned in seven characters and the gain is printed in three
				// digits.
				bandLabels[i].setText(String.format(Locale.getDefault(),
						"%7s (%3d" + dbUnit + ")", bandNames[i], bandSettings[i]));

				// Theme mode 0 picks the normal text colour; any other mode picks the night
				// colour.
				if (AppSettings
						.getThemeMode(getApplicationContext()) == 0) {
					bandLabels[i].setTextColor(this.getResources().getColor(
							R.color.normal_subtitle_text_color));

				} else {
					bandLabels[i].setTextColor(this.getResources().getColor(
							R.color.normal_subtitle_text_color_night));

				}
				bandLabels[i].setTextSize(18f);
				linearLayout.addView(bandLabels[i]);

				// The same params object carries the margin into the addView call on eqLayout
				// below.
				linearLayoutParams.topMargin = 36;
				linearLayout.addView(seekBars[i]);

				eqLayout.addView(linearLayout, linearLayoutParams);

				// A final copy of the loop index is needed so the listener can tell which band it
				// belongs to.
				final int index = i;
				seekBars[i]
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								try {
									// change 30 to 15db
									// 0~30 = -1500~1500mdB
									short centDb = (short) (progress - dbOffset);

									bandSettings[index] = centDb;
									bandLabels[index]
											.setText(String.format(
													Locale.getDefault(),
													"%7s (%3d" + dbUnit + ")",
													bandNames[index],
													bandSettings[index]));
									// fromUser is passed through, so slider moves made by
									// onItemSelected apply the level without saving custom gains
									// or switching the spinner.
									applyBandLevel(EqualizerPlayActivity.this, index,
											bandSettings[index], fromUser);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static helper that writes one band's gain into the activity, stores all five gains as the
	 * custom preset when the change came from the user, and then applies the band to the
	 * equalizer.
	 */
	public static void applyBandLevel(EqualizerPlayActivity activity, int band, int level, boolean isChanged) {
		if (activity.bandSettings != null) {
			activity.bandSettings[band] = level;
			try {
				// user change: store all bands as custom and select the custom entry
				if (isChanged) {
					for (short i = 0; i < activity.bandNames.length; i++) {
						String name = activity.bandNames[i];
						short bandGain = (short) activity.bandSettings[i];
						AppSettings.getPreferences(
								activity).put(name, bandGain);
					}
					// Selecting the custom entry fires onItemSelected, which reloads the bands
					// from AppSettings. This is why the bands are stored just above, before the
					// selection changes.
					activity.equalizerSpinner.setSelection(activity.equalizerNames.size() - 1);
				}

				// Converts dB to millibels, so a level of -3 is sent as -300.
				activity.mEqualizer.setBandLevel((short) band,
						(short) (activity.bandSettings[band] * 100));

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		System.out.println("position: " + position);
		try {
			// The position indexes equalizerNames directly, so the custom entry is the last
			// position.
			final String equalizerName = equalizerNames.get(position);
			System.out.println("---equalizerName: " + equalizerName);
			currentEqualizerPreset = (short) position;

			System.out.println("---currentEqualizerPrset:"
					+ currentEqualizerPreset);

			if (equalizerName.equalsIgnoreCase("custom")) {
				// custom preset: store -1 and load the saved band levels
				AppSettings
						.setEqualizerPreset(getApplicationContext(), (short) -1);

				for (short i = 0; i < bandNames.length; i++) {
					final String name = bandNames[i];
					// Loads the gains that applyBandLevel stored under each band name.
					bandSettings[i] = (AppSettings
							.getBandGain(getApplicationContext(), name));

				}
			} else {
				// preset decided from userSpinner, load it up.
				mEqualizer.usePreset(currentEqualizerPreset); 

				// store the spinner position for the next launch
				AppSettings
						.setEqualizerPreset(getApplicationContext(), currentEqualizerPreset);

				// getBandLevel returns millibels, and integer division truncates toward zero: 300
				// becomes 3, and -250 becomes -2.
				for (short i = 0; i < bandNames.length; i++) {
					bandSettings[i] = (short) (mEqualizer.getBandLevel(i) / 100);
				}

			}
			// Converts dB back to progress by adding 15, the inverse of dbOffset in
			// createBandSliders; -15..15 maps to 0..30.
			for (short i = 0; i < bandNames.length; i++) {
				// setProgress fires each slider's listener with fromUser false, so for the custom
				// entry this step also pushes the loaded gains into the equalizer through
				// applyBandLevel.
				seekBars[i]
						.setProgress(bandSettings[i] + 15);
			}
			// Debug trace of the applied preset, the five band gains and the rounded bass
			// strength.
			System.out.printf(String
					.format(Locale.getDefault(),
							"%s: usePreset:%d:%s , 60hz:%d , 230hz:%d , 910hz:%d , 3600hz:%d , 14000hz:%d , bassBoot:%d%n",
							getClass().getName(), mEqualizer.getCurrentPreset(),
							mEqualizer.getPresetName(currentEqualizerPreset),
							bandSettings[0], (bandSettings[1]),
							(bandSettings[2]), (bandSettings[3]),
							(bandSettings[4]), (bassBoost.getRoundedStrength())));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nothing to do when the selection is cleared; the effects keep their last settings.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
