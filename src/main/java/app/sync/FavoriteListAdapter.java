/*
 * Backs a drag-reorderable list of favourite channels. refreshFavoriteData reloads the static
 * favoriteChannels list from FavoriteDao and points displayedChannels at that same list. It also
 * records each ID's load-time index in channelPositions, fetches ChannelCache's favourite-ID set
 * and fills ChannelCache's country arrays. getView renders from favoriteChannels while swapItems
 * reorders displayedChannels; because both name one list after a refresh, drags appear in getView,
 * and getItemId keeps reporting each item's load-time index. The star button removes a favourite
 * and then reloads everything.
 */
package app.sync;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.db.FavoriteDao;
import app.db.SelectionState;
import app.settings.AppSettings;
import app.ui.ThemedFragment;

import tw.com.privaza.taiwanradio.GlobalSearchActivity;
import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.controller.BaseChannel;
import tw.com.privaza.taiwanradio.controller.DynamicListView;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;

public class FavoriteListAdapter extends BaseAdapter implements DynamicListView.SwappableAdapter {
	public Context mContext=null;	
	/**
	 * 收藏的頻道列表
	 */
	public static ArrayList< FavoriteChannel> favoriteChannels=new   ArrayList<FavoriteChannel>(); 
	/**
	 * 實際要顯示的列表
	 **/
	public static ArrayList<FavoriteChannel> displayedChannels=null;
	/**
	 * 由ChannelCache讀回的頻道代號
	 **/
	public HashSet<String>favoriteIds=null;
	/**
	 * CHANNELID 和列表位置
	 **/
	public HashMap<String, Integer> channelPositions=new HashMap<String, Integer>();

	public FavoriteListAdapter(Context context) {
		mContext = context;
	}
	public static class FavoriteTag{
		public String channelId;
		public FavoriteTag(String channelId,SelectionState favoriteState) {
			this.channelId=channelId;
		}
	}
	public static class FavoriteViewHolder {
		public LinearLayout itemLayout;
		public ImageView favoriteButton, progListButton;
		public TextView titleView, subTitleView, countryView, categoryView;

		public FavoriteViewHolder(View view) {
			this.progListButton = (ImageView) view.findViewById(R.id.imagebuttonProgList);
			this.favoriteButton = (ImageView) view.findViewById(R.id.imagebuttonFavorite);
			this.titleView = (TextView) view.findViewById(R.id.textviewTitle);
			this.subTitleView = (TextView) view.findViewById(R.id.textviewSubTitle);
			this.countryView = (TextView) view.findViewById(R.id.textviewCountryName);
			this.categoryView = (TextView) view.findViewById(R.id.textviewCategoryName);
			this.itemLayout = (LinearLayout) view.findViewById(R.id.channelListItemLayout);
		}
	}
	/**
	 * 將從資料庫讀回來的整個收藏列表，更新到畫面
	 */
	public void refreshFavoriteData() {
		try {
			if (mContext==null){
				System.out.println("------refreshDrapFavoriteDataItems mContext is null");
				return;
			}
			// Clearing empties the old list object, which displayedChannels still points to until
			// the assignment below.
			favoriteChannels.clear();
			favoriteChannels =  FavoriteDao.getAllChannels(mContext);
			favoriteIds=ChannelCache.loadFavoriteIds(mContext);
			// An alias, not a copy, so swapping in displayedChannels reorders favoriteChannels
			// too.
			displayedChannels = favoriteChannels;
			channelPositions.clear();
			// Indexes follow the freshly loaded order; a duplicated ID keeps its last index.
			for (int i = 0; i < favoriteChannels.size(); i++ ){
				channelPositions.put(favoriteChannels.get(i).getChannelID(), i);
			}

			Resources res = mContext.getResources();	
			// Loaded only while the static fields are still null; later refreshes keep the arrays
			// already set.
			if (ChannelCache.countryNames==null){
				ChannelCache.countryNames = res.getStringArray(R.array.countrysName);
			}
			if (ChannelCache.countryCodes==null){
				ChannelCache.countryCodes = res.getStringArray(R.array.countrysCode);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	@Override
	public int getCount() {
		if (favoriteChannels==null )
			return 0;
		else if (favoriteChannels.size() <= 0)
			return 0; 
		return favoriteChannels.size();
	}

	@Override
	public Object getItem(int position) {	
		return favoriteChannels.get(position).getChannelID();
	}
	/***
	 * 以該位置的CHANNELID查出列表位置
	 ***/
	@Override
	public long getItemId(int position) { 
		try{
			if(channelPositions == null)
				return -1;
			if (channelPositions.size() == 0)
				return -1;

			// The bound uses the map size, which equals the list size when IDs are unique.
			if (position < 0 || position >= channelPositions.size())
				return -1;

			// Returns the load-time index of the channel now at this position, so after rows 0 and
			// 1 are swapped, getItemId(0) gives 1. An ID absent from the map unboxes null and the
			// catch returns -1.
			return channelPositions.get(getItem(position));
		}catch(Exception ex){
			return -1;
		}
	}
	/**
	 * 取消收藏
	 **/
		public View.OnClickListener favoriteClickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v)  {
				try{
					ImageView imgView=(ImageView)v;
					FavoriteTag currentTag = (FavoriteTag)imgView.getTag();
					//設定為未選取狀態
					imgView.setImageResource(R.drawable.starunselected);
					{
						// The in-memory removal runs only when the boolean preference
						// favoriteChannels is true; Iterator.remove avoids a
						// ConcurrentModificationException while looping.
						boolean favoriteChannel=false;
						try {
							favoriteChannel=AppSettings.getPreferences(mContext).getBoolean("favoriteChannels",false);
						} catch (Exception e) {}
						if (favoriteChannel){
							for (Iterator<FavoriteChannel> it = favoriteChannels.iterator(); it.hasNext(); ) {
								FavoriteChannel listItem = it.next();
								if(listItem.getChannelID().equals(currentTag.channelId)){
									it.remove();
								}
							}
						}
					}
					FavoriteDao.removeChannel(currentTag.channelId, mContext);
					// Reloading from the database rebuilds the list, the positions and the ID set
					// whatever the preference was.
					refreshFavoriteData();
					notifyDataSetChanged();

					MainActivity.sendHandlerMessage(1);
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		};
		/**
		 * 開啟頻道節目表
		 **/
		public View.OnClickListener playClickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v)  {
				RadioApplication.showCenteredShortToast(mContext,mContext.getString(R.string.please_wait));
				// The tag holds the channel ID that getView stores when it makes the button
				// visible.
				new ProgramListLoader(mContext,v.getTag().toString()).start();
			}
		};
	/**
	 * Swaps the two positions in the displayed list.
	 * @param positionOne
	 * @param positionTwo
	 */
	@Override
	public void swapItems(int positionOne, int positionTwo) {
		// Needs refreshFavoriteData to have run first; before that displayedChannels is null and
		// Collections.swap throws.
		Collections.swap(displayedChannels, positionOne, positionTwo);  
		notifyDataSetChanged(); 
	}	
	
	@Override
	public View getView(int pos, View convertview, ViewGroup parent) {
		FavoriteViewHolder holder;
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.dynamiclistview_item,
					new LinearLayout(mContext));
			
			holder=new FavoriteViewHolder(convertview);			
			convertview.setTag(holder);
		}else {
			holder=(FavoriteViewHolder)convertview.getTag();
		}
		
