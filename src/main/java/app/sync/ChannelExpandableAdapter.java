/*
 * Feeds an expandable list whose groups are category names and whose children are the radio
 * channels of each category. refreshData fills the static groupNames and childChannels lists, one
 * channel list per group in the same order, and fetches the favourite-ID set from ChannelCache.
 * Each child row shows a star that reflects membership in FavoriteListAdapter.favoriteChannels,
 * plus a programme-list button shown only for IDs in the favourite-ID set. Both click listeners
 * read the channel from the view tags that getChildView sets. The star listener writes through
 * FavoriteDao and appends to the favourites list shared with FavoriteListAdapter.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.ChannelRepository;
import app.db.FavoriteDao;
import app.db.SelectionState;
import app.ui.ThemedFragment;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.RadioChannel;

/**
 * <p>
 * 以群組方式在EXPANDABLEVIEW顯示電台頻道列表
 */
public class ChannelExpandableAdapter extends BaseExpandableListAdapter {
	public Context mContext=null;
	public ChannelExpandableAdapter(Context context) {
		this.mContext =  context ;
	}
	/**
	 * Static, so it is shared by every adapter instance; refreshData clears and refills it in
	 * place.
	 */
	public static ArrayList<String> groupNames=new ArrayList<String>();
	/**
	 * 每個群組對應的頻道列表
	 */
	public static ArrayList<List<RadioChannel>> childChannels=new ArrayList<>();
	/**
	 * Set to the row's group index when a star is switched on; the star listener adds to the
	 * favourites list only while this is 0 or more.
	 */
	public static int selectedGroup=-1;
	public static int selectedChild=-1;
	/**
	 * Stored as the star button's tag so the click listener knows the channel, its current star
	 * state and its group.
	 */
	public static class ChannelTag{
		public String channelId;
		public SelectionState favoriteState;
		public int groupIndex=-1;

		public ChannelTag(String channelId,SelectionState favoriteState,int groupIndex) {
			this.channelId=channelId;
			this.favoriteState=favoriteState;
			this.groupIndex=groupIndex;
		}
	}

