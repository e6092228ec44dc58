/*
 * Adds a last-update stamp to BaseChannel and turns a channel into a table row or a backup text
 * record. It also defines two orderings by that stamp: the natural order sorts stamps descending
 * by string comparison, and the nested comparator sorts them ascending.
 */
package tw.com.privaza.taiwanradio.controller;

import java.util.Comparator;

public class FavoriteChannel extends BaseChannel implements Comparable<FavoriteChannel> {

    // LST type for favorite table
    private String LST_Update;

    public FavoriteChannel() {
        super();

    }

    /**
     * Builds a channel with only its ID set, leaving every other field at the BaseChannel
     * defaults.
     */
    public static FavoriteChannel getChannelObj(String id) {
        FavoriteChannel channel = new FavoriteChannel();
        channel.setChannelID(id);
        return channel;
    }

    /**
     * Column 0 holds the caller's row number rather than a stored value. Columns 1 to 6 follow the
     * same field order as getBackupData.
     */
    public String[] getRowData(int rowNum) {
        String[] columnData = new String[7];
        // setting _id
        columnData[0] = String.valueOf(rowNum);
        columnData[1] = getCountryCode();
        columnData[2] = getCategoryName();
        columnData[3] = getChannelID();
        columnData[4] = getChannelName();
        columnData[5] = getChannelMMS();
        columnData[6] = getChannelType();

        return columnData;
    }

    /**
     * Fields are joined with commas and the record ends with a full-width vertical bar, so several
     * records can be concatenated one after another.
     */
    public String getBackupData() {
        String result = getCountryCode() + "," + getCategoryName() + "," + getChannelID() + ","
                + getChannelName() + "," + getChannelMMS()+ "," + getChannelType() + "｜";
        return result;
    }

    public String getLST_Update() {
        return LST_Update;
    }

    public void setLST_Update(String LST_Update) {
        this.LST_Update = LST_Update;
    }


    @Override
    public String toString() {
        return "FavoriteChannel [getChannelType()="
                + getChannelType() + ", getCountryCode()="
                + getCountryCode() + ", getCategoryName()="
                + getCategoryName() + ", getChannelID()="
                + getChannelID() + ", getChannelName()="
                + getChannelName() + ", getChannelMMS()="
                + getChannelMMS() + ", toString()="
                + super.toString() + ", getClass()="
                + getClass() + ", hashCode()=" + hashCode() + "]";
    }

    /**
     * Negates String.compareTo so that larger stamps sort first. Both stamps must be non-null or
     * this throws NullPointerException.
     */
    @Override
    public int compareTo(FavoriteChannel another ) {
        return -(this.getLST_Update().compareTo(another.getLST_Update()));
    }

    /**
     * A raw Comparator that casts its arguments, so anything that is not a FavoriteChannel throws
     * ClassCastException. It sorts stamps ascending, the reverse of compareTo.
     */
    public static class LstUpdateComparator
            implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            FavoriteChannel channel1 = (FavoriteChannel)obj1;
            FavoriteChannel channel2 = (FavoriteChannel)obj2;
            return channel1.getLST_Update().compareTo(channel2.getLST_Update());
        }
    }

}
