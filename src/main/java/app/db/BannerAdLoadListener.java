/*
 * Ad callback with the same close and leave-app handling as BannerAdListener: it reloads through
 * ChannelRepository and shows a short toast.
 */
package app.db;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import app.data.ChannelRepository;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

public final class BannerAdLoadListener extends AdListener {
    public final Context context;

    public BannerAdLoadListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdClosed() {
        ChannelRepository.loadAd(ChannelRepository.adRequest);
    }

    @Override
    public void onAdLeftApplication() {
        RadioApplication.showShortToastRes(context, R.string.ad_stay_time);
    }

    /**
     * Left empty, so a finished ad load triggers nothing in this class.
     */
    @Override
    public void onAdLoaded() {
    }
}
