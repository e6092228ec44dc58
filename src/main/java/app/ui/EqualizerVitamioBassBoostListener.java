/*
 * Applies bass boost strength from a seek bar on the Vitamio equalizer screen. A user move stores
 * the value under bassBoostStrengthValue and applies it to the shared BassBoost effect when one
 * exists.
 */
package app.ui;

import android.media.audiofx.BassBoost;
import android.widget.SeekBar;

import app.db.EqualizerHelper;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.EqualizerVitamioActivity;

public class EqualizerVitamioBassBoostListener implements SeekBar.OnSeekBarChangeListener {
	public final EqualizerVitamioActivity activity;
	
	public EqualizerVitamioBassBoostListener(EqualizerVitamioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is multiplied by 100, so progress 5 gives strength 500; past progress 327 the
		// short cast wraps to a negative value.
		short strength = (short) (progress * 100 );
		
		// Programmatic progress changes are ignored here, so restoring the bar from settings does
		// not save or apply it again.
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