		// Rows come from favoriteChannels, so they follow the swapped order only while
		// displayedChannels is that same list.
		BaseChannel currentChannel = favoriteChannels.get(pos);

		if(currentChannel==null){
			return convertview;
		}
		
		// Every row here is a favourite, so its star is drawn selected.
		holder.favoriteButton.setTag(new FavoriteTag(currentChannel.getChannelID(), SelectionState.SELECTED));
		holder.favoriteButton.setImageResource(R.drawable.starselected);
		try {
			holder.progListButton.setVisibility(View.INVISIBLE);
			// Same rule as the channel list: the programme-list button appears only for IDs in
			// ChannelCache's set.
			if (favoriteIds != null && favoriteIds.size() > 0 &&
				favoriteIds.contains(currentChannel.getChannelID().trim())) {
				holder.progListButton.setVisibility(View.VISIBLE);
				holder.progListButton.setTag(currentChannel.getChannelID());
			}
		}
		catch (Exception ex){
			ex.printStackTrace();;
		}
		
		try {
			// The full name shows first and is replaced when the name splits. For example,
			// "News-FM" gives title "News" and subtitle "FM", plus "." for type "C".
			holder.titleView.setText(currentChannel.getChannelName());
			holder.subTitleView.setText("");
			if (currentChannel.getChannelName() != null) { 
				// As in the channel list, a name such as "X-" splits into one piece and takes the
				// else branch.
				String[] strArray = currentChannel.getChannelName().split("-");
				if (currentChannel.getChannelName().indexOf("-") >= 0 && strArray.length > 1){
					String chType = currentChannel.getChannelType().equals("C") ? "." : "";
					holder.titleView.setText(strArray[0]);
					holder.subTitleView.setText(String.format("%s%s", strArray[1], chType));
				}else{
					String chType = currentChannel.getChannelType().equals("C") ? "." : "";
					holder.subTitleView.setText(chType);
				}
			}
			// Maps the country code through the parallel code and name arrays that
			// refreshFavoriteData loads.
			String countryName = GlobalSearchActivity.lookupName(ChannelCache.countryCodes, ChannelCache.countryNames, currentChannel.getCountryCode());
			holder.countryView.setText(countryName);
			holder.categoryView.setText(currentChannel.getCategoryName());		
			holder.favoriteButton.setOnClickListener(favoriteClickListener);
			holder.progListButton.setOnClickListener(playClickListener);
			ThemedFragment.setBorderBackground(mContext,holder.itemLayout,currentChannel.getChannelID());
		} catch (Exception e) {
			// On failure only the title changes; the other fields keep whatever this call had
			// already set.
			holder.titleView.setText(convertview.getResources().getString(R.string.no_channel_display));
		}
		return convertview;
	}
	/**
	 * 只有 API 20 以下才回報穩定的 ID
	 */
	@Override
	public boolean hasStableIds() {
		// True only below KITKAT_WATCH, that is, API 19 and earlier.
		return  ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH);
	}

	 
}
