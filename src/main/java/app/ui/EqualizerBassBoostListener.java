/*
 * Applies bass boost strength from a seek bar on the equalizer screen. Each user move is saved to
 * preferences under bassBoostStrengthValue and, when a shared BassBoost effect exists, set on it.
 */
package app.ui;

import android.media.audiofx.BassBoost;
import android.widget.SeekBar;

import app.db.EqualizerHelper;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.EqualizerActivity;

public class EqualizerBassBoostListener implements SeekBar.OnSeekBarChangeListener {
	public final EqualizerActivity activity;

	public EqualizerBassBoostListener(EqualizerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is scaled by 100, so progress 10 gives 1000, the top of BassBoost's 0 to 1000
		// range; the short cast wraps above progress 327.
		short strength = (short) (progress * 100 );

		// Only user moves are saved and applied, so setting the progress from code does not write
		// the value back.
		if (fromUser) {
			AppSettings.getPreferences(activity.getApplicationContext()).put("bassBoostStrengthValue", strength);
			BassBoost bassBoost = EqualizerHelper.bassBoost;
			if(bassBoost != null)
				bassBoost.setStrength(strength);

			System.out.println("fromUser baseValue: " + strength);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
