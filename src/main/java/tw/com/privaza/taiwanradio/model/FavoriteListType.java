/*
 * Gson type token carrying the full ArrayList<FavoriteChannel> type for JSON parsing.
 */
package tw.com.privaza.taiwanradio.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import tw.com.privaza.taiwanradio.controller.FavoriteChannel;

class FavoriteListType extends TypeToken<ArrayList<FavoriteChannel>> {
}
