/*
 * Checks the equalizer, bass-boost and dynamics-processing screens end to end. Bars are moved with
 * synthetic touches, and then the stored AppSettings values and the effects held in
 * EqualizerHelper or AudioEffectManager are compared. Two tests start as a returning user and play
 * a station through RadioService, reading the effect's audio session from the
 * Phone.DeviceEqualizer shadow. The other tests deliver an activity intent directly. A RadioServer
 * runs around each test, and until and play step the simulated clock in 0.5 s slices until a
 * condition holds.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

import app.db.EqualizerHelper;
import app.settings.AppSettings;
import stubs.server.RadioServer;
import tw.com.privaza.taiwanradio.controller.RadioService;
import util.AudioEffectManager;

/** The equalizer and dynamics-processing screens, from their bars to the audio effects of the playing session (J42-J44). */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private RadioServer server;
    /**
     * Each test sets this before any helper uses it, because every helper dereferences it.
     */
    private Phone phone;

    @Before
    public void up() throws Exception {
        server = new RadioServer().start();
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void aBandSetOnTheScreenIsStoredAndAppliedToTheExoPlayerSessionOnTheNextPlay() {
        returningUser();
        drawer(R.id.nav_equalizer);
        assertEquals(EqualizerVitamioActivity.class, phone.top().getClass());
        // The switch is turned on before the band is touched.
        phone.top().findViewById(R.id.equalizer_state).performClick();
        // A fraction of 1 puts the touch at the right end of the track, the bar's top value.
        touch(R.id.seekBar60, 1);
        assertEquals(30, AppSettings.getBand60(ctx));
        assertEquals(-1, AppSettings.getEqualizerPreset(ctx));
        back();

        phone.tap("News").run(0.3);
        // Readiness here also needs the equalizer that playback creates, not only the play state.
        play("Lantern News", () -> EqualizerHelper.equalizer != null);
        // Shadow.extract reaches the Phone.DeviceEqualizer shadow, whose session field holds the
        // id the effect was built on, compared here with the ExoPlayer's.
        assertEquals(RadioService.exoPlayer.getAudioSessionId(), ((Phone.DeviceEqualizer) Shadow.extract(EqualizerHelper.equalizer)).session);
        assertEquals(1500, EqualizerHelper.equalizer.getBandLevel((short) 0));
        assertEquals(0, EqualizerHelper.equalizer.getBandLevel((short) 1));
        assertTrue(EqualizerHelper.equalizer.getEnabled());
    }

    @Test
    public void bassBoostSwitchedOnAndSetWhileTheVitamioEnginePlaysReachesItsSessionNowAndOnTheNextPlay() {
        returningUser();
        phone.tap("Music").run(0.3);
        play("Jade Hill Classics", () -> RadioService.mediaPlayer != null);
        // While this engine plays with the switch off, no bass boost exists yet.
        assertNull(EqualizerHelper.bassBoost);
        drawer(R.id.nav_equalizer);
        phone.top().findViewById(R.id.equalizer_state).performClick();
        // Turning the switch on during playback has to build the bass boost at once, while the
        // play state stays unchanged.
        until(() -> EqualizerHelper.bassBoost != null && "P".equals(AppSettings.getPlayState(ctx)));
        touch(R.id.seekBarBass, 0.7f);
        assertEquals(700, AppSettings.getBassBoostStrength(ctx));
        assertEquals(700, EqualizerHelper.bassBoost.getRoundedStrength());
        back();

        // Kept so the test can prove that the next play builds a new BassBoost.
        BassBoost before = EqualizerHelper.bassBoost;
        phone.top().findViewById(R.id.buttonStop).performClick();
        // One second of simulated time lets the stop finish before the station is played again.
        phone.run(1);
        play("Jade Hill Classics", () -> EqualizerHelper.bassBoost != null);
        assertNotSame(before, EqualizerHelper.bassBoost);
        assertEquals(RadioService.mediaPlayer.getAudioSessionId(), ((Phone.DeviceEqualizer) Shadow.extract(EqualizerHelper.equalizer)).session);
        assertEquals(700, EqualizerHelper.bassBoost.getRoundedStrength());
    }

    @Test
    public void equalizerPlayScreenOpensTheEqualizerWithoutAPlayerAndItsOwnBandsDriveItsEffect() {
        // Delivering EqualizerPlayActivity leaves EqualizerActivity on top, and backing out of it
        // reveals the play screen underneath.
        phone = new Phone().deliver(new Intent(ctx, EqualizerPlayActivity.class)).run(0.5);
        assertEquals(EqualizerActivity.class, phone.top().getClass());
        back();
        EqualizerPlayActivity screen = (EqualizerPlayActivity) phone.top();
        screen.equalizerState.performClick();
        touch(screen.seekBars[0], 1);
        assertEquals(15, AppSettings.getBandGain(ctx, "60Hz"));
        assertEquals(1500, ((Equalizer) AudioEffectManager.getInstance().equalizer).getBandLevel((short) 0));
        phone.top().onBackPressed();
        phone.run(0.3);
        // Leaving the play screen clears the manager's equalizer.
        assertNull(AudioEffectManager.getInstance().equalizer);
    }

    @Test
    public void dynamicsScreenBandGoesToBothEqStagesAsTheCustomPresetAndBothScreensClose() {
        // Stored before the intent, so the screen reads it while it builds its effect.
        AppSettings.getPreferences(ctx).put("dynamicsProcessingInputGain", 20);
        phone = new Phone().deliver(new Intent(ctx, DynamicProcessingPlayActivity.class)).run(0.5);
        DynamicProcessingActivity screen = (DynamicProcessingActivity) phone.top();
        // the saved input gain reaches the effect the play screen built
        assertEquals(20f, screen.dynamicsProcessing.getInputGainByChannelIndex(0), 0);
        screen.findViewById(R.id.equalizer_state).performClick();
        touch(screen.seekBars[0], 1);
        // One bar move sets the first band of the pre-EQ on channel 0 and of the post-EQ on
        // channel 1.
        assertEquals(15f, screen.dynamicsProcessing.getPreEqBandByChannelIndex(0, 0).getGain(), 0);
        assertEquals(15f, screen.dynamicsProcessing.getPostEqBandByChannelIndex(1, 0).getGain(), 0);
        assertEquals(15, AppSettings.getBandGain(ctx, "31Hz"));
        assertEquals(16, AppSettings.getEffectPreset(ctx)); // CUSTOMER, the last of effect_names
        back();
        assertEquals(DynamicProcessingPlayActivity.class, phone.top().getClass());
        phone.top().onBackPressed();
        phone.run(0.3);
        assertNull(AudioEffectManager.getInstance().dynamicsProcessing);
    }

    @Test
    public void dynamicsScreenOpenedAloneTakesTheSavedInputGainAndItsSwitchTurnsTheEffectOff() {
        // With the stored state on, the screen opens with the effect enabled, so the click below
        // turns it off.
        AppSettings.getPreferences(ctx).put("equalizerState", true);
        AppSettings.getPreferences(ctx).put("dynamicsProcessingInputGain", 20);
        phone = new Phone().deliver(new Intent(ctx, DynamicProcessingActivity.class)).run(0.5);
        DynamicsProcessing effect = ((DynamicProcessingActivity) phone.top()).dynamicsProcessing;
        assertEquals(20f, effect.getInputGainByChannelIndex(0), 0);
        phone.top().findViewById(R.id.equalizer_state).performClick();
        assertFalse(effect.getEnabled());
        phone.top().onBackPressed();
        phone.run(0.3);
    }

    private void returningUser() {
        phone = Phone.returningUser();
    }

    private void drawer(int item) {
        ((NavigationView) phone.top().findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(item, 0);
        phone.run(0.5);
    }

    private void play(String station, BooleanSupplier ready) {
        phone.tap(station);
        // Both the play state and the engine-specific readiness check have to hold.
        until(() -> "P".equals(AppSettings.getPlayState(ctx)) && ready.getAsBoolean());
    }

    private void until(BooleanSupplier condition) {
        // Tries for at most 40 steps of 0.5 s, 20 s of simulated time, then asserts, so a timeout
        // fails here rather than at a later check.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) phone.run(0.5);
        assertTrue(condition.getAsBoolean());
    }

    private void touch(int bar, float fraction) {
        touch((SeekBar) phone.top().findViewById(bar), fraction);
    }

    /** A finger put down and lifted on the bar at this fraction of its track. */
    private void touch(SeekBar bar, float fraction) {
        // With paddingLeft 10, paddingRight 10 and width 220, a fraction of 0.7 gives x = 10 + 0.7
        // × 200 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down and up fall at the same x and at mid-height, with the up 50 ms later, which moves
        // the bar's progress to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        phone.run(0.2);
    }

    private void back() {
        phone.top().onBackPressed();
        phone.run(0.3).resumeTop();
    }
}
