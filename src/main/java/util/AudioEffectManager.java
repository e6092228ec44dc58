package util;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;

/**
 * Holds the audio effects attached to one audio session, so that the effect screens can reuse
 * them. A session is attached with init and detached with release; no player of this version
 * attaches one (the service's players use EqualizerHelper), so the screens build their effects on
 * a session of their own.
 */
public class AudioEffectManager {

    public static final AudioEffectManager instance = new AudioEffectManager();

    /** Audio session the effects are attached to; 0 or less means none. */
    public static int sessionId;

    /** True between init and release. */
    public static boolean available;

    /** The classic equalizer (EqualizerPlayActivity). */
    public Equalizer equalizer;
    /** The equalizer stage of the dynamics processing screens. */
    public DynamicsProcessing.Eq eq;
    public BassBoost bassBoost;
    public PresetReverb presetReverb;
    public DynamicsProcessing dynamicsProcessing;
    public DynamicsProcessing.Mbc mbc;
    public DynamicsProcessing.Limiter limiter;

    public static AudioEffectManager getInstance() {
        return instance;
    }

    /**
     * True while a player session is attached.
     */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Attaches a player session. Effects held for an earlier session are released first; the
     * screens then build new ones on this session.
     */
    public static void init(Context context, int audioSessionId) {
        release();
        sessionId = audioSessionId;
        available = true;
    }

    /**
     * Releases every held effect and detaches the session.
     */
    public static void release() {
        AudioEffectManager m = instance;
        if (m.equalizer != null) {
            m.equalizer.release();
        }
        if (m.bassBoost != null) {
            m.bassBoost.release();
        }
        if (m.presetReverb != null) {
            m.presetReverb.release();
        }
        if (m.dynamicsProcessing != null) {
            m.dynamicsProcessing.release();
        }
        m.equalizer = null;
        m.eq = null;
        m.bassBoost = null;
        m.presetReverb = null;
        m.dynamicsProcessing = null;
        m.mbc = null;
        m.limiter = null;
        sessionId = 0;
        available = false;
    }
}
