/*
 * Ad callback that asks ChannelRepository to load a new ad with its shared request when an ad is
 * closed. It shows a short toast when the user leaves the app through an ad.
 */
package app.db;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import app.data.ChannelRepository;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

public final class BannerAdListener extends AdListener {
    public final Context context;

    public BannerAdListener(Context context) {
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
}
