/*
 * Applies or removes three audio effects on an audio session: a preset reverb, a bass boost and a
 * five-band equalizer. The effects are held in static fields shared by every call. initialize
 * reads the enabled flag from AppSettings. When the flag is off it hands off to release; when it
 * is on, it creates each missing effect and then configures and enables it. Each effect has its
 * own try block, so one failing does not stop the others. release disables and frees each effect
 * and clears its field, so the next initialize builds fresh objects.
 */
package app.db;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;

import app.settings.AppSettings;

public class EqualizerHelper
{
    public static Equalizer equalizer = null;
    public static BassBoost bassBoost = null;
    public static PresetReverb presetReverb = null;

    public static void initialize(Context context, int audioSessionId)
    {
        boolean enable = AppSettings.isEqualizerEnabled(context);
        if(!enable)
        {
            System.out.println("Equalizer state is disabled");
            release();
            return;
        }
        else
        {
            System.out.println("Equalizer state is enabled");
            try
            {
                // Created only while the field is null, so a later call with a different
                // audioSessionId reuses the effect still attached to the first session until
                // release clears it.
                if(presetReverb ==null) presetReverb = new PresetReverb(0,audioSessionId);
                presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
                presetReverb.setEnabled(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if(bassBoost==null) bassBoost = new BassBoost(0, audioSessionId);
                short level = AppSettings.getBassBoostStrength(context);
                bassBoost.setStrength(level);
                System.out.println("--baseeBoost: " + bassBoost.getRoundedStrength());
                bassBoost.setEnabled(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if(equalizer==null)  equalizer = new Equalizer(0, audioSessionId);
               // A stored index inside 0..numberOfPresets-1 picks a built-in preset; any other
               // value, such as a negative one, selects the saved custom band values instead.
               short preset = AppSettings.getEqualizerPreset(context);
                short numberOfPresets = equalizer.getNumberOfPresets();
                short gain1 = 0;
                short gain2 = 0;
                short gain3 = 0;
                short gain4 = 0;
                short gain5 = 0;
                if (preset >= 0 && preset < numberOfPresets)
                {
                    equalizer.usePreset(preset);
                    // Converts a band level in millibels to a slider step where 15 is flat: -300
                    // mB gives -3+15 = 12. Integer division truncates toward zero, so -350 also
                    // gives 12.
                    gain1 =  (short) ((equalizer.getBandLevel((short)0)/ 100) + 15);
                    gain2 =  (short) ((equalizer.getBandLevel((short)1)/ 100) + 15);
                    gain3 =  (short) ((equalizer.getBandLevel((short)2)/ 100) + 15);
                    gain4 =  (short) ((equalizer.getBandLevel((short)3)/ 100) + 15);
                    gain5 =  (short) ((equalizer.getBandLevel((short)4)/ 100) + 15);

                }
                else
                {
                    //Favorite preset
                    gain1 = AppSettings.getBand60(context);
                    gain2 = AppSettings.getBand230(context);
                    gain3 = AppSettings.getBand910(context);
                    gain4 = AppSettings.getBand3600(context);
                    gain5 = AppSettings.getBand14000(context);
                }
                // Turns a slider step back into millibels: step 12 gives (12-15)*100 = -300. On
                // the preset path this re-applies the preset's own levels rounded to whole
                // hundreds.
                gain1=(short)((gain1-15)*100);
                gain2=(short)((gain2-15)*100);
                gain3=(short)((gain3-15)*100);
                gain4=(short)((gain4-15)*100);
                gain5=(short)((gain5-15)*100);
                System.out.printf("EqualizerTool: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), gain1, gain2, gain3, gain4, gain5);
                // Band indexes 0 to 4 are fixed. If a band index is out of range, the call throws,
                // and the catch skips setEnabled for the equalizer.
                equalizer.setBandLevel((short) 0, gain1);
                equalizer.setBandLevel((short) 1, gain2);
                equalizer.setBandLevel((short) 2, gain3);
                equalizer.setBandLevel((short) 3, gain4);
                equalizer.setBandLevel((short) 4, gain5);
                equalizer.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("initializeEqualizer");
    }

    /**
     * Each effect is torn down in its own try block. Its finally nulls the field even when
     * setEnabled or release throws, so initialize never reuses a half-released effect.
     */
    public static void release()
    {
        try {
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            presetReverb = null;
        }
        try {
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            bassBoost = null;
        }

        try {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            equalizer = null;
        }
        System.out.println("releaseEqualizer");
    }

}
