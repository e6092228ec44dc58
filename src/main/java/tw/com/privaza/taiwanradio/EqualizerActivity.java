/*
 * Shows and edits the radio player's equalizer and bass boost settings, saving them through
 * AppSettings and, when EqualizerHelper holds a shared equalizer, applying band changes to it at
 * once. onCreate reads the presets and band range, either from the shared equalizer or from a
 * temporary one tied to a short MediaPlayer session. It then fills the preset spinner with an
 * extra "Custom" entry and positions five band bars. Choosing a preset loads its levels into the
 * bars, and each bar change is converted to millibels in onProgressChanged and set on the matching
 * band. Dragging a bar saves all five values and moves the spinner to Custom, while the on/off
 * switch saves its state, releases the shared equalizer and restarts playback when the stored play
 * state is "P".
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

import androidx.appcompat.widget.SwitchCompat;

import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.db.EqualizerHelper;
import app.ui.EqualizerBassBoostListener;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Names of the equalizer's presets followed by a final "Custom" entry; spinner positions index
	 * straight into this list, so Custom's position equals the equalizer's preset count.
	 */
	public ArrayList<String> mPresetNames = new ArrayList<String>();
	public LinearLayout bassBoostLayout = null;
	public LinearLayout equalizerLayout = null;

	public SwitchCompat equalizerState = null;
	public SeekBar seekBar60 = null;
	public SeekBar seekBar230 = null;
	public SeekBar seekBar910 = null;
	public SeekBar seekBar3600 = null;
	public SeekBar seekBar14000 = null;
	public SeekBar seekBarBass = null;
	public Spinner equalizerSpinner = null;

	/**
	 * Spinner position of the chosen preset; in AppSettings, -1 stands for Custom (see
	 * onItemSelected).
	 */
	public short equalizerPreset = 0;
	/**
	 * Replaced in onCreate by the equalizer's preset count; otherwise only saved and restored with
	 * the instance state.
	 */
	public short equalizerNums = 10;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		try
		{
			// The state is stored before the layouts change, so the stored value and the switch
			// agree even if a later step throws.
			AppSettings.getPreferences(getApplicationContext()).put("equalizerState", isChecked);
			if (isChecked) {
				bassBoostLayout.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the hidden controls keep their space in the
				// layout.
				bassBoostLayout.setVisibility(View.INVISIBLE);
				equalizerLayout.setVisibility(View.INVISIBLE);
			}
			// The equalizer is released instead of being enabled or disabled in place; playback is
			// restarted 300 ms later only when the stored play state is "P".
			EqualizerHelper.release();

			String playMode = AppSettings.getPlayState(getApplicationContext());
			if (playMode.equals("P"))
			{
				NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		ThemeHelper.apply(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setIcon(0);
		supportActionBar.setDisplayShowHomeEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);
		supportActionBar.setHomeAsUpIndicator(null);

		this.bassBoostLayout = (LinearLayout)findViewById(R.id.bassBostLayout);
		this.equalizerLayout = (LinearLayout)findViewById(R.id.equalizerLayout);

		this.equalizerState = (SwitchCompat)findViewById(R.id.equalizer_state);

		this.seekBar60 = (SeekBar)findViewById(R.id.seekBar60);
		this.seekBar230 = (SeekBar)findViewById(R.id.seekBar230);
		this.seekBar910 = (SeekBar)findViewById(R.id.seekBar910);
		this.seekBar3600 = (SeekBar)findViewById(R.id.seekBar3600);
		this.seekBar14000 = (SeekBar)findViewById(R.id.seekBar14000);
		this.seekBarBass = (SeekBar)findViewById(R.id.seekBarBass);
		this.equalizerSpinner = (Spinner)findViewById(R.id.equalizer_spinner);

		boolean isChecked = AppSettings.isEqualizerEnabled(getApplicationContext());
		try
		{
			this.equalizerState.setChecked(isChecked);
			if (equalizerState.isChecked()) {
				bassBoostLayout.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.VISIBLE);
			} else {
				bassBoostLayout.setVisibility(View.INVISIBLE);
				equalizerLayout.setVisibility(View.INVISIBLE);
			}
			// The listener is attached only after setChecked, so restoring the saved state does
			// not run onCheckedChanged and restart playback.
			this.equalizerState.setOnCheckedChangeListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			seekBarBass.setMax(10);
			short progress = AppSettings.getBassBoostStrength(getApplicationContext());
			// The stored strength is divided by 100 to fit the 0..10 bar, e.g. a saved 700 shows
			// as 7.
			seekBarBass.setProgress(progress / 100);
			System.out.println("baseValue: "+ progress);

			seekBarBass.setOnSeekBarChangeListener(new EqualizerBassBoostListener(this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Each band bar spans 0..30, one step per dB around a midpoint of 15.
			seekBar60.setMax(30);
			seekBar230.setMax(30);
			seekBar910.setMax(30);
			seekBar3600.setMax(30);
			seekBar14000.setMax(30);

			seekBar60.setOnSeekBarChangeListener(this);
			seekBar230.setOnSeekBarChangeListener(this);
			seekBar910.setOnSeekBarChangeListener(this);
			seekBar3600.setOnSeekBarChangeListener(this);
			seekBar14000.setOnSeekBarChangeListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		MediaPlayer mediaPlayer = null;
		Equalizer equalizer = null;
		try
		{
			if (EqualizerHelper.equalizer != null)
			{
				equalizer = EqualizerHelper.equalizer;
				System.out.println("have EqualizerTool.equalizer");
			}
			else
			{
				// a temporary player gives an audio session to read the presets from
				mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.on_the_tip);
				equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
				System.out.println("not have EqualizerTool.equalizer");
			}
		}
		catch (Exception e)
		{
			// Without an equalizer, neither the presets nor the band range can be read, so the
			// activity shows the error and closes.
			RadioApplication.showLongToast(getApplicationContext(), e.getMessage());
			e.printStackTrace();
			if (mediaPlayer != null) mediaPlayer.release();
			finish();
			return;
		}

		short[] bandLevelRange = equalizer.getBandLevelRange();
		short numBands = equalizer.getNumberOfBands();

		System.out.println(new StringBuilder("lr0: ").append(bandLevelRange[0]).toString());
		System.out.println(new StringBuilder("lr1: ").append(bandLevelRange[1]).toString());
		System.out.println("numBans: " + numBands);

		try
		{
			// The bar mapping assumes exactly five bands ranging from -1500 to 1500 mB, so any
			// other device layout closes the activity.
			if (bandLevelRange[0] != -1500 || bandLevelRange[1] != 1500 || numBands != 5)
			{
				finish();
				return;
			}

			mPresetNames.clear();

			for (short i = 0; i < equalizer.getNumberOfPresets(); i++)
			{
				mPresetNames.add(equalizer.getPresetName(i));
			}

			mPresetNames.add("Custom");
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPresetNames);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			this.equalizerSpinner.setAdapter(spinnerArrayAdapter);

			// A stored value outside 0..presetCount-1, such as -1, selects the Custom branch
			// below.
			equalizerPreset = AppSettings.getEqualizerPreset(getApplicationContext());
			System.out.println("equalizerPrset: "+ equalizerPreset);

			equalizerNums = equalizer.getNumberOfPresets();

			short band60 = 0;short band230 = 0;short band910 = 0;short band3600 = 0;short band14000 = 0;

			if ((equalizerPreset >= 0) && (equalizerPreset < equalizer.getNumberOfPresets()))
			{
				// Applying the preset is what makes getBandLevel return that preset's levels. For
				// example, a level of -450 mB gives -450/100 = -4 (integer division rounds toward
				// zero) + 15 = 11.
				equalizer.usePreset(equalizerPreset);

				// band levels are in millibels (-1500..1500); the bars run 0..30 in dB
				band60 = (short)(equalizer.getBandLevel((short)0) / 100 + 15);
				band230 = (short)(equalizer.getBandLevel((short)1) / 100 + 15);
				band910 = (short)(equalizer.getBandLevel((short)2) / 100 + 15);
				band3600 = (short)(equalizer.getBandLevel((short)3) / 100 + 15);
				band14000 = (short)(equalizer.getBandLevel((short)4) / 100 + 15);
				equalizerSpinner.setSelection(equalizerPreset);
			}
			else
			{
				band60 = AppSettings.getBand60(getApplicationContext());
				band230 = AppSettings.getBand230(getApplicationContext());
				band910 = AppSettings.getBand910(getApplicationContext());
				band3600 = AppSettings.getBand3600(getApplicationContext());
				band14000 = AppSettings.getBand14000(getApplicationContext());
				// Custom uses the bar values saved by onProgressChanged, and the spinner selects
				// the last entry.
				equalizerSpinner.setSelection(mPresetNames.size() - 1);
			}

			seekBar60.setProgress(band60);
			seekBar230.setProgress(band230);
			seekBar910.setProgress(band910);
			seekBar3600.setProgress(band3600);
			seekBar14000.setProgress(band14000);

			System.out.printf("EqualizerActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60, band230, band910, band3600, band14000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Only the temporary equalizer and player are released; the shared equalizer stays
			// with EqualizerHelper.
			if (EqualizerHelper.equalizer == null)
			{
				equalizer.release();
				// When the Equalizer constructor fails, the catch above releases the player created
				// just before it and returns before this block runs.
				mediaPlayer.release();
			}
        }

		// The spinner listener is attached last, after the adapter, selection and bars are in
		// place.
		this.equalizerSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("position: "+ position);
		MediaPlayer mediaPlayer = null;
		Equalizer equalizer = null;
		try
		{
			// The same choice as in onCreate: use the shared equalizer if there is one, otherwise
			// make a temporary one just to read preset levels.
			if (EqualizerHelper.equalizer != null)
			{
				equalizer = EqualizerHelper.equalizer;
			}
			else
			{
				mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.on_the_tip);
				equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (mediaPlayer != null) mediaPlayer.release();
			return;
		}

		try
		{
			String equalizerName = this.mPresetNames.get(position);
			System.out.println("equalizerName: "+ equalizerName);
			equalizerPreset = (short)position;

			short band60 = 0;short band230 = 0;short band910 = 0;short band3600 = 0;short band14000 = 0;

			// Custom is found by its name, not its position, and stored as preset -1 so onCreate
			// takes the saved-bars branch next time.
			if (equalizerName.toLowerCase().equals("custom"))
			{
				AppSettings.setEqualizerPreset(getApplicationContext(), (short)-1);

				band60 = AppSettings.getBand60(getApplicationContext());
				band230 = AppSettings.getBand230(getApplicationContext());
				band910 = AppSettings.getBand910(getApplicationContext());
				band3600 = AppSettings.getBand3600(getApplicationContext());
				band14000 = AppSettings.getBand14000(getApplicationContext());
			}
			else
			{
				// Applying the preset to the shared equalizer changes the live sound right away,
				// before the bars move.
				equalizer.usePreset(equalizerPreset);
				AppSettings.setEqualizerPreset(getApplicationContext(), equalizerPreset);

				band60 = (short)(equalizer.getBandLevel((short)0) / 100 + 15);
				band230 = (short)(equalizer.getBandLevel((short)1) / 100 + 15);
				band910 = (short)(equalizer.getBandLevel((short)2) / 100 + 15);
				band3600 = (short)(equalizer.getBandLevel((short)3) / 100 + 15);
				band14000 = (short)(equalizer.getBandLevel((short)4) / 100 + 15);
			}

			// detach the listeners so resetting the bars does not change the equalizer
			seekBar60.setOnSeekBarChangeListener(null);
			seekBar230.setOnSeekBarChangeListener(null);
			seekBar910.setOnSeekBarChangeListener(null);
			seekBar3600.setOnSeekBarChangeListener(null);
			seekBar14000.setOnSeekBarChangeListener(null);

			// Each bar ends at 30 with no listener attached. A later setProgress to any other
			// value therefore counts as a change and calls onProgressChanged, which writes that
			// level to the shared equalizer.
			seekBar60.setProgress(0);
			seekBar60.setProgress(30);
			seekBar230.setProgress(0);
			seekBar230.setProgress(30);
			seekBar910.setProgress(0);
			seekBar910.setProgress(30);
			seekBar3600.setProgress(0);
			seekBar3600.setProgress(30);
			seekBar14000.setProgress(0);
			seekBar14000.setProgress(30);

			seekBar60.setOnSeekBarChangeListener(this);
			seekBar230.setOnSeekBarChangeListener(this);
			seekBar910.setOnSeekBarChangeListener(this);
			seekBar3600.setOnSeekBarChangeListener(this);
			seekBar14000.setOnSeekBarChangeListener(this);

			// These calls run with listeners attached and fromUser false, so the levels reach the
			// equalizer but are not saved as custom values.
			this.seekBar60.setProgress(band60);
			this.seekBar230.setProgress(band230);
			this.seekBar910.setProgress(band910);
			this.seekBar3600.setProgress(band3600);
			this.seekBar14000.setProgress(band14000);

			System.out.printf("EqualizerActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60, band230, band910, band3600, band14000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// mediaPlayer is non-null here, because it was created whenever the shared equalizer
			// was absent.
			if (EqualizerHelper.equalizer == null)
			{
				equalizer.release();
				mediaPlayer.release();
			}
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The up arrow in the action bar just closes this screen.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is converted to millibels around the midpoint, e.g. progress 20 gives
		// (20-15)*100 = 500 and progress 0 gives -1500, matching the band range checked in
		// onCreate.
		short value = (short)((progress - 15) * 100);
		System.out.println("value: "+ value);

		if (fromUser)
		{
			try
			{
				// All five bars are saved together, not just the one that moved, so the stored
				// custom set always matches what is shown.
				short band60 = (short)seekBar60.getProgress();
				AppSettings.getPreferences(this).put("seekBar60Value", band60);

				short band230 = (short)seekBar230.getProgress();
				AppSettings.getPreferences(this).put("seekBar230Value", band230);

				short band910 = (short)seekBar910.getProgress();
				AppSettings.getPreferences(this).put("seekBar910Value", band910);

				short band3600 = (short)seekBar3600.getProgress();
				AppSettings.getPreferences(this).put("seekBar3600Value", band3600);

				short band14000 = (short)seekBar14000.getProgress();
				AppSettings.getPreferences(this).put("seekBar14000Value", band14000);

				// Moving the spinner to Custom, the last entry, goes through onItemSelected when
				// the selection actually changes, and that reloads the values just saved.
				equalizerSpinner.setSelection(mPresetNames.size() - 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// Bar ids map to band indices 0..4 in rising frequency order. Without a shared
			// equalizer, only the saved values change.
			switch (seekBar.getId())
			{
				case R.id.seekBar14000:
					if (EqualizerHelper.equalizer != null) {
						EqualizerHelper.equalizer.setBandLevel((short)4, value);
					}
					break;
				case R.id.seekBar230:
					if (EqualizerHelper.equalizer != null) {
						EqualizerHelper.equalizer.setBandLevel((short)1, value);
					}
					break;
				case R.id.seekBar3600:
					if (EqualizerHelper.equalizer != null) {
						EqualizerHelper.equalizer.setBandLevel((short)3, value);
					}
					break;
				case R.id.seekBar60:
					if (EqualizerHelper.equalizer != null) {
						EqualizerHelper.equalizer.setBandLevel((short)0, value);
					}
					break;
				case R.id.seekBar910:
					if (EqualizerHelper.equalizer != null) {
						EqualizerHelper.equalizer.setBandLevel((short)2, value);
					}
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			// The keys must match those written in onSaveInstanceState; a failed read is logged
			// and leaves the fields as they were.
			this.mPresetNames = ((ArrayList<String>)savedInstanceState.getSerializable("equalizerNames"));
			this.equalizerPreset = savedInstanceState.getShort("currentEqualizerPrset");
			this.equalizerNums = savedInstanceState.getShort("numsEqualizerPrset");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// The preset names, chosen position and preset count are kept so they survive a
			// configuration change.
			outState.putSerializable("equalizerNames", this.mPresetNames);
			outState.putShort("currentEqualizerPrset", this.equalizerPreset);
			outState.putShort("numsEqualizerPrset", this.equalizerNums);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
}