	/**
	 * Cached as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	public static class ChannelViewHolder {
		public LinearLayout itemLayout;
		public ImageView favoriteButton, progListButton;
		public TextView titleView, categoryView, contentView;

		public ChannelViewHolder(View view) {
			this.progListButton = (ImageView) view.findViewById(R.id.imagebuttonProgList);
			this.favoriteButton = (ImageView) view.findViewById(R.id.imagebuttonFavorite);
			this.titleView = (TextView) view.findViewById(R.id.textviewTitle);
			this.categoryView = (TextView) view.findViewById(R.id.textviewCategoryName);
			this.contentView = (TextView) view.findViewById(R.id.textviewContent);
			this.itemLayout = (LinearLayout) view.findViewById(R.id.channelListItemLayout);
		}
	}

	public static class GroupViewHolder {
		public ImageView arrowView;
		public TextView titleView, subtitleView;

		public GroupViewHolder(View view) {
			this.titleView = (TextView) view.findViewById(R.id.textViewGroupTitle);
			this.subtitleView = (TextView) view.findViewById(R.id.textViewGroupSubtitle);
			this.arrowView = (ImageView) view.findViewById(R.id.imageViewGroup);
		}
	}
	/**
	 * Holds the set returned by ChannelCache.loadFavoriteIds, the same object ChannelCache keeps.
	 */
	public HashSet<String>favoriteIds=null;
	/**
	 * 重新載入群組名稱與各群組的頻道列表
	 */
	public void refreshData(){
		try {
			if (mContext==null){
				System.out.println("------refreshChannelsDataItems mContext is null");
				return;
			}
			// Names are loaded first because the loop below queries one channel list per name,
			// which keeps childChannels index-aligned with groupNames.
			groupNames.clear();
			ChannelRepository.loadCategoryNames(mContext, groupNames);
			childChannels.clear();
			SQLiteDatabase db=null;
			// If loading fails partway, childChannels ends up shorter than groupNames;
			// getChildrenCount gives the groups left unloaded no children.
			try {
				// One readable connection serves all groups and is closed in finally even when a
				// query fails.
				db = FavoriteDao.openReadableDatabase(mContext);
				for (String groupName : groupNames) {
					List<RadioChannel> channels = ChannelRepository
							.getChannels(db,groupName);
					childChannels.add(channels);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			finally {
				if (db!=null){
					db.close();
				}
			}
			favoriteIds=ChannelCache.loadFavoriteIds(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}
	
	/**
	 * 目前顯示的頻道
	 **/
	public RadioChannel currentChannel=null;
	/**
	 * Toggles from the state recorded in the tag rather than from the drawable, and writes the new
	 * state back so a second tap reverses the first.
	 */
	public View.OnClickListener favoriteClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v)  {
			try{
				ImageView imgView=(ImageView)v;
				ChannelTag currentTag = (ChannelTag)imgView.getTag();
				//設定為選取狀態
				if (currentTag.favoriteState.equals(SelectionState.UNSELECTED)){
					imgView.setImageResource(R.drawable.starselected);
					ChannelExpandableAdapter.selectedGroup=currentTag.groupIndex;
					currentTag.favoriteState=SelectionState.SELECTED;
					imgView.setTag(currentTag);
					// Looks the channel up again by ID; if it is not found, the star still shows
					// selected but nothing is stored.
					RadioChannel channel= ChannelRepository.getRadioChannel(mContext, currentTag.channelId);
					if (channel!=null){
						FavoriteDao.addRadioChannel(mContext, channel);
						// Reads the stored row back so the shared favourites list receives the
						// FavoriteChannel form that FavoriteListAdapter renders.
						FavoriteChannel item= FavoriteDao.getChannel(mContext, channel.getChannelID());
						if (ChannelExpandableAdapter.selectedGroup>=0){
							FavoriteListAdapter.favoriteChannels.add(item);
						}
					}
				}else{
					// Unselecting deletes only from the database;
					// FavoriteListAdapter.favoriteChannels keeps the entry until its
					// refreshFavoriteData reloads it.
					imgView.setImageResource(R.drawable.starunselected);
					currentTag.favoriteState=SelectionState.UNSELECTED;
					imgView.setTag(currentTag);
					FavoriteDao.removeChannel(currentTag.channelId, mContext);
				}

				MainActivity.sendHandlerMessage(2);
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
			// The tag holds the channel ID that getChildView stores when it makes the button
			// visible.
			new ProgramListLoader(mContext,v.getTag().toString()).start();
			}
	};
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childChannels.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChannelViewHolder holder;
		if (convertView==null){
			LayoutInflater inflater = (LayoutInflater) mContext  
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing a fresh LinearLayout as root attaches the item to it, so the returned view
			// is that wrapper; ChannelViewHolder's findViewById calls still reach the item's
			// children.
			convertView = inflater.inflate(R.layout.expandablelistview_item, new LinearLayout(mContext));			
			holder=new ChannelViewHolder(convertView);
			convertView.setTag(holder);		
		}else{
			holder=(ChannelViewHolder)convertView.getTag();
		}
		// Assigned on every bind, so the field names the last row bound, not a row the user
		// picked.
		currentChannel = childChannels.get(groupPosition).get(childPosition);
		
		if (currentChannel==null){
			System.out.println(mContext.getPackageName() + ": tempChannel is null");
			return convertView;
		}
		
		try {
			// Every bind first resets the tag and star to unselected, so a recycled row never
			// keeps the previous channel's state.
			holder.favoriteButton.setTag(new ChannelTag(currentChannel.getChannelID(), SelectionState.UNSELECTED,groupPosition));
			holder.favoriteButton.setImageResource(R.drawable.starunselected);
			// Membership comes from indexOf on the shared favourites list, so it depends on
			// FavoriteChannel's equals matching the object getChannelObj builds for this ID.
			int favoriteIdx = FavoriteListAdapter.favoriteChannels.indexOf(FavoriteChannel.getChannelObj(currentChannel.getChannelID()));
			if (favoriteIdx >= 0) {
				holder.favoriteButton.setTag(new ChannelTag(currentChannel.getChannelID(), SelectionState.SELECTED,groupPosition));
				holder.favoriteButton.setImageResource(R.drawable.starselected);
			}
		}catch (Exception e){
			e.printStackTrace();
			return convertView;
		}
		
		try {
			// Hidden by default; it is shown, and given the channel ID as its tag, only when the
			// trimmed ID is in the favourite-ID set.
			holder.progListButton.setVisibility(View.INVISIBLE);
			if (favoriteIds!=null){
				if (favoriteIds.size() > 0 &&
						favoriteIds.contains(currentChannel.getChannelID().trim())) {
					holder.progListButton.setVisibility(View.VISIBLE);
					holder.progListButton.setTag(currentChannel.getChannelID());
				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();;
		}

		// Greedy match from the first "(" to the last ")". For example, "Hits-Music (FM)" moves
		// "(FM)" to the content line and leaves "Hits-Music " for the split below.
		Pattern p = Pattern.compile("\\(.+\\)");
		Matcher m;
		try {			
			holder.titleView.setText("UNKNOWN");
			holder.categoryView.setText("");
			holder.contentView.setText("");
			String cname = currentChannel.getChannelName();
            if (cname != null) {
                String comment = "";
                m = p.matcher(cname);
				if (m.find()) {
                    comment = m.group();
					holder.contentView.setVisibility(View.VISIBLE);
					holder.contentView.setText(comment);
					cname = cname.replace(comment,"");
                }

				// "Hits-Music " splits into "Hits" as the title and "Music " as the category; only
				// the first two pieces are used.
				int n = cname.indexOf("-");            	       	
                String[] strArray = cname.split("-");  
                      
    	    	if (n >= 0 && strArray.length > 1){
    	    		// Channels of type "C" get a trailing dot after the category text.
    	    		String chType = currentChannel.getChannelType().equals("C") ? "." : "";
					holder.titleView.setText(strArray[0]);
					holder.categoryView.setText(String.format("%s%s", strArray[1], chType));
    	    	}else{
    	    		String chType = currentChannel.getChannelType().equals("C") ? "." : "";
					// Without a usable dash, the whole name with any dashes removed becomes the
					// title.
					holder.titleView.setText(cname.replace("-",""));
					holder.categoryView.setText(chType);
    	    	}
            }
			holder.favoriteButton.setOnClickListener(favoriteClickListener);
			holder.progListButton.setOnClickListener(playClickListener);
			ThemedFragment.setBorderBackground(mContext,holder.itemLayout,currentChannel.getChannelID());
		} catch (Exception e)  { 			
			// Any failure above replaces the row text with the no-channel message and blanks the
			// other fields.
			holder.titleView.setText(convertView.getResources().getString(R.string.no_channel_display));
			holder.categoryView.setText("");
			holder.contentView.setText("");
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// If childChannels is shorter than groupNames, a missing group has no children.
		if (childChannels==null ){
			return 0;
		}
		if(childChannels.size()<=0){
			return 0;
		}
		try {
			return childChannels.get(groupPosition).size();
		} catch (IndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return  groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (groupNames!=null)
			return groupNames.size();
		else return -1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertview,
			final ViewGroup parent) {
		GroupViewHolder holder;
		try {		
			if (convertview==null){
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertview = inflater.inflate(R.layout.expandablelistview_group_item,  parent ,false);	
				holder=new GroupViewHolder(convertview);
				convertview.setTag(holder);
			}else{
				holder=(GroupViewHolder)convertview.getTag();
			}
			holder.titleView.setText(groupNames.get(groupPosition));
			
			// If childChannels is shorter than groupNames, get throws here and the catch leaves
			// this row's subtitle and arrow as the recycled view had them.
			holder.subtitleView.setText(mContext.getResources().getString(R.string.channel_counts_title)+" "+childChannels.get(groupPosition).size());
			
			if (isExpanded){
				holder.arrowView.setImageResource(R.drawable.group_up);
			}else{
				holder.arrowView.setImageResource(R.drawable.group_down);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return convertview;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
