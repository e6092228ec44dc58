/*
 * Main screen of the radio app. It hosts a three-page tab pager (channel list, favorites,
 * recordings), a navigation drawer, player controls and an adaptive banner ad. Playback and
 * recording state live in AppSettings as one-letter codes, and refreshPlayState turns the current
 * code into button icons and status text. Background threads, the bound RadioService and UI
 * callbacks all post numeric `what` codes to MainHandler on the main looper, reached through the
 * static handlerRef, so static helpers can reach the screen without holding the activity. Backups
 * of alarms and favorites are encrypted with AESCrypt and written to external storage before
 * KitKat, or through the document picker after it.
 */
package tw.com.privaza.taiwanradio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import util.ThemeHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.scottyab.aescrypt.AESCrypt;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppSettings;
import app.data.ChannelRepository;
import app.ui.AdInitializationListener;
import app.ui.ChannelListFragment;
import app.ui.CopyTextLongClickListener;
import app.ui.DragListCallback;
import app.ui.FavoriteChannelDragFragment;
import app.ui.FileListFragment;
import app.ui.AdLoadTask;
import app.db.AlarmItem;
import app.db.AppConfig;
import app.db.ChangePositionTask;
import app.db.FavoriteDao;
import app.db.RecorderStarter;
import app.db.StopRadioServiceTask;
import app.db.StopRecorderTask;
import app.sync.ChannelExpandableAdapter;
import app.sync.ChannelSyncThread;
import app.sync.ClientMessageThread;
import app.sync.FavoriteListAdapter;
import app.sync.ProgramFetchTask;
import app.sync.TitledPagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Locale;

import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.RadioService;
import tw.com.privaza.taiwanradio.controller.TimerBroadcastReceiver;

