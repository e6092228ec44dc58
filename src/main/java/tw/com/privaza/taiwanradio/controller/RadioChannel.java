package tw.com.privaza.taiwanradio.controller;

/**
 * A row of the RadioChannel table, or a station in a server reply.
 */
public class RadioChannel extends BaseChannel {

    // Incremental sync only: 1 adds or updates the station, any other value deletes it
    private int ChannelState;

    public RadioChannel() {
        super();
    }

    public static RadioChannel getChannelObj(String id) {
        RadioChannel channel = new RadioChannel();
        channel.setChannelID(id);
        return channel;
    }

    public int getChannelState() {
        return ChannelState;
    }
}
