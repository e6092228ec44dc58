/*
 * Gson type token carrying the full List<FavoriteChannel> type for generic JSON parsing.
 */
package tw.com.privaza.taiwanradio.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import tw.com.privaza.taiwanradio.controller.FavoriteChannel;

class AlarmFavoriteListType extends TypeToken<List<FavoriteChannel>> {
    public AlarmFavoriteListType() {
    }
}
