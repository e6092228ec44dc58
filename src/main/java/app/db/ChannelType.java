/*
 * Chooses where PlayChannelTask looks a channel up: the radio repository or the favorites.
 */
package app.db;

public enum ChannelType {
    RadioChannel,
    FavoriteChannel
}
