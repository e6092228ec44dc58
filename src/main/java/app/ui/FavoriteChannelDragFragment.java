/*
 * Shows the favorite channels in a drag-reorderable list and plays a channel when it is tapped.
 * The adapter is built in onCreate and reloaded on each resume. List data lives partly in static
 * fields of FavoriteListAdapter and ChannelCache. onSaveInstanceState writes these fields to the
 * bundle. onViewCreated reads them back, rebuilds the channel-to-row map and attaches the adapter.
 * The app context is cast to DragListCallback so reorder events reach it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashSet;

import app.db.ChannelType;
import app.db.FavoriteDao;
import app.db.PlayChannelTask;
import app.settings.AppSettings;
import app.sync.ChannelCache;
import app.sync.FavoriteListAdapter;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.controller.DynamicListView;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;

public class FavoriteChannelDragFragment extends ThemedFragment {
	public DynamicListView listView = null;
	public FavoriteListAdapter adapter = null;

	/**
	 * Reloads favorites from the adapter's data source and redraws the list; with no adapter yet
	 * it only logs.
	 */
	public void refreshAdapter() {
		if (adapter != null) {
			adapter.refreshFavoriteData();
			adapter.notifyDataSetChanged();
		} else
			System.out.println("------drapFavoriteChannelAdapter is null");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通知系統需接收MENU事件
		setHasOptionsMenu(true);
		adapter = new FavoriteListAdapter(getAppContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_drap_favorite_channel, container, false);
		
		try {
			listView = v.findViewById(R.id.draplistview);
			// The cast lets drops reach the app context; a failed cast or a missing view is
			// printed, and the view is still returned.
			listView.setCallback((DragListCallback)getAppContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		 }
		System.out.println("DrapFavoriteChannelFragment onCreateView");
		 
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The adapter is rebuilt here when null, then reloaded so that changes made on other
			// screens show on return.
			if (adapter == null)
				adapter = new FavoriteListAdapter(getAppContext());

			adapter.refreshFavoriteData();
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		 }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Puts run in order, so an exception on one skips the rest while the keys already
			// written stay in the bundle.
			outState.putSerializable("favoriteChannels", FavoriteListAdapter.favoriteChannels);
			outState.putSerializable("channelProgramList", adapter.favoriteIds);
			outState.putSerializable("mObjects", FavoriteListAdapter.displayedChannels);
			outState.putSerializable("mIdMap", adapter.channelPositions);
			outState.putStringArray("countrysName", ChannelCache.countryNames);
			outState.putStringArray("countrysCode", ChannelCache.countryCodes);
			System.out.println("onSaveInstanceState-DrapFavoriteChannelFragment");
		} catch (Exception ex) {
			ex.printStackTrace();
		 }
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			if (savedInstanceState != null) {
				if (adapter == null)
					adapter = new FavoriteListAdapter(getAppContext());

				try {
					FavoriteListAdapter.favoriteChannels = (ArrayList<FavoriteChannel>) savedInstanceState.getSerializable("favoriteChannels");
					adapter.favoriteIds = (HashSet<String>) savedInstanceState.getSerializable("channelProgramList");
					// displayedChannels now refers to the same list object as favoriteChannels, so
					// a change through either field shows in both.
					FavoriteListAdapter.displayedChannels = FavoriteListAdapter.favoriteChannels;
					ChannelCache.countryCodes = savedInstanceState.getStringArray("countrysCode");
					ChannelCache.countryNames = savedInstanceState.getStringArray("countrysName");
				} catch (Exception ex) {
					ex.printStackTrace();
				 }

				System.out.println("-------------savedInstanceState DrapFavoriteChannelFragment");
			}
			try {
				// With no restored favorites, whether null or empty, a fresh adapter loads them
				// from its source.
				if (FavoriteListAdapter.favoriteChannels == null || FavoriteListAdapter.favoriteChannels.size() == 0) {
					adapter = new FavoriteListAdapter(getAppContext());
					adapter.refreshFavoriteData();
				} else {
					try {
						if (adapter.channelPositions != null) {
							// Otherwise the map is rebuilt from the restored list, channel ID to
							// row index: channels A, B, C give A to 0, B to 1, C to 2.
							adapter.channelPositions.clear();

							for (int i = 0; i < FavoriteListAdapter.favoriteChannels.size(); i++)
								adapter.channelPositions.put(FavoriteListAdapter.favoriteChannels.get(i).getChannelID(), i);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					 }
				}
				listView.setAdapter(adapter);
			} catch (NullPointerException ex) {
				// A NullPointerException in this block falls back to a newly loaded adapter; a
				// failure inside the fallback reaches the outer catch.
				adapter = new FavoriteListAdapter(getAppContext());
				adapter.refreshFavoriteData();
				listView.setAdapter(adapter);
				ex.printStackTrace();
			 }
			// Single choice mode keeps at most one row checked at a time.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// A tap plays the favorite; the channel index and kind let next/previous walk the
			// favorites from it.
			listView.setOnItemClickListener((parent, row, position, id) -> {
				// The adapter's items are cast to String channel IDs, and FavoriteDao turns the ID
				// into its index among the favorites.
				String channelId = (String) parent.getItemAtPosition(position);
				AppSettings.setChannelIndex(getAppContext(), FavoriteDao.indexOfChannel(getAppContext(), channelId));
				AppSettings.setChannelKind(getAppContext(), 1);
				// Playback is queued through NetworkChangeReceiver with delay 300 and the tag
				// fragmentItemClickProcess instead of starting on the click itself.
				NetworkChangeReceiver.postExecuteSchedule(new PlayChannelTask(getAppContext(), ChannelType.FavoriteChannel, channelId),
						300, "fragmentItemClickProcess");
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		 }
	}
}
