/*
 * Holds process-wide static state: the favourite channel ID set and the country name and code
 * arrays, which FavoriteListAdapter fills. loadFavoriteIds builds the set once and then returns
 * the same instance on every call. clearFavoriteIds refills that same instance from the database.
 */
package app.sync;

import android.content.Context;

import java.util.HashSet;

import app.db.ChannelProgramDb;
import app.settings.AppSettings;

public class ChannelCache {
	public static HashSet<String>favoriteIds=null;
	public static  String[] countryNames;   //國家名稱
	public static String[] countryCodes;	//國家代碼
	/**
	 * 讀取偏好設定 ChannelProgramList 中的頻道代號
	 * <p></p>
	 * 沒有資料時改從資料庫讀取
	 **/
	public static HashSet<String> loadFavoriteIds(Context ctx){
		try {
			if (favoriteIds==null) {
				favoriteIds = new HashSet<String> ();
				String stored=AppSettings.getPreferences(ctx).getString("ChannelProgramList", null);
				if (stored!=null){
					String[]ids=stored.split(",");
					for (String id:ids){
						favoriteIds.add(id);
					}
				}
				// The database is used only when the preference is absent or splits into nothing.
				// For example, "101,102" gives two IDs and skips the database, while "," splits to
				// no elements and falls through to it.
				if (favoriteIds.size()==0){
					ChannelProgramDb.loadChannelIds(ctx, favoriteIds);
				}
			}
			return favoriteIds;
		}catch (Exception ex){
			ex.printStackTrace();
			favoriteIds=new HashSet<>();
			return favoriteIds;
		}
	}
	/**
	 * 清除後從資料庫重新載入
	 */
	public static void clearFavoriteIds(Context ctx){
		try {
			// Does nothing before the first loadFavoriteIds. Refilling in place keeps adapters
			// that already hold this set in step.
			if (favoriteIds != null) {
				favoriteIds.clear();
				ChannelProgramDb.loadChannelIds(ctx, favoriteIds);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
