package tw.com.privaza.taiwanradio.model;

import com.google.gson.reflect.TypeToken;

import tw.com.privaza.taiwanradio.controller.CheckLast;

/**
 * Anonymous subclass that keeps the generic type CheckLast so Gson can parse a response into it.
 */
class UpdateChannels$checkLastUpdateV2Runnable$1 extends TypeToken<CheckLast> {
    public UpdateChannels$checkLastUpdateV2Runnable$1() {
    }
}
