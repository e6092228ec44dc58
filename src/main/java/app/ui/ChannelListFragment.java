/*
 * Shows radio channels grouped in an expandable list driven by ChannelExpandableAdapter, whose
 * group names, child channels and selected group and child indexes are static fields shared by
 * every fragment instance. onCreate builds the adapter and onCreateView wires the list and its
 * click handlers. onViewCreated restores or reloads the data, then calls refreshChannelList to
 * attach the adapter and scroll back to the stored selection. A child click stores that selection
 * and schedules playback, and onSaveInstanceState writes the static lists and indexes into the
 * Bundle that onViewCreated reads back.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;

import app.db.ChannelType;
import app.db.PlayChannelTask;
import app.sync.ChannelExpandableAdapter;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.RadioChannel;

/***************************** 電台list *****************************/
public class ChannelListFragment extends ThemedFragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Created in onCreate and replaced in onResume when null, or in onViewCreated when no groups
     * are loaded; favoriteIds is the only state the fragment saves from the instance itself.
     */
    public ChannelExpandableAdapter adapter;
    /* channel list */
    public ExpandableListView channelList = null;

    public ChannelListFragment () {
    }

    /**
     * With no groups loaded it shows one of two toasts and stops, picked by the tokenInvalid
     * preference; with groups loaded it only attaches the adapter and scrolls when scrollto is
     * true. Every exception is caught and logged, so a failure leaves the list as it was.
     */
    public void refreshChannelList (boolean scrollto) {
        try {
            System.out.println("refreshChannelExpandableListView");

            if (ChannelExpandableAdapter.groupNames == null || ChannelExpandableAdapter.groupNames.size() == 0) {
                boolean tokeninvalid = AppSettings.getPreferences(getAppContext()).getBoolean("tokenInvalid", false);
                if (tokeninvalid) {
                    // token invalid
                    RadioApplication.showLongToastRes(getAppContext(), R.string.phone_time_incurr);
                } else {
                    // no channel display
                    RadioApplication.showLongToastRes(getAppContext(), R.string.no_channel_display);
                }
                // 尚未開始更新清單, 清單為空
                return;
            } else if (!scrollto) {
                return;
            }

            // attach adapter
            if (this.channelList != null && this.adapter != null) {
                this.channelList.setAdapter(this.adapter);
            }

            // && binds tighter than ||, so either one loaded group or a list of a single row is
            // enough to take the single-group path.
            if (ChannelExpandableAdapter.groupNames != null && ChannelExpandableAdapter.groupNames.size() == 1
                    || (this.channelList != null && this.channelList.getCount() == 1)) {
                // expand the only group and jump to it
                if (this.channelList != null) {
                    // Expanding only when collapsed avoids a needless toggle; setSelectedGroup(0)
                    // then scrolls the list to that group.
                    if (!this.channelList.isGroupExpanded(0)) {
                        this.channelList.expandGroup(0);
                    }
                    this.channelList.setSelectedGroup(0);
                }
            } else {
                try {
                    String currCountry = AppSettings.getCountryCode(getAppContext());
                    String playCountry = AppSettings.getPreferences(getAppContext()).getString("PlayCountry", null);
                    // The stored position is applied only if the list exists, both indexes are
                    // zero or more, and the current country code equals the PlayCountry
                    // preference, so a position saved under another country is not used. A null
                    // country code throws here and is caught below; e.g. selectedGroup -1, before
                    // any play, logs the values and returns.
                    if (this.channelList == null || ChannelExpandableAdapter.selectedGroup < 0 || ChannelExpandableAdapter.selectedChild < 0 || !currCountry.equals(playCountry)) {
                        System.out.println("-----------------");
                        System.out.println(this.channelList);
                        System.out.println(ChannelExpandableAdapter.selectedGroup);
                        System.out.println(ChannelExpandableAdapter.selectedChild);

                        System.out.println(currCountry);
                        System.out.println(playCountry);
                        System.out.println("-----------------");
                        return;
                    }

                    // collapse others
                    for (int i = 0; i < ChannelExpandableAdapter.groupNames.size(); i++) {
                        if (this.channelList.isGroupExpanded(i)) {
                            this.channelList.collapseGroup(i);
                        }
                    }
                    // expand group and set position
                    this.channelList.expandGroup(ChannelExpandableAdapter.selectedGroup, true);
                    // The third argument expands the child's group if needed and smooth-scrolls,
                    // so the playing station comes into view.
                    this.channelList.setSelectedChild(ChannelExpandableAdapter.selectedGroup, ChannelExpandableAdapter.selectedChild, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);

        // getAppContext falls back to the application instance if onAttach has not stored a
        // context yet.
        this.adapter = new ChannelExpandableAdapter(getAppContext());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        try {
            // channel list
            this.channelList = view.findViewById(R.id.channelExpandableListView);
            // With the default group indicator removed, onGroupClick shows expansion by swapping
            // its own arrow image.
            this.channelList.setTextFilterEnabled(true);
            this.channelList.setGroupIndicator(null);
            // add listener
            this.channelList.setOnGroupClickListener(this);
            this.channelList.setOnChildClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("ChannelFragment onCreateView");
        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        try {
            // Refreshing on each resume picks up channel data that changed while the fragment was
            // paused; creating the adapter first covers a null adapter.
            if (this.adapter == null) {
                this.adapter = new ChannelExpandableAdapter(getAppContext());
            }
            this.adapter.refreshData();
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        try {
            // These keys must match the ones onViewCreated reads; writing them before super puts
            // them in the same Bundle, and a failure such as a null adapter is only logged.
            outState.putStringArrayList("categorys", ChannelExpandableAdapter.groupNames);
            outState.putSerializable("channels", ChannelExpandableAdapter.childChannels);
            outState.putSerializable("channelProgramList", this.adapter.favoriteIds);
            outState.putInt("groupPosition", ChannelExpandableAdapter.selectedGroup);
            outState.putInt("childPosition", ChannelExpandableAdapter.selectedChild);
            System.out.println("onSaveInstanceState-ChannelFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        try {
            if (savedInstanceState != null) {
                if (this.adapter == null) {
                    this.adapter = new ChannelExpandableAdapter(getAppContext());
                }
                try {
                    // Restored values overwrite the static adapter fields, so they replace
                    // whatever another instance left there.
                    ChannelExpandableAdapter.groupNames = savedInstanceState.getStringArrayList("categorys");
                    ChannelExpandableAdapter.childChannels = (ArrayList) savedInstanceState.getSerializable("channels");
                    this.adapter.favoriteIds = (HashSet) savedInstanceState.getSerializable("channelProgramList");
                    ChannelExpandableAdapter.selectedGroup = savedInstanceState.getInt("groupPosition");
                    ChannelExpandableAdapter.selectedChild = savedInstanceState.getInt("childPosition");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("-------------savedInstanceState ChannelFragment");
            }
            try {
                // If no groups were restored, a fresh adapter reloads the data model; the
                // NullPointerException branch does the same reload.
                if (ChannelExpandableAdapter.groupNames == null || ChannelExpandableAdapter.groupNames.size() == 0) {
                    // reload data model
                    this.adapter = new ChannelExpandableAdapter(getAppContext());
                    this.adapter.refreshData();
                }
            } catch (NullPointerException npe) {
                this.adapter = new ChannelExpandableAdapter(getAppContext());
                this.adapter.refreshData();
                npe.printStackTrace();
            }
            // refresh list
            refreshChannelList(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Play the clicked channel unless it is closed
     */
    public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        try {
            RadioChannel ch = ChannelExpandableAdapter.childChannels.get(groupPosition).get(childPosition);
            // A channel whose name contains "*Closed*" consumes the click without changing the
            // selection or playing.
            if (ch.getChannelName().contains("*Closed*")) {
                // closed
                return true;
            }
            // Storing the indexes in the static fields lets refreshChannelList and
            // onSaveInstanceState return to this station later.
            ChannelExpandableAdapter.selectedGroup = groupPosition;
            ChannelExpandableAdapter.selectedChild = childPosition;

            // next/previous walk the station list from this station
            AppSettings.setChannelKind(getAppContext(), 0);
            // send play signal to task
            NetworkChangeReceiver.postExecuteSchedule(new PlayChannelTask(getAppContext(), ChannelType.RadioChannel, ch.getChannelID()),
                    300, "fragmentItemClickProcess");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The method returns true on every path, including after an exception, so the list never
        // runs its default child-click handling.
        return true;
    }

    /**
     * Click to expand or close group
     */
    @Override
    public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id) {
        // Clicking the group stored in MainActivity.selectedChannelIndex toggles it and flips its
        // arrow; clicking any other group collapses all groups, expands that one and makes it the
        // stored index. E.g. with index 2, a click on an open group 2 collapses it and shows
        // group_down, while a click on group 3 expands only 3 and sets the index to 3.
        int currSelectedIndex = -1;
        try {
            currSelectedIndex = MainActivity.selectedChannelIndex;
            if (currSelectedIndex == groupPosition) {
                // 只要動作是在同一個群組上, 則切換group顯示
                ImageView arrowView = v.findViewById(R.id.imageViewGroup);
                try {
                    if (parent.isGroupExpanded(groupPosition)) {
                        parent.collapseGroup(groupPosition);
                        arrowView.setImageResource(R.drawable.group_down);
                    } else {
                        parent.expandGroup(groupPosition, true);
                        arrowView.setImageResource(R.drawable.group_up);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true stops ExpandableListView from toggling the group a second time.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 摺疊展開的其他session
            for (int i = 0; i < ChannelExpandableAdapter.groupNames.size(); i++) {
                parent.collapseGroup(i);
            }

            if (!parent.isGroupExpanded(groupPosition)) {
                parent.expandGroup(groupPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MainActivity.selectedChannelIndex = groupPosition;
            // Every other group was just collapsed, so each group before this one takes one row
            // and flat position groupPosition is this group's header.
            parent.setSelection(groupPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * long click on a list item logs its position
     */
    public boolean onItemLongClick (AdapterView<?> parentView, View itemView, int pos, long id) {
        // Turns the flat row index into a packed position and logs "group,child" only for child
        // rows; group rows are ignored, and true consumes the long click either way.
        long packedPosition = this.channelList.getExpandableListPosition(pos);

        int itemType = ExpandableListView.getPackedPositionType(packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            System.out.println(groupPosition + "," + childPosition);
        }
        return true;
    }
}