/**
 * Main screen with navigation drawer, channel tabs, player controls and banner ad.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
		NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2, DragListCallback {
	/**
	 * Static weak reference to the newest MainHandler. It is assigned at the end of onCreate, so
	 * it is null until the first activity instance finishes onCreate. sendHandlerMessage checks
	 * for that null; most other call sites in this class call get() directly and assume it is set.
	 * Each onCreate replaces it, so messages always reach the latest instance.
	 */
	public static WeakReference<Handler> handlerRef;
	/**
	 * Kept from onCreateOptionsMenu; nothing else in this class reads it.
	 */
	public MenuItem closeMenuItem;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public TextView playStateText = null;
	/**
	 * Static so it survives the activity. Message 400 resets it to -1; no other write appears in
	 * this class.
	 */
	public static int selectedChannelIndex = -1;
	/**
	 * Set by message 401. The next onResume clears it and returns at once, so that single resume
	 * skips client thread start, auto replay, channel version check and all startup dialogs.
	 */
	public static boolean skipResume = false;
	/**
	 * When true, the next onResume clears it and posts 8006 (channel list refresh with sync)
	 * instead of starting the ClientMessageThread, then carries on with the rest of onResume.
	 */
	public static boolean restorePending = false;

	/**
	 * Bottom player bar; refreshPlayState hides it only for the stopped states "S" and "C".
	 */
	public LinearLayout bottomLayout = null;
	public SeekBar playerSeekBar = null;
	public TextView seekBarTimeText = null;
	public LinearLayout seekBarLayout = null;
	public TextView bitrateText;
	public TextView reconnectionCountText;
	/**
	 * Display names indexed in parallel with the static countryCodes, both loaded from resources
	 * in onCreate and paired by index in showCountryDialog.
	 */
	public String[] countryNames = null;
	public LinearLayout waitLayout = null;
	public AdView adView = null;
	public FrameLayout adViewLayout = null;
	public NavigationView navigationView;
	/**
	 * Messenger to RadioService, set in onServiceConnected and cleared in onServiceDisconnected;
	 * null while unbound.
	 */
	public Messenger serviceMessenger;
	/**
	 * True between a successful connection and onStop's unbind, and onStop checks it so
	 * unbindService only runs for a live binding.
	 */
	public boolean serviceBound;
	/**
	 * Wraps MainHandler and is sent as replyTo on the 9991 and 9990 messages, so the service's
	 * replies arrive in MainHandler.handleMessage (for example code 9992).
	 */
	public Messenger clientMessenger;
	/**
	 * Last selected tab index, written by onTabSelected. onDestroy maps it to the auto replay
	 * setting: favorites (1) stores true, channels (0) and recordings (2) store false.
	 */
	public static int tabPosition;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: 335 opens an alarm
	 * backup, 334 creates one, 356 opens a favorites backup and 355 creates one.
	 */
	final private int RESULT_OPEN_GOOGLE_DRIVE = 335;
	final private int RESULT_EXPORT_GOOGLE_DRIVE = 334;
	final private int RESULT_IMPORT_FAVORITE_GOOGLE_DRIVE = 356;
	final private int RESULT_EXPORT_FAVORITE_GOOGLE_DRIVE = 355;
	/**
	 * Per-instance flag cleared after onResume shows either the power saving alert or the battery
	 * optimization hint, so at most one of those two prompts appears during this activity
	 * instance's life.
	 */
	public boolean batteryPromptPending = true;

	/**************************************
	 * Override function
	 **************************************/
	@Override
	public void applyOverrideConfiguration(Configuration newConfig) {
		/* if use bar menu must included ui mode setting */
		int sdk = Build.VERSION.SDK_INT;
		// On API 21 through 24 (from LOLLIPOP up to but not including N_MR1) the night-mode bits
		// are stripped from the override configuration. The day or night theme is chosen
		// separately in onCreate from AppSettings.
		if (sdk >= Build.VERSION_CODES.LOLLIPOP && sdk < Build.VERSION_CODES.N_MR1) {
			newConfig.uiMode &= ~(Configuration.UI_MODE_NIGHT_MASK);
		}
		super.applyOverrideConfiguration(newConfig);
	}

	/**
	 * Returns the AssetManager of this activity's own Resources rather than the one from the base
	 * context.
	 */
	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	/**
	 * Rotation or size change: the drawer toggle is updated and a fresh banner is loaded after the
	 * next layout pass, because loadAd sizes the adaptive banner from the current screen width.
	 * Exceptions are only logged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			drawerToggle.onConfigurationChanged(newConfig);
			adViewLayout.post(this::loadAd);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		System.out.println("onConfigurationChanged");
	}

	@SuppressLint({ "HandlerLeak", "InflateParams" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A ConcurrentModificationException thrown by super.onCreate is logged and setup
		// continues.
		try {
			super.onCreate(savedInstanceState);
		} catch (final ConcurrentModificationException e) {
			e.printStackTrace();
		}

		// The theme must be applied before setContentView inflates the layout. Mode 1 picks the
		// night theme; 0 and any other value pick the day theme.
		int themeMode = AppSettings.getThemeMode(this);
		switch (themeMode) {
		case 1:
			this.setTheme(R.style.AppThemeNoActionBarNight);
			break;
		case 0:
		default:
			this.setTheme(R.style.AppThemeNoActionBar);
			break;
		}
		this.setContentView(R.layout.activity_main);
		// --------------Setting Firebase Analytics-----------------
		FirebaseAnalytics.getInstance(this);

		/*
		 * ----------------------Check user data for initialize tag ------------------------------
		 */
		try {
			// A failure while updating user data is only logged so startup continues. Next the
			// lifecycle stage 10 is stored; the other stages written by this class are 20 onStart,
			// 30 onResume, 40 onPause, 50 onStop, 60 onDestroy and 70 onRestart.
			WelcomeActivity.updateUserData(this.getApplicationContext());
		} catch (final Exception e) {
			e.printStackTrace();
		}

		/* set lifecycle */
		AppSettings.setLifecycleStage(this.getApplicationContext(), 10);

		drawerLayout = this.findViewById(R.id.drawerLayout);
		navigationView = this.findViewById(R.id.shitstuff);
		navigationView.setNavigationItemSelectedListener(this);
		/* show battery optimization menu only when the app is still optimized */
		try {
			Menu navMenu = navigationView.getMenu();
			MenuItem batteryOpt = navMenu.findItem(R.id.nav_battery_optimiz);
			// The battery optimization entry is made visible only on API 23 and later while the
			// app is still optimized; otherwise it keeps the visibility declared in the menu
			// resource.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.isIgnoringBatteryOptimizations()) {
				batteryOpt.setVisible(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* Navigate view */
		final Toolbar toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		// Drawer toggle whose subclass refreshes the header once per opening. `refresh` starts
		// true, the first slide or open event refreshes and clears it, and only onDrawerClosed
		// sets it again, so dragging the drawer does not re-read settings on every slide callback.
		this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			boolean refresh = true;

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (refresh) {
					refreshNavHeader(drawerView);
					refresh = false;
				}
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				refresh = true;
			}

			/**
			 * Called when a drawer's position changes.
			 * 
			 * @param drawerView
			 *          The child view that was moved
			 * @param slideOffset
			 *          The new offset of this drawer within its range, from 0-1
			 */
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (refresh) {
					refreshNavHeader(drawerView);
					refresh = false;
				}
			}

			// The stored country setting has the form "code,index"; the index after the comma
			// selects the display name, so "xx,3" shows the fourth entry of countrysName wrapped
			// in corner brackets. A value without a comma leaves the label unchanged. The about
			// icon shows only when appVerHint is 2.
			private void refreshNavHeader(View drawerView) {
				try {
					ImageView aboutImageView = drawerView.findViewById(R.id.nav_about_imageview);
					TextView countryTextView = drawerView.findViewById(R.id.nav_country_textiew);
					Context context = MainActivity.this.getApplicationContext();
					String countrySelectedSettings = AppSettings.getCountryCode(context);
					String[] countryParts = countrySelectedSettings.split(",");
					String[] countryNames = context.getResources().getStringArray(R.array.countrysName);
					aboutImageView.setVisibility(View.INVISIBLE);
					if (AppSettings.getPreferences(context).getInt(
							"appVerHint", 0) == 2)
						aboutImageView.setVisibility(View.VISIBLE);
					if (countryParts.length >= 2)
						countryTextView.setText(String.format("%s%s%s", "『",
								countryNames[Integer.parseInt(countryParts[1])], "』"));
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even when the header update throws: message 2001 refreshes the sleep
					// and alarm rows without checking whether the drawer is open.
					final Handler handler = handlerRef.get();
					if (handler != null) {
						handler.sendEmptyMessage(2001);
					}
				}
			}

		};

		this.drawerLayout.addDrawerListener(this.drawerToggle);
		/* playstate bottom margin */
		bitrateText = this.findViewById(R.id.textBirtrate);
		reconnectionCountText = this.findViewById(R.id.textReconnectionCount);

		/* Get the width and height of the screen */
		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Screen metrics go into static ChannelRepository fields so code outside this activity can
		// read the screen height.
		ChannelRepository.displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(ChannelRepository.displayMetrics);
		ChannelRepository.screenHeight = ChannelRepository.displayMetrics.heightPixels;

		// Tab order fixes the fragment indices: 0 is ChannelListFragment, 1
		// FavoriteChannelDragFragment and 2 FileListFragment. refreshChannelFragment,
		// refreshFavoriteFragment and refreshRecorderFragment cast pagerAdapter.getFragment on
		// those indices.
		final ArrayList<String> tabs = new ArrayList<>();

		tabs.add(getString(R.string.all_Channels));
		tabs.add(getString(R.string.favorites_title));
		tabs.add(getString(R.string.activity_main_recorder_title));

		final TabLayout tabLayout = this.findViewById(R.id.tabs);
		/* Tab layout setup and mode setup */
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.addOnTabSelectedListener(this);
		final ViewPager viewPager = this.findViewById(R.id.mainPager);
		pagerAdapter = new TitledPagerAdapter(getSupportFragmentManager(), tabs);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		final TabLayout.TabLayoutOnPageChangeListener pageChangeListener =
				new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
		viewPager.addOnPageChangeListener(pageChangeListener);
		/*
		 * show line to separate view pager
		 */
		int px = 4;
		// Draws a 4 px divider between pager pages.
		viewPager.setPageMarginDrawable(android.R.drawable.divider_horizontal_bright);
		viewPager.setPageMargin(px);

		// When the favoriteChannels preference is true the pager opens on the favorites page; any
		// failure reading it keeps page 0.
		boolean favoriteListFirst = false;
		try {
			favoriteListFirst = AppSettings.getPreferences(this.getApplicationContext()).getBoolean("favoriteChannels", false);
		} catch (final Exception ex) {
			/* keep default */
		}
		if (favoriteListFirst) {
			viewPager.setCurrentItem(1);
		}
		this.countryNames = this.getResources().getStringArray(R.array.countrysName);
		// Static so the country dialog lambda and other code can map an index back to a code.
		countryCodes = this.getResources().getStringArray(R.array.countrysCode);

		/* Init view control */
		playStateText = this.findViewById(R.id.textview_playstate);
		currentProgramText = this.findViewById(R.id.textview_currentProgram);
		currentProgramText.setOnLongClickListener(new CopyTextLongClickListener(this));

		songNameText = this.findViewById(R.id.textSongName);
		playerSeekBar = this.findViewById(R.id.seekBarPlayer);
		seekBarTimeText = this.findViewById(R.id.textSeekBarTime);
		seekBarLayout = this.findViewById(R.id.seekBarLayout);
		bottomLayout = this.findViewById(R.id.bottomLayout);
		// Only user drags (`changed` is fromUser) schedule a ChangePositionTask with the new
		// position. Message 112 calls setProgress from code, and that call is ignored here, so
		// updates from the service do not feed back into a seek.
		playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean changed) {
				if (changed) {
					final Context appContext = MainActivity.this.getApplicationContext();
					NetworkChangeReceiver.postExecuteSchedule(new ChangePositionTask(appContext, value),
							0, "changedProgressRadioService");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		waitLayout = this.findViewById(R.id.layoutoutWait);
		stopButton = this.findViewById(R.id.buttonStop);
		pauseButton = this.findViewById(R.id.buttonPause);
		recordButton = this.findViewById(R.id.buttonRecord);
		adViewLayout = this.findViewById(R.id.adviewLayout);
		// Ad setup failures are logged so the activity still works without a banner. loadAd is
		// posted so it runs after the ad container has been laid out.
		try {
			MobileAds.initialize(this.getApplicationContext(), AdInitializationListener.INSTANCE);

			ChannelRepository.setupAds(this);
			adViewLayout.post(this::loadAd);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The handler is created last, after every view field it touches is assigned. The activity
		// keeps a strong reference in `handler`, so the handler lives as long as the activity even
		// though handlerRef is weak. clientMessenger wraps the same handler.
		handler = new MainHandler(this);
		handlerRef = new WeakReference<>(handler);
		clientMessenger = new Messenger(handlerRef.get());
	}

	/**
	 * Static handler bound to the main looper, so every UI update it makes runs on the UI thread
	 * whichever thread posted the message. It holds the activity only weakly; once the activity
	 * has been collected, messages are dropped. Every case runs inside one try block, so an
	 * exception in one message is logged and does not crash the app.
	 */
	public static class MainHandler extends Handler {
		/**
		 * Last "playing" or "paused" label built by messages 302, 304 and 306.
		 */
		public String lastText = "";
		public final WeakReference<MainActivity> activityRef;

		public MainHandler(MainActivity activity) {
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Resources res = null;
			MainActivity activity = this.activityRef.get();

			if (activity == null) {
				System.out.println("wakereference activity null");
				return;
			}

			try {
				res = activity.getResources();
				switch (msg.what) {
				// Program text arrives in the bundle key "program" and is split on "<br/>".
				// "A<br/>B<br/>C" puts A and B on two lines of the program view and C in the song
				// name view. One part sets the text without changing visibility, and fewer than
				// three parts hide the song name. When state is not "P" or there is no bundle,
				// both views are hidden.
				case 110:
					/* current program text received */
					try {
						Bundle bundle = msg.getData();
						if (bundle != null && AppSettings.getPlayState(activity.getApplicationContext()).equals("P")) {
							final String currentProgram = bundle.getString("program");
							final String[] currentPrograms = currentProgram.split("<br/>");
							if (currentPrograms.length == 1)
								activity.currentProgramText.setText(Html.fromHtml(currentPrograms[0]));
							if (currentPrograms.length >= 2) {
								activity.currentProgramText.setText(
										Html.fromHtml(currentPrograms[0] + "<br/>" + currentPrograms[1]));
								activity.currentProgramText.setVisibility(View.VISIBLE);
							}
							if (currentPrograms.length >= 3) {
								activity.songNameText.setText(Html.fromHtml(currentPrograms[2]));
								activity.songNameText.setVisibility(View.VISIBLE);
							} else {// Clean
								activity.songNameText.setText("");
								activity.songNameText.setVisibility(View.GONE);
							}

							// The bottom bar is forced visible unless it is already both visible
							// and shown on screen.
							if (!(activity.bottomLayout.isShown() && activity.bottomLayout.getVisibility() == View.VISIBLE))
								activity.bottomLayout.setVisibility(View.VISIBLE);
						} else {
							activity.currentProgramText.setVisibility(View.GONE);
							activity.songNameText.setVisibility(View.GONE);
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
					break;
				// arg1 is the total and arg2 the current position, both in seconds, and nothing is
				// updated while arg2 is 0. With arg1=3725 and arg2=65 the bar max is 3725,
				// progress is 65 and the label reads "01:02:05 / 00:01:05". The program and song
				// texts are cleared.
				case 112:
					if (activity.seekBarLayout.getVisibility() != View.VISIBLE)
						activity.seekBarLayout.setVisibility(View.VISIBLE);
					if (msg.arg2 > 0) {
						activity.playerSeekBar.setMax(msg.arg1);
						activity.playerSeekBar.setProgress(msg.arg2);
						final String text = String.format("%s / %s",
								activity.formatDuration(msg.arg1), activity.formatDuration(msg.arg2));
						activity.seekBarTimeText.setText(text);

						/* text view clean */
						activity.currentProgramText.setText("");
						activity.songNameText.setText("");
					}
					break;
				// Announcement from AppConfig: each "|" becomes a blank line. The dialog cannot be
				// cancelled, so only its button dismisses it.
				case 950: {
					final DialogInterface.OnClickListener onClickListener = (dialog, which) -> dialog.dismiss();
					final int themeMode = ThemeHelper.getDialogTheme(activity.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
					alertDialogBuilder.setMessage(AppConfig.announcement.replace("|", "\n\n"));
					alertDialogBuilder.setNegativeButton(R.string.confirm_ok,
							onClickListener);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.show();
				}
					break;
				// Asks whether to update the channel list. Both buttons share one listener; only
				// the negative slot, labelled OK, starts a ChannelSyncThread, and either button
				// dismisses the dialog.
				case 960: {
					final DialogInterface.OnClickListener onClickListener = (dialog1, which) -> {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							final Handler handler = MainActivity.handlerRef.get();
							if (handler != null) {
								new ChannelSyncThread(activity.getApplicationContext(), handler).start();
							}
						}
						dialog1.dismiss();
					};
					final int themeMode = ThemeHelper.getDialogTheme(activity.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
					alertDialogBuilder.setMessage(R.string.channel_update_confirm_title);
					alertDialogBuilder.setNegativeButton(android.R.string.ok,
							onClickListener);
					alertDialogBuilder.setNeutralButton(android.R.string.cancel,
							onClickListener);
					alertDialogBuilder.show();
				}
					break;
				case 6000:
					activity.refreshRecorderFragment();
					break;
				// Starts a ProgramFetchTask for the playing channel and hands it this handler.
				case 7000: {
					/* update program text of the playing channel */
					Handler handler = handlerRef.get();
					if (handler != null) {
						final ProgramFetchTask.RequestParams rp =
								new ProgramFetchTask.RequestParams(activity.getApplicationContext(), handler, false);
						new ProgramFetchTask().execute(rp);
					}
				}
					break;
				// 8006 refreshes the channel list with sync=true; 8001 does the same with
				// sync=false.
				case 8006:
					activity.refreshChannelFragment(true);
					break;
				// Reply from RadioService to the replyTo messenger; only the "serviceREP" value is
				// logged.
				case 9992:
					Bundle reply = msg.getData();
					System.out.println("Receiver service message------" + reply.get("serviceREP"));
					break;
				// 201 and 202 show and hide the wait overlay.
				case 201:
					activity.waitLayout.setVisibility(View.VISIBLE);
					break;
				case 202:
					activity.waitLayout.setVisibility(View.GONE);
					break;
				case 501:
					RadioApplication.showShortToastRes(activity.getApplicationContext(),
							R.string.network_unavailabl);
					break;
				case 502:
					RadioApplication.showShortToastRes(activity.getApplicationContext(),
							R.string.update_fail);
					break;
				// refreshPlayState runs first because it writes playStateText itself; the specific
				// message written afterwards then wins. The same order holds for 299, 305 and
				// 900/901.
				case 900:
					activity.refreshPlayState();
					activity.playStateText.setText(R.string.only_wifi_hitmsg);
					activity.waitLayout.setVisibility(View.GONE);
					break;
				case 901:
					activity.refreshPlayState();
					activity.playStateText.setText(R.string.network_unavailabl);
					activity.waitLayout.setVisibility(View.GONE);
					break;
				case 2000:
					MainActivity.refreshSleepAndAlarmUi(activity, true);
					break;
				case 2001:
					MainActivity.refreshSleepAndAlarmUi(activity, false);
					break;
				case 3000:
					RadioApplication.showLongToastRes(activity.getApplicationContext(),
							R.string.play_fail_report_success);
					break;
				case 3001:
					RadioApplication.showLongToastRes(activity.getApplicationContext(),
							R.string.play_fail_report_fail);
					break;
				case 298:
					activity.refreshPlayState();
					break;
				case 299:
					activity.refreshPlayState();
					activity.waitLayout.setVisibility(View.GONE);
					activity.playStateText.setText(
							res.getString(R.string.play_pause) + res.getString(R.string.audio_focus_lost));
					break;
				// Channel names are stored as "name-suffix" and only the part before the first "-"
				// is shown: "Radio One-FM" becomes "Radio One:" followed by the cannot-play text.
				case 300: {
					activity.refreshPlayState();
					activity.waitLayout.setVisibility(View.GONE);
					final String lastString = AppSettings
							.getChannelName(activity.getApplicationContext());
					final String[] lastSplit = lastString.split("-");
					activity.playStateText
							.setText(String.format("%s:%s", lastSplit[0], activity.getString(R.string.play_can_not)));
				}
					break;
				case 301:
					activity.waitLayout.setVisibility(View.GONE);
					activity.refreshPlayState();
					break;
				case 302:
					this.lastText = String.format("%s%s", res.getString(R.string.play_current),
							AppSettings.getChannelName(activity.getApplicationContext()).split("-")[0]);
					activity.playStateText.setText(lastText);
					activity.refreshPlayState();
					activity.waitLayout.setVisibility(View.GONE);
					break;
				case 303:
					activity.playStateText.setText(R.string.textview_playstate_title);
					activity.refreshPlayState();
					activity.waitLayout.setVisibility(View.GONE);
					break;
				// Shows the paused label without calling refreshPlayState, so button icons stay as
				// they are.
				case 304:
					this.lastText = String.format("%s%s", res.getString(R.string.play_pause),
							AppSettings.getChannelName(activity.getApplicationContext()).split("-")[0]);

					activity.playStateText.setText(lastText);
					activity.waitLayout.setVisibility(View.GONE);
					break;
				case 305:
					activity.refreshPlayState();
					activity.playStateText.setText(R.string.sleep_confirm_cancel);
					activity.waitLayout.setVisibility(View.GONE);
					break;
				// A positive arg1 is the live bitrate in kbps (128 gives "bit:128k"); 0 or less
				// falls back to the stored bitrate. Each of the two updates has its own try, so a
				// bitrate failure does not stop the label update.
				case 306:
					/* playing: show bitrate and current channel */
					try {
						int bitrate = msg.arg1;
						if (bitrate > 0) {
							activity.bitrateText.setText(String.format(Locale.getDefault(), "bit:%dk", bitrate));
						} else {
							bitrate = AppSettings.getBitrate(activity.getApplicationContext());
							activity.bitrateText.setText(String.format(Locale.getDefault(), "bit:%dk", bitrate));
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
					try {
						this.lastText = String.format("%s%s", res.getString(R.string.play_current),
								AppSettings.getChannelName(activity.getApplicationContext()).split("-")[0]);
						activity.playStateText.setText(lastText);
					} catch (final Exception e) {
						e.printStackTrace();
					}
					break;
				// Through sendHandlerMessage(0) this posts 8006 and 8002, refreshing the channel
				// list with sync and then favorites, and clears the selected channel index.
				case 400:
					activity.waitLayout.setVisibility(View.GONE);
					MainActivity.sendHandlerMessage(0);
					MainActivity.selectedChannelIndex = -1;
					break;
				// Makes the next onResume return early (see skipResume).
				case 401:
					activity.waitLayout.setVisibility(View.GONE);
					MainActivity.skipResume = true;
					break;
				case 402:
					activity.waitLayout.setVisibility(View.GONE);
					MainActivity.sendHandlerMessage(8002);
					break;
				// Sent after a channel data update; it posts an AdLoadTask onto the ad container.
				// Errors are logged, and the finally block logs the code.
				case 997:
					try {
						/* do another thing after update channel data */
						try {
							activity.adViewLayout.post(new AdLoadTask(activity));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} finally {
						System.out.println("---997");
					}
					break;
				// Rating prompt with three outcomes. Positive sets rating stage 3 and opens the
				// store app page from play_market_content plus the package name, recording adTime
				// only if that launch succeeds; without a store app a web page is opened instead.
				// Neutral sets stage 2 and play count 7. Negative sets stage 1 and play count 0.
				case 998: {
					final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							AppSettings.setRatingStage(activity.getApplicationContext(), 3);
							String url = activity.getString(R.string.play_market_content)
									+ activity.getApplicationContext().getPackageName();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								activity.startActivity(intent);
								try {
									AppSettings.getPreferences(activity.getApplicationContext())
											.put("adTime", Calendar.getInstance().getTimeInMillis());
								} catch (final Exception e) {
									e.printStackTrace();
								}
							} catch (final ActivityNotFoundException e) {
								try {
									final String webUrl = "http://play.google.com/store/apps/details?id=";
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl
											+ activity.getApplicationContext().getPackageName()));
									activity.startActivity(intent);
								} catch (final Exception ex) {
									ex.printStackTrace();
								}
							}
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							AppSettings.setRatingStage(activity.getApplicationContext(), 2);
							AppSettings.setPlayTimes(activity.getApplicationContext(), 7);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							AppSettings.setRatingStage(activity.getApplicationContext(), 1);
							AppSettings.setPlayTimes(activity.getApplicationContext(), 0);
							break;
						}
						dialog.dismiss();
					};

					final int themeMode = ThemeHelper.getDialogTheme(activity.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
					alertDialogBuilder.setMessage(R.string.rate_message);
					alertDialogBuilder.setNegativeButton(R.string.never_title,
							onClickListener);
					alertDialogBuilder.setNeutralButton(R.string.next_time_title,
							onClickListener);
					alertDialogBuilder.setPositiveButton(R.string.goto_title,
							onClickListener);
					alertDialogBuilder.show();
				}
					break;
				case 999:
					ChannelRepository.showInterstitialAd(activity.getApplicationContext());
					break;
				// Refreshes both list fragments. If the last played URL is still in the channel
				// repository the channel list goes first, otherwise favorites go first.
				case 8000:
					try {
						final String lastChannel = AppSettings.getChannelUrl(activity.getApplicationContext());
						if (ChannelRepository.hasRadioChannel(activity.getApplicationContext(), lastChannel)) {
							activity.refreshChannelFragment(false);
							activity.refreshFavoriteFragment();
						} else {
							activity.refreshFavoriteFragment();
							activity.refreshChannelFragment(false);
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
					break;
				case 8001:
					activity.refreshChannelFragment(false);
					break;
				case 8002:
					activity.refreshFavoriteFragment();
					break;
				case 8003:
					activity.refreshRecorderFragment();
					break;
				}

			} catch (final Exception e) {
				e.printStackTrace();
				System.err.println("Handler Message error");
			}
		}
	}

	/**
	 * With `onlyIfDrawerOpen` true, the update runs only while the start drawer is open. With it
	 * false, it runs regardless.
	 */
	public static void refreshSleepAndAlarmUi(final MainActivity activity, final boolean onlyIfDrawerOpen) {
		/* ui update for sleep symbol and alarm time */
		if (onlyIfDrawerOpen) {
			final DrawerLayout layout = activity.drawerLayout;
			if (layout == null || !layout.isDrawerOpen(GravityCompat.START)) {
				return;
			}
		}
		// Each row has its own try block, so a failure in one hides only that row and the other is
		// still updated.
		LinearLayout sleepLayout = null;
		LinearLayout alarmLayout = null;

		try {
			System.out.println("Check sleeping setting");
			final long sleepEnd = AppSettings.getSleepEndTime(activity.getApplicationContext());
			sleepLayout = activity.drawerLayout.findViewById(R.id.sleepLayout);
			if (sleepLayout != null) {
				TextView textSleepTime = sleepLayout.findViewById(R.id.textSleepTime);
				if (sleepEnd > 0) {
					final Calendar sleepEndTime = Calendar.getInstance();
					sleepEndTime.setTimeInMillis(sleepEnd);
					final Calendar now = Calendar.getInstance();
					if (sleepEndTime.getTimeInMillis() > now.getTimeInMillis()) {
						textSleepTime.setText(String.format(Locale.US, "%tT", sleepEndTime));
						sleepLayout.setVisibility(View.VISIBLE);
					} else {
						AppSettings.setSleepEndTime(activity.getApplicationContext(), 0);

						textSleepTime.setText("");
						sleepLayout.setVisibility(View.GONE);
					}
				} else {
					textSleepTime.setText("");
					sleepLayout.setVisibility(View.GONE);
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			if (sleepLayout != null)
				sleepLayout.setVisibility(View.GONE);
		}

		try {
			System.out.println("Check Wakeup alarm setting");
			// The alarm row is set INVISIBLE before its text is read; if getNextAlarmText throws,
			// the catch sets it to GONE instead of leaving it half filled.
			alarmLayout = activity.drawerLayout.findViewById(R.id.alarmLayout);
			if (alarmLayout != null) {
				alarmLayout.setVisibility(View.INVISIBLE);
				/* show next alarm */
				final TextView textAlarmTime = alarmLayout.findViewById(R.id.textAlarmTime);
				final String nextAlarmTime = ChannelRepository.getNextAlarmText(activity.getApplicationContext());
				textAlarmTime.setText(nextAlarmTime);
				alarmLayout.setVisibility(View.VISIBLE);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			if (alarmLayout != null)
				alarmLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs ChannelSyncThread.updateAlarmFavorites for one channel id on an AsyncTask worker;
	 * restore code calls it once for each restored alarm.
	 */
	public final void loadChannelInBackground(String id) {
		final ChannelParams params =
				new ChannelParams(this.getApplicationContext(), id);
		new ChannelLoadTask().execute(params);
	}

	/**
	 * Holder passed to ChannelLoadTask; callers pass the application context.
	 */
	public class ChannelParams {
		public Context context;
		public String channelId;

		public ChannelParams(Context context, String channelId) {
			this.context = context;
			this.channelId = channelId;
		}
	}

	/**
	 * Reads only the first params element; exceptions are logged and the task returns null.
	 */
	public static class ChannelLoadTask extends AsyncTask<ChannelParams, Void, Void> {
		@Override
		protected Void doInBackground(ChannelParams... rp) {
			final Context context = rp[0].context;
			final String id = rp[0].channelId;
			try {
				ChannelSyncThread.updateAlarmFavorites(context, id);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/* Sync favorite channels in background thread */
	public final void startChannelUpdate() {
		final Handler handler = handlerRef.get();
		if (handler != null) {
			final RefreshParams rp = new RefreshParams(this.getApplicationContext(), handler);
			new RefreshTask().execute(rp);
		}
	}

	/**
	 * Calls syncFavoriteChannels directly on the AsyncTask worker instead of starting the thread,
	 * so the sync runs within this task.
	 */
	public static class RefreshTask extends AsyncTask<RefreshParams, Void, Void> {

		@Override
		protected Void doInBackground(RefreshParams... rp) {
			final Context context = rp[0].context;
			final Handler handler = rp[0].handler;
			new ChannelSyncThread(context, handler)
					.syncFavoriteChannels();

			return null;
		}
	}

	public class RefreshParams {
		public Context context;
		public Handler handler;

		public RefreshParams(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
		}
	}

	/**
	 * The adapter may not have created the fragment yet, in which case getFragment returns null
	 * and only a log line is written. A wrong type at index 2 is caught and logged.
	 */
	public void refreshRecorderFragment() {
		try {
			FileListFragment fragment =
					(FileListFragment) pagerAdapter.getFragment(2);
			if (fragment != null) {
				System.out.println("RecorderFragment from MainActivity");
				fragment.refreshList();
			} else
				System.out.println("communicateToRecorderFragment is not initialized");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshFavoriteFragment() {
		try {
			FavoriteChannelDragFragment fragment =
					(FavoriteChannelDragFragment) pagerAdapter.getFragment(1);
			if (fragment != null) {
				System.out.println("DrapFavoriteChannelFragment from MainActivity");
				fragment.refreshAdapter();
			} else
				System.out.println("DrapFavoriteChannelFragment is not initialized");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after a drag in the favorites list; saves the order of
	 * FavoriteListAdapter.displayedChannels through FavoriteDao.
	 */
	@Override
	public void onReordered() {
		FavoriteDao.saveOrder(this, FavoriteListAdapter.displayedChannels);
	}

	/**
	 * Reloads the adapter data and notifies it before asking the fragment to rebuild its list,
	 * passing `sync` through (true from 8006, false otherwise). If the adapter is still null
	 * nothing is refreshed.
	 */
	public void refreshChannelFragment(boolean sync) {
		try {
			ChannelListFragment fragment =
					(ChannelListFragment) pagerAdapter.getFragment(0);
			if (fragment != null) {
				System.out.println("ChannelFragment from MainActivity");
				ChannelExpandableAdapter channelExpandableListViewAdapter = fragment.adapter;
				if (channelExpandableListViewAdapter != null) {
					channelExpandableListViewAdapter.refreshData();
					channelExpandableListViewAdapter.notifyDataSetChanged();
					fragment.refreshChannelList(sync);
				} else {
					System.out.println("----channelExpandableListViewAdapter is null");
				}
			} else
				System.out.println("ChannelFragment is not initialized");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-shows the saved play state after recreation: "H" posts 299 (paused after audio focus
	 * loss), "T" posts 300 (cannot play) and any other state posts 303 (idle title).
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final Handler handler = handlerRef.get();
		if (handler != null) {
			final String currentPlayState = AppSettings
					.getPlayState(this.getApplicationContext());
			if (currentPlayState.equals("H"))
				handler.sendEmptyMessage(299);
			else if (currentPlayState.equals("T"))
				handler.sendEmptyMessage(300);/* can not play */
			else
				handler.sendEmptyMessage(303);
		}

		System.out.println("onRestoreInstanceState");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		System.out.println("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sync the drawer toggle state after the activity has been created
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after onCreate and any state restore so the toolbar icon matches whether the drawer
		// is open.
		drawerToggle.syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_main_menu, menu);
		closeMenuItem = menu.findItem(R.id.menu_item_close);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The banner is destroyed and the static ChannelRepository.adView cleared before
	 * super.onDestroy. The last tab then decides auto replay, and lifecycle stage 60 is stored.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null)
				adView.destroy();
			if (ChannelRepository.adView != null)
				ChannelRepository.adView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();

		switch (tabPosition) {
		case 0:// main Fragment
			AppSettings.setAutoReplay(this.getApplicationContext(), false);
			break;
		case 1:// Favorite fragment
			AppSettings.setAutoReplay(this.getApplicationContext(), true);
			break;
		case 2:
			AppSettings.setAutoReplay(this.getApplicationContext(), false);
			break;
		}

		try {
			AppSettings.setLifecycleStage(this.getApplicationContext(), 60);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		System.out.println("MainActivity Destroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the drawer open, Back only closes it; the event is not passed to super, so this
		// press does not leave the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println(String.format("%s>> onLowMemory", this.getClass().getName()));
	}

	/**
	 * The drawer toggle handles the home button first and consumes it. The other items fall
	 * through to super after their own handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* home button toggles the drawer */
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.menu_item_close:
			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.question);
			alertDialogBuilder.setMessage(R.string.quit_confirm_msg);
			alertDialogBuilder.setNegativeButton(android.R.string.ok,
					(dialog, which) -> {
						System.out.println("menu_item_close onClick.");
						NetworkChangeReceiver.cancelRadioService(MainActivity.this.getApplicationContext());
						MainActivity.this.finish();
					});
			alertDialogBuilder.setNeutralButton(android.R.string.cancel, null);

			// Closing depends on state. While playing ("P") a confirmation is shown and its OK
			// cancels the radio service and finishes. For "S" or "C" a StopRadioServiceTask is
			// scheduled and the activity finishes at once. Any other state cancels the service
			// directly and finishes.
			final String status = AppSettings.getPlayState(this);
			if (status.equals("P")) {
				alertDialogBuilder.show();
			} else if (status.equals("S") || status.equals("C")) {
				System.out.println("menu_item_close 1.");
				final Context appContext = this.getApplicationContext();
				NetworkChangeReceiver.postExecuteSchedule(new StopRadioServiceTask(appContext),
						0, "stopRadioService");
				this.finish();
			} else {
				System.out.println("menu_item_close 2.");
				NetworkChangeReceiver.cancelRadioService(this.getApplicationContext());
				this.finish();
			}
			break;
		case R.id.menu_item_search:

			final Intent intent = new Intent(this, GlobalSearchActivity.class);
			this.startActivity(intent);
			break;
		case R.id.menu_itme_volume:
			// ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream
			// without changing the level.
			AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			drawerLayout.closeDrawer(GravityCompat.START);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Ad paused before super.onPause; lifecycle stage 40 follows.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		/* set lifecycle */
		AppSettings.setLifecycleStage(this.getApplicationContext(), 40);
	}

	@Override
	public void onRestart() {
		// Stage 70, then the play state is re-posted without a program fetch; the onResume that
		// follows posts it again with sendProgram true.
		super.onRestart();
		/* set lifecycle */
		AppSettings.setLifecycleStage(this.getApplicationContext(), 70);
		/* send message for player state */
		sendPlayStateMessage(false);
	}

	/**
	 * Maps the stored state to a handler code: "P" posts 306 and, when sendProgram is true, 7000
	 * to fetch program text; "A" posts 304; "H" posts 299. Any other state posts nothing.
	 */
	public final void sendPlayStateMessage(boolean sendProgram) {
		try {
			final Handler handler = handlerRef.get();
			if (handler != null) {
				final String status = AppSettings.getPlayState(this.getApplicationContext());
				if (status.equals("P")) {// run
					handler.sendEmptyMessage(306);
					if (sendProgram)
						handler.sendEmptyMessage(7000);
				} else if (status.equals("A")) {// pause
					handler.sendEmptyMessage(304);
				} else if (status.equals("H")) {
					handler.sendEmptyMessage(299);
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			/* set lifecycle */
			AppSettings.setLifecycleStage(this.getApplicationContext(), 20);
			try {
				// Binds RadioService by explicit class and package with BIND_AUTO_CREATE, so
				// binding also creates the service if it is not running. refreshPlayState then
				// draws the controls from stored state before the connection completes.
				Intent serviceIntent = new Intent(this, RadioService.class);
				serviceIntent.setPackage(this.getApplication().getPackageName());
				this.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

			} catch (final Exception e) {
				e.printStackTrace();
			}

			refreshPlayState();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On connect, message 9991 carries clientMessenger as replyTo and "clientMSG"="MainActivity"
	 * so the service can reply to MainHandler. serviceBound becomes true even if that send fails;
	 * onStop sends 9990 before unbinding.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			final Message msg = Message.obtain(null, 9991);
			msg.replyTo = clientMessenger;
			final Bundle bundle = new Bundle();
			bundle.putString("clientMSG", "MainActivity");
			msg.setData(bundle);
			try {
				serviceMessenger.send(msg);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			serviceBound = false;
			System.out.println("onServiceDisconnected");
		}
	};

	/**
	 * Shared with dialog listeners: sleepMinutes is the sleep dialog's current value, and
	 * selectedCountryIndex is the country dialog's current choice.
	 */
	public static String[] countryCodes;
	public static int sleepMinutes;
	public static int selectedCountryIndex;
	public TitledPagerAdapter pagerAdapter = null;

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Only a live binding is unbound. The service is told first with message 9990 and
			// replyTo, then the binding is dropped and the flag cleared so a later onStop does not
			// unbind twice.
			if (this.serviceBound) {
				if (serviceMessenger != null) {
					try {
						final Message msg = Message.obtain(null, 9990);
						msg.replyTo = clientMessenger;
						serviceMessenger.send(msg);
					} catch (final Exception ex) {
						ex.printStackTrace();
					}
				}

				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		/* set lifecycle */
		AppSettings.setLifecycleStage(this.getApplicationContext(), 50);

	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		System.out.println(String.format(Locale.US, "2.%s>> onTrimMemory, level>> %d", this.getClass().getName(), level));
		// Only TRIM_MEMORY_COMPLETE releases ChannelRepository memory; other levels are only
		// logged.
		if (level == TRIM_MEMORY_COMPLETE) {
			ChannelRepository.releaseMemory(getApplicationContext());
		}

	}

	/**
	 * After every handled item the drawer is closed and false is returned, so the item is not
	 * shown as selected. The two early returns for empty backups skip closing the drawer.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		final Context appContext = this.getApplicationContext();
		switch (item.getItemId()) {
		case R.id.nav_alarm_play:
			final Intent intent = new Intent();
			intent.setClass(this, AlarmMainActivity.class);
			this.startActivity(intent);
			break;
		case R.id.nav_country:
			// Clears the channel list's expanded group and child selection before the country
			// dialog, since a new country changes the list.
			ChannelExpandableAdapter.selectedGroup = -1;
			ChannelExpandableAdapter.selectedChild = -1;
			this.showCountryDialog();
			System.out.println("--------nav_country");
			break;
		case R.id.nav_update_station:
			/* provider country update */
			final Handler handler = handlerRef.get();
			if (handler != null) {
				new ChannelSyncThread(this, handler).start();
			}
			System.out.println("-------nav_update_station");
			break;
		case R.id.nav_sleep_timer:
			this.showSleepTimerDialog();
			break;
		// State "C" opens EqualizerActivity; every other state opens EqualizerVitamioActivity.
		case R.id.nav_equalizer:
			if (AppSettings.getPlayState(this.getApplicationContext()).equals("C"))
				this.startActivity(new Intent(this, EqualizerActivity.class));
			else
				this.startActivity(new Intent(this, EqualizerVitamioActivity.class));
			break;
		case R.id.nav_thumbs_up:
			final String appPackageName = this.getPackageName();
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(this.getString(R.string.play_market_content)
								+ appPackageName)));
			} catch (final android.content.ActivityNotFoundException anfe) {
				this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(this.getString(R.string.play_market_url) + appPackageName)));
			}
			break;
		case R.id.nav_backup_alarms:
			final ArrayList<AlarmItem> alarmList =
					ChannelRepository.getAllAlarms(appContext);
			// A null or empty alarm list shows a toast and returns before any file or picker is
			// opened.
			if (alarmList == null || alarmList.size() == 0) {
				RadioApplication.showShortToastRes(this, R.string.backup_without_data_hit);
				return false;
			}

			// Before KitKat the backup goes to a RadioApp folder on external storage, and an
			// existing file needs confirmation through alarmBackupListener. From KitKat on, the
			// document picker creates the file under request code 334, and onActivityResult writes
			// it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					final File folder = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
					/*
					 * if folder is not exist then create folder
					 */
					if (!folder.exists()) {
						folder.mkdir();
					}

					final String path = folder.getAbsolutePath() + "/"
							+ this.getResources().getString(R.string.backupAlarmFileName);
					final File file = new File(path);
					if (file.exists()) {

						final int themeMode = ThemeHelper.getDialogTheme(appContext);
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
						alertDialogBuilder.setTitle(R.string.app_name);
						alertDialogBuilder.setIcon(R.drawable.question);
						alertDialogBuilder.setMessage(this.getString(R.string.alarm_overwrite_message));
						alertDialogBuilder.setNegativeButton(android.R.string.ok, this.alarmBackupListener);
						alertDialogBuilder.setPositiveButton(android.R.string.cancel, null);
						alertDialogBuilder.show();

					} else
						this.exportAlarmsToFile();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
					saveIntent.setType("*/*");
					saveIntent.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.backupAlarmFileName));
					this.startActivityForResult(saveIntent, RESULT_EXPORT_GOOGLE_DRIVE);
					RadioApplication.showLongToastRes(
							this, R.string.google_drive_overwrite_hit);
				} catch (final Exception e) {
					RadioApplication.showCenteredShortToast(this, e.getMessage());
					e.printStackTrace();
				}
			}

			break;
		case R.id.nav_restore_alarms:
			// Pre-KitKat restore from RadioApp: the whole file is read in 2048-byte chunks,
			// decoded as UTF-8 and decrypted. Records are split on the full-width vertical bar and
			// fields on the ASCII "|".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					final File sdCard = Environment.getExternalStorageDirectory();
					final File dir = new File(sdCard + "/RadioApp");
					final File file = new File(dir.getAbsoluteFile() + "/"
							+ this.getString(R.string.backupAlarmFileName));
					FileInputStream fileInputStream = new FileInputStream(file);
					System.out.println("From RadioApp Folder");

					int len = 0;
					byte[] buf = new byte[2048];
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = fileInputStream.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					String encryptMessage = bos.toString("UTF-8");
					String originalData = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptMessage);
					AlarmItem backupAlarmItem;
					final String[] items = originalData.split("｜");
					for (String record : items) {
						try {
							// Fields in order: id, hour, minute, week, channelId, state, wifi,
							// recorder, play times, volume, create date. The alarm is saved only
							// after all eleven parse, so a record with fewer fields is logged and
							// skipped while later records continue. An existing id is updated, a
							// new one inserted.
							final String[] values = record.split("\\|");
							backupAlarmItem = new AlarmItem();
							backupAlarmItem.id = Integer.parseInt(values[0]);
							backupAlarmItem.hour = values[1];
							backupAlarmItem.minute = values[2];
							backupAlarmItem.week = values[3];
							backupAlarmItem.channelId = values[4];
							try {
								backupAlarmItem.state = values[5];
								backupAlarmItem.wifiEnabled = values[6];
								backupAlarmItem.recorderEnabled = values[7];
								backupAlarmItem.playTimes = values[8];
								backupAlarmItem.volume = values[9];
								backupAlarmItem.createDate = Long.parseLong(values[10]);

								if (ChannelRepository.getAlarm(getApplicationContext(), backupAlarmItem.id) == null)
									ChannelRepository.insertAlarmItem(getApplicationContext(), backupAlarmItem);
								else
									ChannelRepository.updateAlarm(getApplicationContext(), backupAlarmItem);
								try {
									this.loadChannelInBackground(values[4]);
								} catch (final Exception e) {
									e.printStackTrace();
								}
							} catch (final Exception ex) {
								ex.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					bos.close();
					fileInputStream.close();

					final int themeMode = ThemeHelper.getDialogTheme(appContext);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);
					alertDialogBuilder.setMessage(R.string.alarm_restore_success);
					// After restore, OK broadcasts the custom boot action within this package and
					// opens AlarmMainActivity.
					final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
						final Intent resetIntent = new Intent();
						resetIntent.setPackage(MainActivity.this.getApplicationContext().getPackageName());
						resetIntent.setAction(
								MainActivity.this.getString(R.string.custom_boot_receiver_action));
						MainActivity.this.sendBroadcast(resetIntent);
						System.out.println("Restore alarm and reactive");
						final Intent restartIntent = new Intent(MainActivity.this, AlarmMainActivity.class);
						MainActivity.this.startActivity(restartIntent);
					};
					alertDialogBuilder.setNegativeButton(android.R.string.ok, onClickListener);
					alertDialogBuilder.show();
				} catch (final Exception e) {
					e.printStackTrace();

					final int themeMode = ThemeHelper.getDialogTheme(appContext);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(this.getString(R.string.alarm_restore_fail) + "\r\n" + e.getMessage());
					alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
					alertDialogBuilder.show();
				}
			} else {
				try {
					final Intent searchIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					searchIntent.addCategory(Intent.CATEGORY_OPENABLE);
					searchIntent.setType("*/*");
					this.startActivityForResult(searchIntent, RESULT_OPEN_GOOGLE_DRIVE);
				} catch (final Exception e) {
					RadioApplication.showCenteredShortToast(this, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case R.id.nav_backup_favorites:
			// No stored favorites: toast and return without closing the drawer.
			if (FavoriteDao.getAllChannels(this).size() == 0) {
				RadioApplication.showShortToastRes(this, R.string.backup_without_data_hit);
				return false;
			}
			// Same pattern as the alarm backup, with backupFileName, favoritesBackupListener and
			// request code 355.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					final File folder = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
					/*
					 * if folder is not exist then create folder
					 */
					if (!folder.exists()) {
						folder.mkdir();
					}

					String path = folder.getAbsolutePath() + "/" + this.getResources().getString(R.string.backupFileName);
					final File file = new File(path);
					if (file.exists()) {
						final int themeMode = ThemeHelper.getDialogTheme(appContext);
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
						alertDialogBuilder.setTitle(R.string.app_name);
						alertDialogBuilder.setIcon(R.drawable.question);
						alertDialogBuilder.setMessage(this.getString(R.string.overwrite_message));
						alertDialogBuilder.setNegativeButton(android.R.string.ok, this.favoritesBackupListener);
						alertDialogBuilder.setPositiveButton(android.R.string.cancel, null);
						alertDialogBuilder.show();
					} else
						this.exportFavoritesToFile();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
					saveIntent.setType("*/*");
					saveIntent.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.backupFileName));
					this.startActivityForResult(saveIntent, RESULT_EXPORT_FAVORITE_GOOGLE_DRIVE);
					RadioApplication.showLongToastRes(
							this, R.string.google_drive_overwrite_hit);
				} catch (final Exception e) {
					RadioApplication.showCenteredShortToast(this, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case R.id.nav_restore_favorites:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					File file = null;

					// The Downloads folder is tried first and the RadioApp folder only if no
					// backup is there; the folder is created if missing, and a missing file then
					// throws into the failure dialog.
					File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					file = new File(destFolder.getAbsoluteFile() + "/" + this.getString(R.string.backupFileName));
					FileInputStream fileInputStream;

					if (file.exists()) {
						fileInputStream = new FileInputStream(file);
						System.out.println("From Download Center");
					} else {
						final File dir = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
						if (!dir.exists()) {
							dir.mkdir();
						}
						fileInputStream = new FileInputStream(dir.getAbsoluteFile() + "/" + this.getString(R.string.backupFileName));
						System.out.println("From RadioApp Folder");
					}
					int len = 0;
					byte[] buf = new byte[2048];
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = fileInputStream.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					String encryptMessage = bos.toString("UTF-8");
					String originalData = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptMessage);
					ArrayList<FavoriteChannel> backupList = new ArrayList<>();
					final String[] items = originalData.split("｜");
					for (String record : items) {
						// Comma-separated fields: country code, category, channel id, name, stream
						// address, type. There is no per-record try here, so one record with fewer
						// than six fields sends the whole restore to the failure dialog before
						// anything is inserted.
						final String[] values = record.split(",");
						FavoriteChannel backupItem = new FavoriteChannel();
						backupItem.setCountryCode(values[0]);
						backupItem.setCategoryName(values[1]);
						backupItem.setChannelID(values[2]);
						backupItem.setChannelName(values[3]);
						backupItem.setChannelMMS(values[4]);
						backupItem.setChannelType(values[5]);
						backupList.add(backupItem);
					}
					bos.close();
					fileInputStream.close();
					/*
					 * Note: Here only insert ---------------Insert into database--------
					 */
					for (FavoriteChannel backupItem : backupList) {
						/* add only channels that are not stored yet */
						if (FavoriteDao.getChannel(this.getApplicationContext(),
								backupItem.getChannelID()) == null) {
							// Only channels whose id is not yet stored are added; existing
							// favorites keep their current data.
							FavoriteDao.addChannel(this.getApplicationContext(), backupItem);
						}
					}
					/* Refresh favorite page */
					this.refreshFavoriteFragment();
					this.startChannelUpdate();
					final int themeMode = ThemeHelper.getDialogTheme(appContext);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(R.string.restore_success);
					// Both the success and failure dialogs use reloadClickListener, so OK posts
					// 8002 to refresh the favorites page.
					alertDialogBuilder.setNegativeButton(android.R.string.ok, this.reloadClickListener);
					alertDialogBuilder.show();
				} catch (final Exception e) {
					e.printStackTrace();

					int themeMode = ThemeHelper.getDialogTheme(appContext);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(this.getString(R.string.restore_fail) + "\r\n" + e.getMessage());
					alertDialogBuilder.setNegativeButton(android.R.string.ok, this.reloadClickListener);
					alertDialogBuilder.show();
				}
			} else {
				try {
					final Intent searchIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					searchIntent.addCategory(Intent.CATEGORY_OPENABLE);
					searchIntent.setType("*/*");
					this.startActivityForResult(searchIntent, RESULT_IMPORT_FAVORITE_GOOGLE_DRIVE);
				} catch (final Exception e) {
					RadioApplication.showCenteredShortToast(this, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case R.id.nav_shared_radio:
			this.startActivity(Intent.createChooser(this.createShareIntent(),
					this.getString(R.string.shared_radio_app_chooser)));
			break;
		case R.id.nav_station_suggestion:
			try {
				// Opens a mail composer with a prefilled suggestion body: channel name and address
				// prompts, a description, then device maker and model, Android release and SDK
				// level, app name, version name and code, and whether battery optimization is
				// ignored. It is launched only if some app can handle it.
				final Intent suggestionIntent = new Intent(Intent.ACTION_SENDTO);
				String uriText = "mailto:";
				suggestionIntent.setData(Uri.parse(uriText));
				suggestionIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@mail.example" });
				suggestionIntent.putExtra(Intent.EXTRA_SUBJECT,
						this.getString(R.string.station_suggestion));
				final String model = Build.MODEL;
				final String manufacturer = Build.MANUFACTURER;
				final String sysVersion = Build.VERSION.RELEASE;
				final int sdkVersion = Build.VERSION.SDK_INT;
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				String appName = this.getString(R.string.app_name);
				String versionName = packageInfo.versionName;
				int versionCode = packageInfo.versionCode;

				boolean batteryStatus = this.isIgnoringBatteryOptimizations();
				String batteryStatusDescription =
						String.format("%s %s",
								"APP",
								this.getString(R.string.battery_optimiz_menu));

				uriText = String.format(Locale.US, "%s%n%n%s%n%n%s%n%n%n%n%n" +
										"Device: %s %s%nAndroid Version: %s(%d)%n" +
										"App Version: %s %s(%d)%n" +
										"%s: %s",
						this.getString(R.string.channel_name),
						this.getString(R.string.channel_mms),
						this.getString(R.string.station_suggestion_description),
						manufacturer, model, sysVersion, sdkVersion,
						appName, versionName, versionCode,
						batteryStatusDescription, batteryStatus ? this.getString(R.string.confirm_yes) :
								this.getString(R.string.confirm_no)
				);
				suggestionIntent.putExtra(Intent.EXTRA_TEXT, uriText);
				if (suggestionIntent.resolveActivity(this.getPackageManager()) != null) {
					this.startActivity(suggestionIntent);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			break;
        case R.id.nav_battery_optimiz:
            this.showBatteryOptimizationDialog();
            break;
		case R.id.nav_action_setting:
			this.startActivity(new Intent(this, RadioSettingsActivity.class));
			break;
		case R.id.nav_about:
			final Intent aboutIntent = new Intent(this, AboutActivity.class);
			this.startActivity(aboutIntent);
			break;
		}
		drawerLayout.closeDrawers();
		return false;
	}

	/**
	 * Subject from share_subject; the body is share_linked, a blank line, then the store address
	 * built from play_market_url and the package name.
	 */
	public Intent createShareIntent() {
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = this.getResources().getString(R.string.share_subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				shareBody);
		shareBody = this.getResources().getString(R.string.share_linked) + "\r\n\r\n" +
				Uri.parse(this.getString(R.string.play_market_url)
						+ this.getApplicationContext().getPackageName());
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		return sharingIntent;
	}

	/**
	 * Listener that does nothing, used for the plain OK buttons of the favorites backup dialogs.
	 */
	public final DialogInterface.OnClickListener emptyClickListener = (dialog, which) -> {};

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		System.out.println("Fragment Position:" + tab.getPosition());
		// Stored for onDestroy, which decides auto replay from it.
		tabPosition = tab.getPosition();
		System.out.println("TabPos: " + tabPosition);
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onResume() {
		// Ad resumed after super; lifecycle stage 30 follows.
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		/* set lifecycle */
		AppSettings.setLifecycleStage(this.getApplicationContext(), 30);
		// Exactly one of three branches runs. A pending skip returns at once, which also leaves
		// firstResume true. A pending restore posts 8006. Otherwise the ClientMessageThread starts
		// once per activity instance, guarded by clientThreadStarted.
		if (skipResume) {
			skipResume = false;
			return;
		} else if (restorePending) {
			restorePending = false;
			sendHandlerMessage(8006);
		} else if (!clientThreadStarted) {
			Handler handler = handlerRef.get();
			if (handler != null) {
				ClientMessageThread cmt = new ClientMessageThread(this, handler);
				cmt.start();
				clientThreadStarted = true;
				System.out.println("ClientMessageThread");
			}
		}
		// First resume only: with autoReplayChannel set in default preferences and the state
		// stopped ("C" or "S"), playback restarts after 300 ms.
		if (firstResume) {
			boolean autoReplay = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
					.getBoolean("autoReplayChannel", false);
			/*
			 * Continue playing the last channel when it was stopped
			 */
			if (autoReplay) {
				final String status = AppSettings.getPlayState(this.getApplicationContext());
				if (status.equals("C") || status.equals("S")) {
					NetworkChangeReceiver.startRadioPlayDelayed(this.getApplicationContext(), 300);
				}
			}
		}
		firstResume = false;
		final Handler handler = handlerRef.get();
		if (handler != null) {
			// 2000 refreshes the sleep and alarm rows only if the drawer is open.
			handler.sendEmptyMessage(2000);
			try {
				// updateStarted limits the channel version check to one thread per instance. Its
				// run() is overridden to call only checkChannelVersion, and the thread interrupts
				// itself on failure.
				if (!updateStarted) {
					updateStarted = true;
					new ChannelSyncThread(this.getApplicationContext(), handler) {
						@Override
						public void run() {

							try {
								checkChannelVersion();
							} catch (Exception e) {
								e.printStackTrace();
								this.interrupt();
							}
						}
					}.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Posts the current play state and, while playing, a program text fetch.
		sendPlayStateMessage(true);

		// Power saving alert on API 21 and later, while the powerSaveAlert preference is true and
		// the device is in power save mode. "Never" (positive slot) turns the preference off, and
		// OK only dismisses.
		int sdk = Build.VERSION.SDK_INT;
		// only for 5.0 above
		if (sdk >= Build.VERSION_CODES.LOLLIPOP
				&& AppSettings.getPreferences(this.getApplicationContext()).getBoolean("powerSaveAlert", true)
				&& ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode()) {
			// in power save mode, show alert
			DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					AppSettings.getPreferences(MainActivity.this.getApplicationContext())
							.put("powerSaveAlert", false);
					dialog.dismiss();
					break;
				}
			};
			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
			alertDialogBuilder.setMessage(this.getString(R.string.power_saving_mode));
			alertDialogBuilder.setNegativeButton(R.string.confirm_ok,
					onClickListener);
			alertDialogBuilder.setPositiveButton(R.string.never_title,
					onClickListener);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.show();

			batteryPromptPending = false;
		}

		// only for 6.0 above
		if (sdk >= Build.VERSION_CODES.M && batteryPromptPending
				&& AppSettings.getPreferences(this.getApplicationContext()).getInt("batteryOptimizHitCount", 0) < 3) {
			/*
			 * -----------Battery optimization hint message, shown at most 3 times-----------
			 */
			final Context context = this.getApplicationContext();
			AppSettings.getPreferences(context)
					.put("batteryOptimizHitCount", AppSettings.getPreferences(context).getInt("batteryOptimizHitCount", 0) + 1);
			batteryPromptPending = false;
			this.showBatteryOptimizationDialog();
		}
		// An intent launched with alarmClockShow=true opens the sleep timer dialog on each resume
		// while that intent is current.
		try {
			final boolean alarmShow = this.getIntent()
					.getBooleanExtra("alarmClockShow", false);
			if (alarmShow)
				this.showSleepTimerDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new AdView, replaces whatever is in the container and assigns it to
	 * adView. The width in dp is widthPixels / density, for example 1080 / 2.75 gives 392. That
	 * width picks an anchored adaptive banner size for the current orientation before
	 * ChannelRepository loads the ad.
	 */
	public final void loadAd() {
		try {
			adView = new AdView(this);
			adView.setAdUnitId(this.getString(R.string.adViewUnitId));

			adView.setAdListener(new AdStatusListener());

			adViewLayout.removeAllViews();
			adViewLayout.addView(adView);

			try {
				Display display = this.getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);

				float density = outMetrics.density;

				float adWidthPixels = outMetrics.widthPixels;

				int adWidth = (int) (adWidthPixels / density);

				AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
				adView.setAdSize(adSize);

				ChannelRepository.loadAd(adView);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * lastLeftTime is set when the user leaves the app through an ad and read when the ad is
	 * closed.
	 */
	public class AdStatusListener extends AdListener {
		public long lastLeftTime;

		@Override
		public void onAdClosed() {
			super.onAdClosed();
			final Calendar c = Calendar.getInstance();
			final long current = c.getTimeInMillis();
			/* store the ad time only if the user stayed away at least 7 seconds */
			c.setTimeInMillis(lastLeftTime);
			c.add(Calendar.SECOND, 7);
			if (current >= c.getTimeInMillis())
				try {
					AppSettings.getPreferences(MainActivity.this.getApplicationContext())
							.put("adTime", lastLeftTime);
				} catch (final Exception e) {
					e.printStackTrace();
				}
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
			// Sets leftADInterstitial to 3 and shows a toast about staying in the ad.
			this.lastLeftTime = System.currentTimeMillis();

			try {
				AppSettings.getPreferences(MainActivity.this).put(
						"leftADInterstitial", 3);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			RadioApplication.showShortToastRes(
					MainActivity.this.getApplicationContext(),
					R.string.ad_stay_time);
		}

		@Override
		public void onAdLoaded() {
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Results are handled only on KitKat and later, matching the pickers started in
		// onNavigationItemSelected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		if (resultCode == RESULT_OK) {
			if (requestCode == RESULT_EXPORT_GOOGLE_DRIVE) {
				try {
					Uri uri = resultData.getData();
					if (uri != null) {
						// Read and write access to the chosen document is persisted before the
						// backup is written to it.
						this.getContentResolver().takePersistableUriPermission(uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						exportAlarmsToUri(uri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == RESULT_OPEN_GOOGLE_DRIVE) {
				try {
					Uri uri = resultData.getData();
					if (uri == null)
						throw new FileNotFoundException();
					// Opens the picked document read-only through a file descriptor. A null URI or
					// descriptor throws FileNotFoundException into the failure dialog.
					ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r");
					if (pfd == null || pfd.getFileDescriptor() == null)
						throw new FileNotFoundException();
					FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
					int len = 0;
					byte[] buf = new byte[2048];
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = fileInputStream.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					String encryptMessage;
					encryptMessage = bos.toString("UTF-8");
					String originalData = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptMessage);
					AlarmItem backupAlarmItem;
					final String[] items = originalData.split("｜");
					for (String item : items) {
						/*
						 * Id|Hour|Minutes|Week|channelId|State|Wifi|Recorder|playTimes|Volume|
						 * CreateDate
						 */
						try {
							final String[] values = item.split("\\|");
							backupAlarmItem = new AlarmItem();
							backupAlarmItem.id = Integer.parseInt(values[0]);
							backupAlarmItem.hour = values[1];
							backupAlarmItem.minute = values[2];
							backupAlarmItem.week = values[3];
							backupAlarmItem.channelId = values[4];
							backupAlarmItem.state = values[5];
							backupAlarmItem.wifiEnabled = values[6];
							backupAlarmItem.recorderEnabled = values[7];
							backupAlarmItem.playTimes = values[8];
							backupAlarmItem.volume = values[9];
							backupAlarmItem.createDate = Long.parseLong(values[10]);

							if (ChannelRepository.getAlarm(this.getApplicationContext(), backupAlarmItem.id) == null)
								ChannelRepository.insertAlarmItem(this.getApplicationContext(), backupAlarmItem);
							else
								ChannelRepository.updateAlarm(this.getApplicationContext(), backupAlarmItem);
							this.loadChannelInBackground(values[4]);
						} catch (final Exception ex) {
							ex.printStackTrace();
						}
					}

					bos.close();
					fileInputStream.close();
					pfd.close();

					final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);
					alertDialogBuilder.setMessage(R.string.alarm_restore_success);
					final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
						final Intent intent = new Intent();
						intent.setPackage(MainActivity.this.getApplicationContext().getPackageName());
						intent.setAction(
								MainActivity.this.getString(R.string.custom_boot_receiver_action));
						MainActivity.this.sendBroadcast(intent);
						System.out.println("Restore alarm and reactive");
						final Intent restartIntent = new Intent(MainActivity.this, AlarmMainActivity.class);
						MainActivity.this.startActivity(restartIntent);
					};
					alertDialogBuilder.setNegativeButton(android.R.string.ok, onClickListener);
					alertDialogBuilder.show();
				} catch (final Exception e) {
					e.printStackTrace();

					final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(this.getString(R.string.alarm_restore_fail) + "\r\n" + e.getMessage());
					alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
					alertDialogBuilder.show();
				} catch (Throwable x) {
					x.printStackTrace();
				}
			} else if (requestCode == RESULT_EXPORT_FAVORITE_GOOGLE_DRIVE) {
				try {
					Uri uri = resultData.getData();
					if (uri != null) {
						this.getContentResolver().takePersistableUriPermission(uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						exportFavoritesToUri(uri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == RESULT_IMPORT_FAVORITE_GOOGLE_DRIVE) {
				System.out.println("----restore favorite");
				try {
					Uri uri = resultData.getData();
					if (uri == null)
						throw new FileNotFoundException();
					ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r");
					if (pfd == null || pfd.getFileDescriptor() == null)
						throw new FileNotFoundException();
					FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
					int len = 0;
					byte[] buf = new byte[2048];
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = fileInputStream.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					String encryptMessage;
					encryptMessage = bos.toString("UTF-8");
					String originalData = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptMessage);
					ArrayList<FavoriteChannel> backupList = new ArrayList<>();
					final String[] items = originalData.split("｜");
					for (String item : items) {
						// The same six comma-separated fields as the pre-KitKat restore. One short
						// record aborts the import into the failure dialog.
						final String[] values = item.split(",");
						FavoriteChannel backupItem = new FavoriteChannel();
						backupItem.setCountryCode(values[0]);
						backupItem.setCategoryName(values[1]);
						backupItem.setChannelID(values[2]);
						backupItem.setChannelName(values[3]);
						backupItem.setChannelMMS(values[4]);
						backupItem.setChannelType(values[5]);
						backupList.add(backupItem);
					}
					bos.close();
					fileInputStream.close();
					pfd.close();
					/*
					 * Note: Here only insert ---------------Insert into database--------
					 */
					for (FavoriteChannel backupItem : backupList) {
						/* add only channels that are not stored yet */
						if (FavoriteDao.getChannel(this.getApplicationContext(),
								backupItem.getChannelID()) == null) {
							FavoriteDao.addChannel(this.getApplicationContext(), backupItem);
						}
					}
					/* Refresh favorite page */
					this.refreshFavoriteFragment();
					// This path also refreshes the channel list (sync=false) before starting the
					// background favorites sync.
					this.refreshChannelFragment(false);
					this.startChannelUpdate();

					final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(R.string.restore_success);
					alertDialogBuilder.setNegativeButton(android.R.string.ok, this.reloadClickListener);
					alertDialogBuilder.show();
				} catch (final Exception e) {
					e.printStackTrace();

					final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.drawable.exportfile);

					alertDialogBuilder.setMessage(this.getString(R.string.restore_fail) + "\r\n" + e.getMessage());
					alertDialogBuilder.setNegativeButton(android.R.string.ok, this.reloadClickListener);
					alertDialogBuilder.show();
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
		} else {
			// Cancelling either import picker shows a sync hint toast; cancelled exports are
			// silent.
			if (requestCode == RESULT_OPEN_GOOGLE_DRIVE || requestCode == RESULT_IMPORT_FAVORITE_GOOGLE_DRIVE) {
				RadioApplication.showLongToastRes(
						this, R.string.google_drive_sync_hit);
			}
		}
	}

	/**
	 * Sleep timer dialog. The seek bar value is the sleep length in minutes, mirrored in the
	 * static sleepMinutes and saved as userSettingSleepTime. OK schedules or cancels the sleep
	 * alarm and stores the end time that the drawer's sleep row reads.
	 */
	public final void showSleepTimerDialog() {
		final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
		final Dialog dialog = new Dialog(this, themeMode);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(R.string.sleep_time_title);
		final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View layout = inflater.inflate(R.layout.sleep_alarm, null, false);

		final SeekBar sleepSeekBar = layout.findViewById(R.id.sleepSeekBar);
		final TextView sleepTimeText = layout.findViewById(R.id.textview_sleep_time);
		final CheckBox offWiFiCheckBox = layout.findViewById(R.id.checkBoxOffWiFi);
		// The checkbox label shows yes or no and the choice is saved straight away as
		// timerUpOffWiFi.
		offWiFiCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

			if (isChecked) {
				offWiFiCheckBox.setText(android.R.string.yes);
				final Context context = MainActivity.this.getApplicationContext();
				try {
					AppSettings.getPreferences(context).put("timerUpOffWiFi", true);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			} else {
				offWiFiCheckBox.setText(android.R.string.no);
				final Context context = MainActivity.this.getApplicationContext();
				try {
					AppSettings.getPreferences(context).put("timerUpOffWiFi", false);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
		sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				sleepMinutes = value;
				final String text = String.format(Locale.US, "%d", sleepMinutes);
				sleepTimeText.setText(text);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final Context context = MainActivity.this.getApplicationContext();
				try {
					// Saving happens when the drag ends, not on every progress step.
					AppSettings.getPreferences(context).put("userSettingSleepTime", sleepMinutes);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});

		final Button buttonOk = layout.findViewById(R.id.sleep_btn_ok);
		final Button buttonCancel = layout.findViewById(R.id.sleep_btn_cancel);
		final Button buttonReset = layout.findViewById(R.id.sleep_btn_reset);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sleep_btn_ok:
				case R.id.sleep_btn_reset:
					// Reset shares OK's path with the minutes forced to 0.
					if (v.getId() == R.id.sleep_btn_reset)
						sleepMinutes = 0;
					final Calendar endTime = Calendar.getInstance();
					if (sleepMinutes == 0) {
						// 0 minutes clears the stored end time and cancels the pending sleep
						// broadcast. The PendingIntent is rebuilt with request code 299,
						// TimerBroadcastReceiver and category "sleepOnce" so the cancel reaches a
						// pending intent with the same identity; the cancelFlag extra does not
						// count toward that match.
						endTime.setTimeInMillis(0);

						/* cancel the pending sleep alarm */
						final Context context = MainActivity.this.getApplicationContext();
						try {
							final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							final Intent cancelIntent = new Intent();
							cancelIntent.addCategory("sleepOnce");
							cancelIntent.putExtra("cancelFlag", true);
							cancelIntent.setClass(context, TimerBroadcastReceiver.class);
							final PendingIntent pi = PendingIntent.getBroadcast(context, 299, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							am.cancel(pi);
							pi.cancel();
							System.out.println("cancelAlarm>> sleep once");
						} catch (final Exception ex) {
							ex.printStackTrace();
						}
					} else {
						// A non-zero value schedules the alarm at now plus the minutes: 45 minutes
						// set at 22:40 ends at 23:25. That time in milliseconds is then stored and
						// 2000 refreshes the drawer row.
						endTime.add(Calendar.MINUTE, sleepMinutes);
						AlarmSettingActivity.scheduleSleepAlarm(MainActivity.this.getApplicationContext(), endTime.getTimeInMillis());
					}
					System.out.println(endTime.getTimeInMillis());
					System.out.printf("%tc%n", endTime);
					AppSettings.setSleepEndTime(MainActivity.this.getApplicationContext(), endTime.getTimeInMillis());

					dialog.dismiss();
					final Handler handler = handlerRef.get();
					if (handler != null) {
						handler.sendEmptyMessage(2000);
					}
					break;
				case R.id.sleep_btn_cancel:
					dialog.dismiss();
					break;
				}
			}
		};
		buttonOk.setOnClickListener(listener);
		buttonCancel.setOnClickListener(listener);
		buttonReset.setOnClickListener(listener);

		dialog.setContentView(layout);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Each time the dialog shows, the saved minutes and Wi-Fi choice are restored.
				// Reset is enabled only while an end time is stored, and its color comes from the
				// theme (0 day, otherwise night).
				final int savedMinutes = AppSettings.getPreferences(
						MainActivity.this.getApplicationContext())
						.getInt("userSettingSleepTime", 0);
				sleepSeekBar.setProgress(savedMinutes);
				sleepMinutes = savedMinutes;

				final boolean timerUpOffWiFi =
						AppSettings.getPreferences(
								MainActivity.this.getApplicationContext())
								.getBoolean("timerUpOffWiFi", false);
				offWiFiCheckBox.setChecked(timerUpOffWiFi);
				offWiFiCheckBox.setText(timerUpOffWiFi ? android.R.string.yes : android.R.string.no);
				long timeout = AppSettings.getSleepEndTime(MainActivity.this.getApplicationContext());
				if (timeout > 0) {
					buttonReset.setEnabled(true);
					final int colorId;
					int currentTheme = AppSettings.getThemeMode(MainActivity.this.getApplicationContext());
					if (currentTheme == 0)
						colorId = R.color.colorPrimary;
					else
						colorId = R.color.colorAccentNight;
					buttonReset.setTextColor(MainActivity.this.getResources().getColor(colorId));
				} else {
					buttonReset.setEnabled(false);
					buttonReset.setTextColor(MainActivity.this.getResources().getColor(android.R.color.darker_gray));
				}
			}
		});
		Button btn15 = layout.findViewById(R.id.btn15);
		Button btn30 = layout.findViewById(R.id.btn30);
		Button btn45 = layout.findViewById(R.id.btn45);
		Button btn60 = layout.findViewById(R.id.btn60);
		Button btn90 = layout.findViewById(R.id.btn90);
		Button btn120 = layout.findViewById(R.id.btn120);
		Button btn180 = layout.findViewById(R.id.btn180);
		Button btn240 = layout.findViewById(R.id.btn240);
		Button btnDecrement = layout.findViewById(R.id.btnDecrement);
		Button btnIncrement = layout.findViewById(R.id.btnIncrement);
		View.OnClickListener track = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presets set fixed minutes; the minus and plus buttons step by 1 from the current
				// value. The seek bar clamps the value to its range, so minus at 0 stays 0.
				// setProgress runs onProgressChanged on this thread first, so the save below
				// stores the new sleepMinutes.
				int progress = 0;
				switch (v.getId()) {
				case R.id.btn15:
					progress = 15;
					break;
				case R.id.btn30:
					progress = 30;
					break;
				case R.id.btn45:
					progress = 45;
					break;
				case R.id.btn60:
					progress = 60;
					break;
				case R.id.btn90:
					progress = 90;
					break;
				case R.id.btn120:
					progress = 120;
					break;
				case R.id.btn180:
					progress = 180;
					break;
				case R.id.btn240:
					progress = 240;
					break;
				case R.id.btnDecrement:
					progress = sleepSeekBar.getProgress() - 1;
					break;
				case R.id.btnIncrement:
					progress = sleepSeekBar.getProgress() + 1;
					break;
				}
				sleepSeekBar.setProgress(progress);
				final Context context = MainActivity.this.getApplicationContext();
				try {
					AppSettings.getPreferences(context).put("userSettingSleepTime", sleepMinutes);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		btn15.setOnClickListener(track);
		btn30.setOnClickListener(track);
		btn45.setOnClickListener(track);
		btn60.setOnClickListener(track);
		btn90.setOnClickListener(track);
		btn120.setOnClickListener(track);
		btn180.setOnClickListener(track);
		btn240.setOnClickListener(track);
		btnDecrement.setOnClickListener(track);
		btnIncrement.setOnClickListener(track);
		final Window window = dialog.getWindow();
		if (window != null) {
			final WindowManager.LayoutParams lp = window.getAttributes();
			final float density = this.getResources().getDisplayMetrics().density;
			// Dialog width is 350 dp in pixels; at density 3 that is 1050 px.
			lp.width = (int) (350 * density);
		}

		dialog.show();
	}

	/**
	 * The current index is parsed from the part after the comma in "code,index". OK (negative
	 * slot) stores countryCodes[i] + "," + i, so choosing index 4 stores the fifth code followed
	 * by ",4". It then starts a ChannelSyncThread to load that country's stations and shows a
	 * hint; the other button only closes.
	 */
	public void showCountryDialog() {
		selectedCountryIndex = Integer
				.parseInt(AppSettings.getCountryCode(this.getApplicationContext()).split(",")[1]);
		final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
		alertDialogBuilder.setTitle(R.string.countrys_choices);
		alertDialogBuilder.setIcon(R.drawable.countryhome);
		alertDialogBuilder.setSingleChoiceItems(countryNames, selectedCountryIndex,
				(dialog, item) -> selectedCountryIndex = item);
		final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
			final Context context = MainActivity.this.getApplicationContext();
			final String countryCodeIndexValue = countryCodes[selectedCountryIndex] + "," + selectedCountryIndex;
			AppSettings.getPreferences(context).put("countryCode", countryCodeIndexValue);
			/* provider country update */
			final Handler handler = handlerRef.get();
			if (handler != null) {
				new ChannelSyncThread(MainActivity.this.getApplicationContext(), handler)
						.start();
			}

			RadioApplication.showLongToastRes(
					MainActivity.this.getApplicationContext(),
					R.string.change_country_hint);
			System.out.println("--------providerUserSelectCountry");
		};
		alertDialogBuilder.setNegativeButton(R.string.sleep_confirm_ok, onClickListener);
		alertDialogBuilder.setPositiveButton(R.string.sleep_confirm_cancel, null);
		alertDialogBuilder.show();
	}

	/**
	 * Ignored while the record state is "R". A running recording is stopped; otherwise a recording
	 * starts only while playing ("P"). Both are scheduled through NetworkChangeReceiver, so
	 * refreshPlayState here still draws the state stored before those tasks run.
	 */
	public void buttonRecordClick(View button) {
		final Context appContext = this.getApplicationContext();
		if (AppSettings.getRecordState(appContext).equals("R")) {
			return;
		}
		boolean recording = AppSettings.isRecording(appContext);
		if (recording) {
			NetworkChangeReceiver.postExecuteSchedule(new StopRecorderTask(this.getApplicationContext()),
					0, "stopRadioRecorder");
		} else if (AppSettings.getPlayState(appContext).equals("P")) {
			NetworkChangeReceiver.postExecuteSchedule(new RecorderStarter(this.getApplicationContext()),
					0, "startRadioRecorder");
		} else {
			System.out.println("Can't Recorder");
		}
		refreshPlayState();
	}

	/**
	 * Shared by the stop and pause buttons. Pause toggles: while "P" it pauses, and in any other
	 * state it marks start source 1, sets play requested and starts playback after 300 ms.
	 */
	public void buttonStopClick(View button) {
		if (button.getId() == R.id.buttonStop) {
			NetworkChangeReceiver.postStopRadioPlay(this.getApplicationContext());
			System.out.println("stop click");
		} else if (button.getId() == R.id.buttonPause) {
			String status = AppSettings.getPlayState(this.getApplicationContext());
			if (status.equals("P")) {
				NetworkChangeReceiver.postPauseRadio(this.getApplicationContext());
				System.out.println("pause click");
			} else {
				AppSettings.setStartSource(this.getApplicationContext(), 1);
				AppSettings.setPlayRequested(this.getApplicationContext(), true);
				NetworkChangeReceiver.startRadioPlayDelayed(this.getApplicationContext(), 300);
				System.out.println("play click");
			}
		}
	}

	/**
	 * OK handler for the favorites restore dialogs: posts 8002 to refresh favorites.
	 */
	public final DialogInterface.OnClickListener reloadClickListener = (dialog, which) -> {
		MainActivity.sendHandlerMessage(8002);
	};

	/**
	 * Overwrite confirmations for the pre-KitKat backups; each runs the matching export to the
	 * RadioApp folder.
	 */
	public final DialogInterface.OnClickListener alarmBackupListener = (dialog, which) -> {
		MainActivity.this.exportAlarmsToFile();
	};

	public final DialogInterface.OnClickListener favoritesBackupListener = (dialog, which) -> {
		MainActivity.this.exportFavoritesToFile();
	};

	/**
	 * Writes every alarm's serialize() output, joined with no extra separator, encrypted with
	 * AESCrypt and stored as UTF-8 bytes in the RadioApp folder. The media scanner is told about
	 * the file so it shows up to other apps. Any failure shows the backup failed dialog.
	 */
	public final void exportAlarmsToFile() {
		try {
			final File folder = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
			/*
			 * if folder is not exist then create folder
			 */
			if (!folder.exists()) {
				folder.mkdir();
			}

			final String path = folder.getAbsolutePath() + "/" + this.getString(R.string.backupAlarmFileName);
			FileOutputStream outputStream = new FileOutputStream(path);

			final ArrayList<AlarmItem> list = ChannelRepository.getAllAlarms(this);
			StringBuilder backupData = new StringBuilder();
			for (final AlarmItem alarmItem : list) {
				backupData.append(alarmItem.serialize());
			}
			// AESCrypt
			String encryptMessage = AESCrypt.encrypt(getString(R.string.AESCrypt_key), backupData.toString());
			outputStream.write(encryptMessage.getBytes(StandardCharsets.UTF_8));
			outputStream.close();

			MediaScannerConnection.scanFile(this,
					new String[] { folder.getAbsolutePath() + "/" + this.getString(R.string.backupAlarmFileName) }, null, null);
			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());

			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(this.getString(R.string.alarm_backup_success) + "\r\n" + folder.getAbsolutePath() + "/"
					+ this.getString(R.string.backupAlarmFileName));
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		} catch (final Exception e) {
			e.printStackTrace();

			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(R.string.alarm_backup_fail);
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Same content as exportAlarmsToFile, written to the picked document opened in "w" mode; the
	 * success dialog shows the URI path.
	 */
	public final void exportAlarmsToUri(final Uri uri) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				return;
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w");
			FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

			final ArrayList<AlarmItem> list = ChannelRepository.getAllAlarms(this);
			StringBuilder backupData = new StringBuilder();
			for (final AlarmItem alarmItem : list) {
				backupData.append(alarmItem.serialize());
			}
			// AESCrypt
			String encryptMessage = AESCrypt.encrypt(getString(R.string.AESCrypt_key), backupData.toString());
			fileOutputStream.write(encryptMessage.getBytes(StandardCharsets.UTF_8));
			fileOutputStream.close();
			pfd.close();

			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(this.getString(R.string.alarm_backup_success) + "\r\n" + uri.getPath());
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		} catch (final Exception e) {
			e.printStackTrace();

			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(R.string.alarm_backup_fail);
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Favorites are sorted with LstUpdateComparator before their backup data is joined, encrypted
	 * and written, so the file keeps that order.
	 */
	public final void exportFavoritesToFile() {
		try {
			final File folder = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
			/*
			 * if folder is not exist then create folder
			 */
			if (!folder.exists()) {
				folder.mkdir();
			}

			final String path = folder.getAbsolutePath() + "/" + this.getString(R.string.backupFileName);
			FileOutputStream outputStream = new FileOutputStream(path);

			final ArrayList<FavoriteChannel> list = FavoriteDao.getAllChannels(MainActivity.this);
			Collections.sort(list, new FavoriteChannel.LstUpdateComparator());

			StringBuilder backupData = new StringBuilder();
			for (final FavoriteChannel channel : list) {
				backupData.append(channel.getBackupData());
			}
			// AESCrypt
			String encryptMessage = AESCrypt.encrypt(getString(R.string.AESCrypt_key), backupData.toString());
			outputStream.write(encryptMessage.getBytes(StandardCharsets.UTF_8));
			outputStream.close();

			MediaScannerConnection.scanFile(this,
					new String[] { folder.getAbsolutePath() + "/" + this.getString(R.string.backupFileName) }, null, null);
			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());

			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(this.getString(R.string.backup_success) + "\r\n"
					+ folder.getAbsolutePath() + "/" + this.getString(R.string.backupFileName));
			alertDialogBuilder.setNegativeButton(android.R.string.ok, this.emptyClickListener);

			alertDialogBuilder.show();
		} catch (final Exception e) {
			e.printStackTrace();

			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(R.string.backup_fail);
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Document picker version of exportFavoritesToFile with the same sorting and encryption.
	 */
	public final void exportFavoritesToUri(final Uri uri) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				return;
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w");
			FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

			final ArrayList<FavoriteChannel> list = FavoriteDao.getAllChannels(MainActivity.this);
			Collections.sort(list, new FavoriteChannel.LstUpdateComparator());
			StringBuilder backupData = new StringBuilder();
			for (final FavoriteChannel channel : list) {
				backupData.append(channel.getBackupData());
			}
			// AESCrypt
			String encryptMessage = AESCrypt.encrypt(getString(R.string.AESCrypt_key), backupData.toString());
			fileOutputStream.write(encryptMessage.getBytes(StandardCharsets.UTF_8));

			fileOutputStream.close();
			pfd.close();
			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(this.getString(R.string.backup_success) + "\r\n"
					+ uri.getPath());
			alertDialogBuilder.setNegativeButton(android.R.string.ok, this.emptyClickListener);
			alertDialogBuilder.show();
		} catch (final Exception e) {
			e.printStackTrace();

			final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.drawable.exportfile);

			alertDialogBuilder.setMessage(R.string.backup_fail);
			alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Below API 23 it returns true, so the menu entry and the hint treat older devices as already
	 * exempt.
	 */
	public final boolean isIgnoringBatteryOptimizations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager)
					this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			String packageName = this.getApplicationContext().getPackageName();
			boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
			System.out.println("----isIgnoringBatteryOptimizations: " + isIgnoring);
			return isIgnoring;
		}
		return true;
	}

	/**
	 * Static entry point for code without an activity reference. Codes 0, 1 and 2 are aliases: 0
	 * posts 8006 then 8002, 1 posts 8001, 2 posts 8002. Any other code is posted as given. It
	 * returns quietly if no handler was ever registered.
	 */
	public static void sendHandlerMessage(int message) {
		try {
			if (handlerRef == null)
				return;
			final Handler handler = handlerRef.get();
			if (handler != null) {
				switch (message) {
				case 0:
					/* send both message */
					handler.sendEmptyMessage(8006);
					handler.sendEmptyMessage(8002);
					break;
				case 1:
					/* reload all channel data */
					handler.sendEmptyMessage(8001);
					break;
				case 2:
					handler.sendEmptyMessage(8002);
					break;
				default:
					handler.sendEmptyMessage(message);
					break;
				}

			} else {
				System.out.println("MainActivity handler is empty with sendEmptyMessage");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Per-instance guards for onResume: auto replay only on the first resume, and at most one
	 * client message thread and one channel version check.
	 */
	public boolean firstResume = true;
	public boolean clientThreadStarted = false;
	public boolean updateStarted = false;
	public TextView currentProgramText = null;
	public TextView songNameText = null;
	public ImageView stopButton = null;
	public ImageView pauseButton = null;
	public ImageView recordButton = null;
	/**
	 * Strong reference that keeps MainHandler alive for the activity's lifetime, since handlerRef
	 * only holds it weakly.
	 */
	public Handler handler = null;

	public final void showBatteryOptimizationDialog() {
		/*
		 * Ask the user to exclude the app from battery optimization
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			try {
				// Shown only while the app is still optimized. The main button opens the battery
				// optimization settings list as a new task; if no activity handles it, the same
				// action with a "package:" URI is tried. "Next time" only dismisses, and the
				// neutral button opens the guide address from battery_optimization_url.
				if (!isIgnoringBatteryOptimizations()) {
					final int themeMode = ThemeHelper.getDialogTheme(this.getApplicationContext());
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, themeMode);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
					alertDialogBuilder.setMessage(this.getString(R.string.battery_optimiz_hint));
					alertDialogBuilder.setNegativeButton(this.getString(R.string.go_appinfo_setting),
							(dialogInterface, i) -> {
								try {
									Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									this.getApplicationContext().startActivity(intent);
								} catch (final ActivityNotFoundException e) {
									e.printStackTrace();
									try {
										Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
												Uri.parse("package:" + getPackageName()));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										this.getApplicationContext().startActivity(intent);
									} catch (final Exception ex) {
										ex.printStackTrace();
									}
								} catch (final Exception e) {
									e.printStackTrace();
								}

								dialogInterface.dismiss();
							});
					alertDialogBuilder.setPositiveButton(this.getString(R.string.next_time_title), (dialogInterface, i) -> {
						dialogInterface.dismiss();
					});
					alertDialogBuilder.setNeutralButton(this.getString(R.string.watch_video_title),
							(dialogInterface, i) -> {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(this.getString(R.string.battery_optimization_url)));
								startActivity(intent);
								dialogInterface.dismiss();
							});
					alertDialogBuilder.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Seconds to HH:MM:SS: 3725 gives 1 hour, 2 minutes, 5 seconds, shown as "01:02:05". Hours are
	 * not wrapped, so 90000 gives "25:00:00".
	 */
	public String formatDuration(int progress) {
		long minute = 0;
		long second = progress;
		long hour = 0;
		try {
			minute = second / 60;
			second = Math.round(second % 60);
			hour = minute / 60;
			minute = Math.round(minute % 60);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * State codes and their branches: "P" playing, "B" buffering, "A" or "H" paused, "F" network
	 * failure, "W" Wi-Fi only, "T" cannot play. "S" and "C" fall through to the stopped branch,
	 * which hides the bar. Any other code keeps the bar visible with pause disabled and texts
	 * cleared.
	 */
	public final void refreshPlayState() {
		String status = AppSettings.getPlayState(this.getApplicationContext());
		if (status.equals("P")) {// run
			stopButton.setEnabled(true);
			stopButton.setImageResource(R.drawable.mediastop);
			final String text = String.format("%s%s", getResources().getString(R.string.play_current), AppSettings.getChannelName(this.getApplicationContext()).split("-")[0]);
			playStateText.setText(text);
			bottomLayout.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediapause);
			pauseButton.setEnabled(true);
			if (AppSettings.isRecording(this.getApplicationContext())) {
				recordButton.setImageResource(R.drawable.mediarecord_stop);
			} else {
				recordButton.setImageResource(R.drawable.mediarecord_start);
			}
			int bitrate = AppSettings.getBitrate(this.getApplicationContext());
			bitrateText.setText(String.format(Locale.US, "bit:%dk", bitrate));
		} else if (status.equals("B")) {// buffer
			stopButton.setEnabled(true);
			stopButton.setImageResource(R.drawable.mediastop);
			final String text = getResources().getString(R.string.play_buffereing);
			playStateText.setText(text);
			bottomLayout.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediapause);
			pauseButton.setEnabled(true);
			recordButton.setImageResource(R.drawable.mediarecord_disable);

			int bitrate = AppSettings.getBitrate(this.getApplicationContext());
			bitrateText.setText(String.format(Locale.US, "bit:%dk", bitrate));

			seekBarLayout.setVisibility(View.GONE);
			/* text view clean */
			currentProgramText.setText("");
			currentProgramText.setVisibility(View.GONE);
			songNameText.setText("");
			songNameText.setVisibility(View.GONE);
		} else if (status.equals("A") || status.equals("H")) {// pause
			stopButton.setEnabled(true);
			stopButton.setImageResource(R.drawable.mediastop);
			final String text = String.format("%s%s", getResources().getString(R.string.play_pause), AppSettings.getChannelName(this.getApplicationContext()).split("-")[0]);
			playStateText.setText(text);
			bottomLayout.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediaplay);
			pauseButton.setEnabled(true);

			recordButton.setImageResource(R.drawable.mediarecord_disable);
			int bitrate = AppSettings.getBitrate(this.getApplicationContext());
			bitrateText.setText(String.format(Locale.US, "bit:%dk", bitrate));
		} else if (status.equals("F")) {// network exception
			stopButton.setEnabled(true);
			playStateText.setText(R.string.network_unavailabl);
			bottomLayout.setVisibility(View.VISIBLE);
			stopButton.setImageResource(R.drawable.mediastop);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediaplay);
			pauseButton.setEnabled(true);
			recordButton.setImageResource(R.drawable.mediarecord_disable);

			bitrateText.setText("");
		} else if (status.equals("W")) {// WIFI only
			stopButton.setEnabled(true);
			playStateText.setText(R.string.only_wifi_hitmsg);
			bottomLayout.setVisibility(View.VISIBLE);
			stopButton.setImageResource(R.drawable.mediastop);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediaplay);
			pauseButton.setEnabled(true);
			recordButton.setImageResource(R.drawable.mediarecord_disable);
			bitrateText.setText("");
		} else if (status.equals("T")) {// can not play
			stopButton.setEnabled(true);
			final String lastString = AppSettings.getChannelName(this.getApplicationContext());
			final String[] lastSplit = lastString.split("-");
			final String text = String.format("%s:%s", lastSplit[0], getString(R.string.play_can_not));
			playStateText.setText(text);
			bottomLayout.setVisibility(View.VISIBLE);
			stopButton.setImageResource(R.drawable.mediastop);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediaplay);
			pauseButton.setEnabled(true);
			pauseButton.setImageResource(R.drawable.mediaplay);
			recordButton.setImageResource(R.drawable.mediarecord_disable);
			// Unlike the paused branch, a recording still running in the cannot-play state shows
			// the stop-record icon.
			if (AppSettings.isRecording(this.getApplicationContext())) {
				recordButton.setImageResource(R.drawable.mediarecord_stop);
			}
			bitrateText.setText("");
		} else if ((!status.equals("S"))
				&& (!status.equals("C"))) {
			stopButton.setEnabled(true);
			playStateText.setText(R.string.textview_playstate_title);
			bottomLayout.setVisibility(View.VISIBLE);
			stopButton.setImageResource(R.drawable.mediastop);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setImageResource(R.drawable.mediapausedisable);
			pauseButton.setEnabled(false);
			recordButton.setImageResource(R.drawable.mediarecord_disable);

			seekBarLayout.setVisibility(View.GONE);
			/* text view clean */
			currentProgramText.setText("");
			currentProgramText.setVisibility(View.GONE);
			songNameText.setText("");
			songNameText.setVisibility(View.GONE);
			bitrateText.setText("");
		} else {// stopped
			stopButton.setEnabled(false);
			playStateText.setText(R.string.textview_playstate_title);
			bottomLayout.setVisibility(View.GONE);
			stopButton.setImageResource(R.drawable.mediastopdisable);
			pauseButton.setVisibility(View.GONE);
			pauseButton.setImageResource(R.drawable.mediapausedisable);
			pauseButton.setEnabled(false);
			recordButton.setImageResource(R.drawable.mediarecord_disable);

			seekBarLayout.setVisibility(View.GONE);
			/* text view clean */
			currentProgramText.setText("");
			currentProgramText.setVisibility(View.GONE);
			songNameText.setText("");
			songNameText.setVisibility(View.GONE);
			bitrateText.setText("");
		}
		// Record state "R" overrides whatever record icon a branch set with the disabled icon.
		status = AppSettings.getRecordState(this.getApplicationContext());
		if (status.equals("R")) {
			recordButton.setImageResource(R.drawable.mediarecord_disable);
		}
		/* Update reconnection count */
		int count = AppSettings.getPreferences(this.getApplicationContext()).getInt("reconnectionCount", 0);
		// Reconnection count is shown as "/n", for example "/3".
		reconnectionCountText.setText(String.format(Locale.US, "/%d", count));
	}

	public void textviewClick_refreshCurrentProgram(View view) {
		// protect for click event
		if (view.getVisibility() == View.VISIBLE) {
			final Handler handler = handlerRef.get();
			if (handler != null) {
				final ProgramFetchTask.RequestParams rp =
						new ProgramFetchTask.RequestParams(this.getApplicationContext(), handler, false);
				new ProgramFetchTask().execute(rp);
			}
		}
	}
}
