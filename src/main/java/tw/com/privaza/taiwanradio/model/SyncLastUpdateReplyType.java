package tw.com.privaza.taiwanradio.model;

import com.google.gson.reflect.TypeToken;

import tw.com.privaza.taiwanradio.controller.CheckLast;

/**
 * Keeps the generic type CheckLast so Gson can parse a response into it.
 */
class SyncLastUpdateReplyType extends TypeToken<CheckLast> {
    public SyncLastUpdateReplyType() {
    }
}
