/*
 * Carries a check result made of three lists (radio channels, favorite channels and program
 * strings) plus last-update text for stations and for favorites. The setters store the list passed
 * in, not a copy, and the getters return that same list, so a change made through either reference
 * is seen by the other holder.
 */
package tw.com.privaza.taiwanradio.controller;

import java.util.ArrayList;

public class CheckLast {
    private ArrayList<RadioChannel> stations;
    private ArrayList<FavoriteChannel> favorites;
    private ArrayList<String> programs;
    private String stationLastUpdate;
    private String favoriteLastUpdate;

    public String getFavoriteLastUpdate() {
        return favoriteLastUpdate;
    }

    public ArrayList<FavoriteChannel> getFavorites() {
        return favorites;
    }

    public ArrayList<String> getPrograms() {
        return programs;
    }

    public String getStationLastUpdate() {
        return stationLastUpdate;
    }

    public ArrayList<RadioChannel> getStations() {
        return stations;
    }

    public void setFavoriteLastUpdate(String favoriteLastUpdate) {
        this.favoriteLastUpdate = favoriteLastUpdate;
    }

    public void setFavorites(ArrayList<FavoriteChannel> favorites) {
        this.favorites = favorites;
    }

    public void setPrograms(ArrayList<String> programs) {
        this.programs = programs;
    }

    public void setStationLastUpdate(String stationLastUpdate) {
        this.stationLastUpdate = stationLastUpdate;
    }

    public void setStations(ArrayList<RadioChannel> stations) {
        this.stations = stations;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, which calls toString on every element; a null
        // list prints as null, and only the two update strings are quoted.
        return "CheckLast{" +
                "stations=" + stations +
                ", favorites=" + favorites +
                ", programs=" + programs +
                ", stationLastUpdate='" + stationLastUpdate + '\'' +
                ", favoriteLastUpdate='" + favoriteLastUpdate + '\'' +
                '}';
    }
}
