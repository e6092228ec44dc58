/*
 * Gson type token carrying the full ArrayList<RadioChannel> type for JSON parsing.
 */
package tw.com.privaza.taiwanradio.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import tw.com.privaza.taiwanradio.controller.RadioChannel;

class ChannelListType extends TypeToken<ArrayList<RadioChannel>> {
}
