/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with toolbar buttons for play, pause, previous, next, shuffle and repeat. A second binding to
 * AudioCacheService handles downloads, and CacheSyncTask reconciles each track's cache state with
 * the files on disk and with the service's current track. The playlist is built from resource
 * arrays or, when expandable, requested from Audio522422_PlaylistManager by service intents whose
 * results return as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop saves, cancels, unbinds and unregisters them. Shuffle and
 * repeat choices live in shared preferences and are pushed into both the activity's playlist and
 * the service's copy. Most playback actions go to the service as intents built from its own action
 * strings.
 */
package com.zalvania.lgukorterbru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every toolbar control and receives the adapter's track-tap and
 * context-menu callbacks, so all user input goes through this class.
 */
public class Audio522422 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Static, so one checker is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop (or a disconnect); playback commands that need
	 * the service check it or audioService.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called so a second onStart cannot issue a duplicate bind while the
	 * first is still pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Feature switches read by onCreateTrackMenu and onContextItemSelected; a false value both
	 * hides the menu entry and makes its handler ignore the selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;

	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Opaque-ish white (alpha 223 of 255) until applyThemeColors replaces both colours from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int accentColor = Color.argb(223, 255, 255, 255);
	private int tintColor = Color.argb(223, 255, 255, 255);
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The runnable only changes visibility; scheduling, the running flag and the interval belong
	 * to BlinkTimer and are driven by startBlinking and stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Captured once in onCreate from the default display; -1 means no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 meaning none; it is consumed once by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when absent; share texts use
	 * it to look up the activity title.
	 */
	int activityIndex = -1;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * showingTrackInfo marks the info dialog as open, pendingItem is the track whose details are
	 * being fetched, and trackInfoTask is the running loader; all three survive recreation through
	 * the saved bundle or are cleared on cancel.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	InfoLoaderTask trackInfoTask;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track position kept across permission
	 * prompts; -1 in either means no request is outstanding.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestOption = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Volatile because a loader callback may write it while the UI thread reads it in isNewUrl;
	 * holds the last stream URL whose details were fetched successfully.
	 */
	volatile String lastCheckedUrl;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	/**
	 * refreshPending remembers a request to show the refresh progress before the menu item exists;
	 * needRefresh decides whether the refresh item stays in the menu at all.
	 */
	private boolean refreshPending;
	private boolean needRefresh;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheController cacheBinding;

	/**
	 * Connects the activity to the playback service and reconciles playlists: if the service has
	 * none it adopts ours, if it already has a matching one the activity adopts the service's
	 * instance so both share one current index, and otherwise the service keeps its own list.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// serviceRef is read through get(), so audioService may come back null; every later use
		// below is guarded.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Nothing is reconciled or auto-played until the playlist exists; if it arrives later,
			// refreshPlaylistView performs the same autoplay step.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
					if (pa != null) {
						pa.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track wins over the generic pending flag; for example a launch with
				// AutoPlayTrack 3 plays index 3 and then resets the field to -1 so a reconnect
				// does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed after the service is set because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
	};

	/**
	 * Points the cache service at the shared "audio_cache.dat" file, then merges this activity's
	 * own cache file into it and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// When a different file is already selected it is saved and its map unregistered
			// before switching, so its entries are written out rather than dropped.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFilename.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.selectFile(cacheFilename, true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							AudioCacheService.registerCacheMap(cacheService.currentFileName, null);
							cacheService.selectFile(cacheFilename, false);
						}
					}
				} else {
					cacheService.selectFile(cacheFilename, false);
				}
			}
			// Merge this activity's own cache file into the shared one
			String legacyFilename = "Audio522422_cache.dat";
			// The merge is requested only when the legacy file is not already recorded as not
			// found and is not the file now in use; AudioCacheLoader is told to merge and then
			// delete it.
			if (legacyFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, legacyFilename)
					&& !legacyFilename.equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.zalvania.lgukorterbru.extra.FILENAME", legacyFilename);
				intent.putExtra("com.zalvania.lgukorterbru.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// Started only once the cache service is connected, because the task reads
			// cacheService and playlist directly from this activity.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio522422.this;
			cacheSyncTask.execute();
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the toolbar controls, locates the list, restores saved state and then obtains the
	 * playlist either from resources or through the playlist manager.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio522422_activity_title);

		// Insert playback controls into the toolbar
		ViewStub stub = findViewById(R.id.music_controls);
		// NO_ID leaves the inflated root with the id from its own layout, which
		// onToolbarSwatchReady later looks up; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		// Each control is optional; a layout without one simply gets no listener for it.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton is = findViewById(R.id.indicator_shuffle);
		if (is != null) {
			is.setOnClickListener(this);
		}
		ImageButton ir = findViewById(R.id.indicator_repeat);
		if (ir != null) {
			ir.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches the fully qualified class name against the package name plus each array entry;
		// for example an entry "Audio522422" matches when the package prefix plus that entry
		// equals getClass().getName(). The first match wins and -1 stays when none match.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			int found = -1;
			String className = this.getClass().getName();
			String prefix = getPackageName() + ".";
			for (int ii = 0, cnt = classNames.length; ii < cnt; ii++) {
				String cls = prefix + classNames[ii];
				if (className.equals(cls)) {
					found = ii;
					break;
				}
			}
			activityIndex = found;
		}
		// trackInfoActive is true when the info dialog was open or a fetch was pending, which
		// forces an immediate playlist reload below.
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read on every creation, so a relaunch with the extra sets a fresh autoplay request.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle an expandable playlist is loaded from its saved file, otherwise
		// the playlist is built straight from the four resource arrays; when the manager is busy
		// no new work is started and its broadcast will deliver the result.
		if (!Audio522422_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; an age of 0 is used while track
				// info is involved.
				long maxAge = showingTrackInfo || trackInfoActive ? 0L : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio522422/playlist_961370_544913_522422";
				builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
				Resources r = getResources();
				builder.setTracks(r.getStringArray(R.array.Audio522422_track_files), r.getStringArray(R.array.Audio522422_track_titles),
						r.getStringArray(R.array.Audio522422_track_descriptions), r.getStringArray(R.array.Audio522422_track_types));
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the flags restored from the bundle are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			// Shows the refresh progress again if an expansion started earlier is still running.
			if (Audio522422_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Routes the volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to resolve colours from the toolbar theme instead of a swatch.
		applyThemeColors(-1);
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522422_activity_title);
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers; every step is
	 * skipped when already done, so repeated starts do not double up.
	 */
	@Override protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalvania.lgukorterbru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the return value of bindService, so a failed bind leaves it false and
		// the next onStart tries again.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters them and sets them back to
		// null, giving exactly one registration per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgukorterbru.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalvania.lgukorterbru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalvania.lgukorterbru.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalvania.lgukorterbru.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalvania.lgukorterbru.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgukorterbru.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalvania.lgukorterbru.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists the manager's saved status decides the next step: EXPANDED triggers
	 * a new expansion and SAVED a reload with a one-day age limit; other statuses do nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio522422_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate reads back, using the same keys.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastCheckedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is open, so a closed
		// dialog reopens at the top.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters here: the playlist is saved and the sync task cancelled before the services
	 * are unbound, since both use the bound services and the current playlist.
	 */
	@Override protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, so a second save does not race
		// the running one.
		if (playlistExpandable && !Audio522422_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the per-track loop at its next isCancelled check and suppresses the
		// list refresh in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds a live binding or one still connecting and resets serviceBinding, so onStart
		// can bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the cached views forces setTrackTitle and updatePlayerUi to look them up again
		// next time; a null seekBar also stops progressRunnable from rescheduling.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while they
	 * load.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new Dialog.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			// Cancelling the progress dialog cancels the loader and forgets the pending item, so a
			// late result is not shown.
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs every time a dialog is shown; for dialog 2 it fills the view, for dialog 3 it starts
	 * the fetch.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional field's heading, divider line and text are shown together only
				// when the value is non-empty, otherwise all three are removed from the layout;
				// the title instead falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View hv = trackInfoView.findViewById(R.id.artist_heading);
					View lv = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = trackInfoView.findViewById(R.id.album_heading);
					lv = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = trackInfoView.findViewById(R.id.year_heading);
					lv = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = trackInfoView.findViewById(R.id.shoutcast_heading);
					lv = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = trackInfoView.findViewById(R.id.description_heading);
					lv = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would be limited by the old content height.
							final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams fetch remote statistics, but only when the URL differs from the last
			// one fetched successfully; other tracks read their tags through AssetLoader for
			// bundled assets or FileLoader otherwise. Failures post Audio522422_TrackInfoError.
			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// isLiveStream decides between remote statistics and reading tags from the
					// audio data.
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							RemoteInfoLoader.Listener listener = new RemoteInfoLoader.Listener() {
								@SuppressWarnings("synthetic-access")
								@Override public void onComplete(boolean success, ShoutcastStats stats) {
									if (success) {
										lastCheckedUrl = item.uri;
										showTrackInfo(item, stats != null ? stats : ShoutcastStats.empty());
									} else {
										trackInfoTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Audio522422_TrackInfoError(Audio522422.this));
										}
									}
								}
							};
							RemoteInfoLoader loader = new RemoteInfoLoader(listener);
							trackInfoTask = loader;
							loader.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastStats.empty());
						}
					} else {
						pendingItem = item;
						FileLoader.Listener listener = new FileLoader.Listener() {
							@SuppressWarnings("synthetic-access")
							@Override public void onComplete(boolean success, String title, String artist, String albumArtist, String album, String year, Bitmap btm, AudioItem audioItem) {
								trackInfoTask = null;
								if (success) {
									// Tags from the file overwrite the item's own title, album,
									// artist and year; an empty artist takes the album artist
									// instead.
									item.title = title;
									item.album = album;
									item.artist = artist;
									item.year = year;
									if (item.artist == null || item.artist.length() == 0) {
										item.artist = albumArtist;
									}
									showTrackInfo(item, null);
								} else {
									pendingItem = null;
									if (handler != null) {
										handler.post(new Audio522422_TrackInfoError(Audio522422.this));
									}
								}
							}
						};
						// Asset paths are relative to the playlist's audio folder when one is set;
						// for example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetLoader loader = new AssetLoader(listener);
							trackInfoTask = loader;
							try {
								String filename = item.uri;
								if (playlist != null && null != playlist.audioFolder
										&& !"".equals(playlist.audioFolder)) {
									filename = playlist.audioFolder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								loader.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							FileLoader loader = new FileLoader(listener);
							trackInfoTask = loader;
							loader.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() {
							pendingItem = null;
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * The share item is forced into the toolbar when sharing is enabled; the refresh item is kept
	 * only when needRefresh is set, and a refresh request made before the menu existed is applied
	 * now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		SubMenu sub = mi != null ? mi.getSubMenu() : null;
		if (sub != null) {
			int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			mi = sub.findItem(id);
			if (mi != null) {
				mi.setChecked(true);
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		sub = mi != null ? mi.getSubMenu() : null;
		if (sub != null) {
			int id = R.id.repeat_mode_off;
			switch (getRepeatMode()) {
				case OFF: break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
			}
			mi = sub.findItem(id);
			if (mi != null) {
				mi.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * rval false hands the item on to the base class. Shuffle choices are applied and still passed
	 * on; repeat choices are passed on only when there is no playlist.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				rval = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				rval = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				rval = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				rval = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				rval = false;
				break;
			// The list position is saved first so the rebuilt list can scroll back to it in
			// refreshPlaylistView.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			// With a prepared service the text is "listening to" the now-playing text (skipped
			// when it is the no_track placeholder) plus the URI for remote items; otherwise the
			// playlist's current item is described, and an empty result falls back to the activity
			// title.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String npt = audioService.getNowPlayingText();
					if (npt != null && npt.length() > 0 && !npt.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, npt);
					}
					AudioItem its = audioService.getCurrentItem();
					if (its != null && its.isRemote()) {
						title += (title.length() > 0 ? " " : "") + its.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = getNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			default:
				rval = false;
				break;
		}
		if (!rval) {
			rval = super.onOptionsItemSelected(item);
		}
		return rval;
	}

	/**
	 * The group id selects the action and the item id carries the track position. Groups: 1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 download and playback.
	 */
	@Override public void onCreateTrackMenu(ContextMenu menu, int itemId) {
		// Menu group ids select the action and the item id carries the track position; nothing is
		// added for an invalid position.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// A track counts as current only when the service is playing this playlist and the
				// position is its current index.
				boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				// At most one of resume or play is offered: resume for a paused current track,
				// play unless the current track is already playing.
				if (current && audioService.isPaused()) {
					menu.add(15, itemId, 0, R.string.audio_context_menu_resume);
				} else if (!(current && audioService.isPlaying())) {
					menu.add(14, itemId, 0, R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
				}
				// Restart needs the service, and either the track is current (so it can seek) or
				// the cache service exists (so the stored position can be reset).
				if (audioService != null && (current || cacheService != null)) {
					menu.add(18, itemId, 0, R.string.audio_context_menu_restart);
				}
				// Download options appear only for downloadable, non-live tracks not already
				// downloaded; cancel appears while queued or downloading, delete once downloaded.
				if (item.isDownloadable() && !item.type.isLiveStream() && !(cacheService != null && cacheService.isDownloaded(item.uri))) {
					menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemId, 0, R.string.audio_context_menu_download);
				}
				CacheItem.DownloadState state = cacheService != null && cacheService.cacheMap != null && item.uri != null
						? cacheService.cacheMap.getState(item.uri) : CacheItem.DownloadState.NONE;
				if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
					menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cacheService != null && cacheService.isDownloaded(item.uri)) {
					menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Dispatches on the menu group id set in onCreateTrackMenu, with the item id as the track
	 * position; -1 means no track and goes straight to the base class.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, itemId);
							return true;
						}
						requestSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, itemId);
							return true;
						}
						requestSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, itemId);
							return true;
						}
						requestSettingsPermission(3, itemId);
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						String title = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem media = playlist.getItem(itemId);
							if (media != null) {
								title = getNowPlayingText(media);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
				case 6:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							ai.type.isLiveStream();
							pendingItem = ai;
							showDialog(3);
						}
					}
					return true;
				// Builds a PLAY intent for this track and wraps it in a PendingIntent that the
				// cache service fires when the download completes, along with a second
				// PendingIntent that reloads the playlist file so the service can rebuild the
				// list.
				case 11:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							// IdGenerator supplies distinct request codes so each PendingIntent
							// stays separate instead of matching an earlier one with the same
							// code.
							int code = IdGenerator.next();
							String trackTitle = ai.title;
							Intent intent = new Intent("com.zalvania.lgukorterbru.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.zalvania.lgukorterbru.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYLIST_MANAGER_PREFIX",
									Audio522422_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.zalvania.lgukorterbru.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio522422_PlaylistManager.createLoadIntent(this, "Audio522422_playlist.json");
							intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, code, intent, 0);
							if (pi != null) {
								if (cacheService != null) {
									cacheService.download(ai.uri, false, true, pi);
								} else {
									// Without a bound cache service the same request goes as a
									// DOWNLOAD intent with autoplay set.
									Intent downloadIntent = new Intent("com.zalvania.lgukorterbru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.zalvania.lgukorterbru.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalvania.lgukorterbru.extra.AUTOPLAY_INTENT", pi);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(ai.uri);
							} else {
								Intent intent = new Intent("com.zalvania.lgukorterbru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", ai.uri);
								intent.putExtra("com.zalvania.lgukorterbru.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Cancellation goes to FileDownloader with the URI, a timestamp and the cache file
				// name, and only for tracks that are still queued or downloading.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							String uri = ai.uri;
							if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.DownloadState state = cacheService.cacheMap.getState(uri);
								if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
									Intent intent = new Intent("com.zalvania.lgukorterbru.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", uri);
									intent.putExtra("com.zalvania.lgukorterbru.extra.TIMESTAMP", System.currentTimeMillis());
									intent.putExtra("com.zalvania.lgukorterbru.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
									cacheService.startService(intent);
									return true;
								}
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// For the current track the service seeks to 0 and the stored position is reset;
				// for any other track only the stored position is reset. The list is redrawn so
				// the reset shows.
				case 18:
					if (audioService != null && playlist != null) {
						boolean handled = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							if (cacheService != null) {
								cacheService.delete(ai.uri);
								return true;
							} else {
								Intent intent = new Intent("com.zalvania.lgukorterbru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalvania.lgukorterbru.extra.FROM_URI", ai.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// A group that matched but failed its conditions still reports the event as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override protected void onUserLeaveHint() {}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running loader so its callback does not act on a destroyed activity.
	 */
	@Override protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A swatch of -1 means none was found, so the controls' background keeps its colour while the
	 * text colour is still applied.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout toggles = findViewById(R.id.music_controls);
			if (toggles != null) {
				toggles.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so the check is only
	 * needed from API 23 on.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Code 50 is the system write-settings screen opened by requestSettingsPermission; when
	 * permission now exists the saved request continues to the storage-permission step, otherwise
	 * it is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestOption != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingRequestOption);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestOption = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type 1 to 3 passed to requestPermissions, and
	 * pendingRequestOption holds the track position; the pending request is cleared whatever the
	 * outcome.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestOption, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestOption = -1;
	}

	/**
	 * Play hands this playlist to the service and starts at its current index (0 without a
	 * playlist); prev and next go to the service only when it plays this playlist and otherwise
	 * just move the local cursor and redraw the list.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int vid = view.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.zalvania.lgukorterbru.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.zalvania.lgukorterbru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vid == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vid == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
				// each time.
				Playlist.RepeatMode rm = getRepeatMode();
				switch (rm) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The accent colour comes from the swatch's title colour or the theme's primary colour; the
	 * tint is the theme's secondary colour derived from the accent. Playback buttons and time
	 * texts use the accent, the shuffle and repeat indicators use the tint until their mode is
	 * switched on.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor != -1) {
			accentColor = titleTextColor;
		} else {
			int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (idx != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, idx));
			}
		}
		tintColor = accentColor;
		int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (idx != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, idx), accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView is = findViewById(R.id.indicator_shuffle);
		if (is != null) {
			is.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ir = findViewById(R.id.indicator_repeat);
		if (ir != null) {
			ir.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		time = findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(accentColor);
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.zalvania.lgukorterbru.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.zalvania.lgukorterbru.extra.STATE");
				intent.getIntExtra("com.zalvania.lgukorterbru.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name; each known state updates
				// the seek bar, time, buttons and blinking, and the list is redrawn afterwards.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// When stopped the title is cleared unless it is null or already the
						// no_track placeholder.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.zalvania.lgukorterbru.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zalvania.lgukorterbru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// Empty text becomes the no_track placeholder; if the service is stopped while a real
			// title is shown, the title is blanked instead.
			if ("com.zalvania.lgukorterbru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.zalvania.lgukorterbru.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.zalvania.lgukorterbru.broadcast.TRACK_CHANGED".equals(intentAction)) return;
			if ("com.zalvania.lgukorterbru.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.zalvania.lgukorterbru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvania.lgukorterbru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalvania.lgukorterbru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies; LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, since it compares the service's
				// list with the old one.
				boolean isAutoPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The user's current modes override whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio522422_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaybackState(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again; the expanded branch skips this because the
					// expansion request already asks the manager to save.
					savePlaylist();
					if (isAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unusable saved playlist leads to a full rebuild from resources.
				expandPlaylist();
			} else if ("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isAutoPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio522422_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaybackState(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as a list's no-position value, are ignored.
	 */
	@Override public void onTrackClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Clears the pending fetch and posts the dialog work to the UI thread, so loader callbacks can
	 * call it from any thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					// Without statistics only the item title is shown and the statistics block is
					// empty; with statistics the current song follows the title after a blank
					// line, e.g. "Radio" and "Song" give "Radio", an empty line, then "Song".
					if (stats == null || stats == ShoutcastStats.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// status 0 selects the offline label; listener counts and bitrate follow
						// on separate lines.
						String linefeed = System.getProperty("line.separator");
						trackInfoTitle = stats.getCurrentSong().length() > 0 ? item.title
								+ linefeed + linefeed + stats.getCurrentSong() : item.title;
						trackInfoShoutcast = getString(stats.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
								+ linefeed + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
								+ linefeed + getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ linefeed + getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ linefeed + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					// Artist, album and year come from the item, where a file read puts its tags.
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Only forgets the task and item; the progress dialog itself is removed elsewhere.
	 */
	void dismissLoadingDialog() {
		trackInfoTask = null;
		pendingItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
		View sv = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (sv != null) {
			sv.scrollTo(0, 0);
		}
	}

	/**
	 * Records the dialog's current scroll offset so it can be restored later.
	 */
	void saveTrackInfoState() {
		View sv = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (sv != null) {
			trackInfoScrollY = sv.getScrollY();
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, e.g. title "Song", album
	 * "LP", artist "Band", year "1999" gives "Song (LP, Band, 1999)" and artist alone gives "Song
	 * (Band)". Remote items append their URI, an item without title uses the URI, and the result
	 * is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem ai) {
		String title = "";
		if (ai != null) {
			if (ai.title != null && ai.title.length() > 0) {
				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				title = ai.title;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (ai.isRemote()) {
					title += (title.length() > 0 ? " " : "")
						+ ai.uri;
				}
			} else if (ai.uri != null && ai.uri.length() > 0) {
				title = ai.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * A null URL is never treated as new, so no fetch starts for it.
	 */
	private boolean isNewUrl(String urlString) {
		return urlString != null && !urlString.equals(lastCheckedUrl);
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, because saved state and several
	 * comparisons read it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Moves the local cursor, then sends PLAY with the position only when the adapter's playlist
	 * has an item there and the service is connected; with no service nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = null;
		if (pa != null && pa.playlist != null) {
			ai = pa.playlist.getItem(position);
		}
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.zalvania.lgukorterbru.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				// If the binding has dropped, the same PLAY intent is used to bind again so
				// onServiceConnected refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Background pass over every playlist track that reconciles cache records with files on disk
	 * and with what the service is playing; it returns true when any record changed so the list is
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio522422 activity;

		@SuppressWarnings("synthetic-access")
		@Override protected Object doInBackground(Object[] arguments) {
			boolean rval = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean externalAvailable = false;
				// When external storage is neither mounted nor read-only, every cached file counts
				// as missing.
				String extState = Environment.getExternalStorageState();
				externalAvailable = Environment.MEDIA_MOUNTED.equals(extState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
				boolean isOnline = ConnectivityChecker.isOnline();
				if (activity.audioService != null) {
					// When another playlist is playing, an empty item stands in for the current
					// one, and since a match also needs both URIs to be non-null, no track here
					// counts as current.
					boolean isAudioActive = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isAudioActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					for (int ii = 0, cc = activity.playlist.size(); ii < cc && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String trackUri = item.uri;
							// URIs are normalised and compared ignoring case, so two spellings of
							// the same address still match.
							boolean currentUriMatch = (currentItem != null
									&& item.uri != null
									&& currentItem.uri != null
									? AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) : false);
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem ci = activity.cacheService.getItem(trackUri);
								// A record flagged downloaded whose file is missing loses the
								// flag; a record in DOWNLOADED state gets the flag when its file
								// exists and drops to NONE when it does not.
								if (ci.downloaded) {
									boolean exists = false;
									if (externalAvailable
											&& activity.cacheService != null
											&& ci.filename != null
											&& ci.filename.length() > 0) {
										File f = new File(activity.cacheService.getCachePath(ci.filename));
										exists = f.exists();
									}
									if (!exists) {
										activity.cacheService.setCachedFlag(trackUri, false);
										rval = true;
									}
								} else if (ci.state == CacheItem.DownloadState.DOWNLOADED) {
									boolean exists = false;
									if (externalAvailable
											&& activity.cacheService != null
											&& ci.filename != null
											&& ci.filename.length() > 0) {
										File f = new File(activity.cacheService.getCachePath(ci.filename));
										exists = f.exists();
									}
									if (exists) {
										activity.cacheService.setCachedFlag(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.NONE);
									}
									rval = true;
								}
								// Queued downloads are restarted only while online, and a PLAYING
								// or STREAMING record for a track that is not the service's
								// current one is reset to STOPPED.
								CacheItem.DownloadState newState = ci.state;
								if (isOnline && newState == CacheItem.DownloadState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if (newState == CacheItem.DownloadState.PLAYING
										|| newState == CacheItem.DownloadState.STREAMING) {
									if (!isAudioActive || !currentUriMatch) {
										activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.STOPPED);
										rval = true;
									}
								}
							}
							// The current track's record then mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isAudioActive && currentUriMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.STREAMING);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.PLAYING);
									}
									rval = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.PAUSED);
									rval = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; play states are left
					// untouched.
					for (int ii = 0, cc = activity.playlist.size(); ii < cc && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem ci = activity.cacheService.getItem(trackUri);
								if (ci.downloaded) {
									boolean exists = false;
									if (externalAvailable
											&& activity.cacheService != null
											&& ci.filename != null
											&& ci.filename.length() > 0) {
										File f = new File(activity.cacheService.getCachePath(ci.filename));
										exists = f.exists();
									}
									if (!exists) {
										activity.cacheService.setCachedFlag(trackUri, false);
										rval = true;
									}
								} else if (ci.state == CacheItem.DownloadState.DOWNLOADED) {
									boolean exists = false;
									if (externalAvailable
											&& activity.cacheService != null
											&& ci.filename != null
											&& ci.filename.length() > 0) {
										File f = new File(activity.cacheService.getCachePath(ci.filename));
										exists = f.exists();
									}
									if (exists) {
										activity.cacheService.setCachedFlag(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.DownloadState.NONE);
									}
									rval = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(rval);
		}
		@Override protected void onCancelled() {}
		@SuppressWarnings("synthetic-access")
		@Override protected void onPostExecute(Object result) {
			// No redraw after cancellation, which onStop requests before unbinding.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The stored name defaults to OFF and Enum.valueOf throws for any other unknown name; the
	 * playlist or service mode is used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null) {
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it
	 * synchronously with commit and toasts only non-empty messages.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist and the service's copy; both are also set
	 * to the new mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				// The service copies the local shuffle order when its item count matches or is
				// empty, so both step through the same order; for example 10 local entries and 10
				// service items share an order, while 12 service items shuffle on their own. The
				// copy keeps a later reshuffle of one list from changing the other.
				if (playlist != null) {
					if (playlist.shuffleOrder != null && (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shuffled = true;
					}
				}
				if (!shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Looks up the seek bar afresh and enables it only when the service plays this playlist;
	 * otherwise every control goes back to its idle state.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// no_track placeholder is displayed, so a status or error text set by a
					// broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// While playing, progressRunnable starts polling the position once a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service plays this playlist;
				// programmatic setProgress calls pass fromUser false.
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@SuppressWarnings("synthetic-access")
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The running flag prevents a second post while the timer is already scheduled.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Visibility is restored so the time is not left hidden halfway through a blink; nothing
	 * happens until the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * An active shuffle switches only the indicator colour to the accent; the other cases restore
	 * the plain shuffle icon with the tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton is = findViewById(R.id.indicator_shuffle);
		if (is != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					is.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					is.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					is.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					is.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					is.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the plain icon, and both use the
	 * accent; OFF uses the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView ir = findViewById(R.id.indicator_repeat);
		if (ir != null) {
			switch (repeatMode) {
				case OFF:
					ir.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ir.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ir.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ir.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ir.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ir.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ir.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ir.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ir.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A named preferences file, so the repeat and shuffle choices are shared with any code opening
	 * the same name, unlike getPreferences used for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.zalvania.lgukorterbru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing separate
	 * messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records the request, then asks for storage permission if missing, showing the rationale
	 * dialog first when the platform suggests it; the sound code doubles as the request code so
	 * onRequestPermissionsResult knows the type. With permission already granted the sound is set
	 * at once and the request cleared.
	 */
	private void setAsSoundWithPermission(int code, int position) {
		pendingRequestCode = code;
		pendingRequestOption = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new Dialog.OnClickListener() {
					@SuppressWarnings("synthetic-access")
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio522422.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestOption = -1;
								break;
						}
					}
				}, new Dialog.OnCancelListener() {
					@SuppressWarnings("synthetic-access")
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestOption = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm types.
			switch (code) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestOption = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, handled in
	 * onActivityResult; declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(final int code, int position) {
		pendingRequestCode = code;
		pendingRequestOption = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new Dialog.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalvania.lgukorterbru"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestOption = -1;
						break;
				}
			}
		}, new Dialog.OnCancelListener() {
			@SuppressWarnings("synthetic-access")
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestOption = -1;
			}
		});
	}

	private void showPermissionDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		// Negative button uses the same listener as the positive one
		builder.setNegativeButton(android.R.string.cancel, listener);
		// Back or an outside touch goes to the cancel listener; the buttons go to the click
		// listener, which tells them apart by which.
		builder.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, and stops once the seek
	 * bar is cleared in onStop or playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@SuppressWarnings("synthetic-access")
		@Override public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Requires writable external storage, a valid item and a non-live track, and a ringtone also
	 * needs telephony; otherwise the item, audio folder and type go to SetRingtoneService.
	 */
	private void setAsSound(int itemId, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalvania.lgukorterbru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zalvania.lgukorterbru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.zalvania.lgukorterbru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type besides the three RingtoneManager constants, which are the only ones the
	 * callers pass.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * disables ringtones.
	 */
	private boolean hasTelephony() {
		boolean rval = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			rval = true;
		}
		return rval;
	}

	/**
	 * True only when both exist and the service's playlist matches this one; most UI updates
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean rval = false;
		if (audioService != null && playlist != null) {
			rval = playlist.matches(audioService.getPlaylist());
		}
		return rval;
	}

	/**
	 * Expands the refresh item's action view while work is running; if the menu has not been built
	 * yet the request is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Registers a playlist built without tracks as the manager's current one and passes the
	 * resource array ids so the manager builds the tracks; the manager saves afterwards and
	 * replies with an EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio522422_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio522422.this);
		builder.id = "Audio522422/playlist_961370_544913_522422";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// This local shadows the playlist field, so the displayed playlist stays until the
		// broadcast arrives.
		Playlist playlist = builder.build();
		Audio522422_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522422_track_files);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522422_track_titles);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522422_track_descriptions);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522422_track_types);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", "Audio522422_playlist.json");
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved file with the given age limit; a NOT_LOADED reply makes
	 * PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.action.LOAD", null,
				this, Audio522422_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", "Audio522422_playlist.json");
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The manager reads the playlist from its static current slot, so it is set before the service
	 * is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalvania.lgukorterbru.Audio522422.PlaylistManager.action.SAVE", null,
				this, Audio522422_PlaylistManager.class);
		intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", "Audio522422_playlist.json");
		Audio522422_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state and the
	 * current track in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topIndex = 0;
			if ((topIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", topIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved row and
	 * then handles a pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(pa);
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		int topIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
		// Autoplay runs only when the service is stopped or paused on a different list, so
		// playback of this list is never interrupted; an explicit track is always consumed, while
		// the pending flag survives until the service exists.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its playback state, treating the lists as
	 * the same when they are one object or equal field by field.
	 */
	private void mergePlaybackState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				boolean same = newPlaylist == servicePlaylist;
				if (!same) {
					if (ObjectUtils.areEqual(servicePlaylist.creationMode, newPlaylist.creationMode)
							&& ObjectUtils.areEqual(servicePlaylist.id, newPlaylist.id)
							&& ObjectUtils.areEqual(servicePlaylist.name, newPlaylist.name)
							&& ObjectUtils.areEqual(servicePlaylist.audioFolder, newPlaylist.audioFolder)
							&& ObjectUtils.areEqual(servicePlaylist.shuffleMode, newPlaylist.shuffleMode)
							&& ObjectUtils.areEqual(servicePlaylist.description, newPlaylist.description)
							&& ObjectUtils.areEqual(servicePlaylist.repeatMode, newPlaylist.repeatMode)
							&& ObjectUtils.areEqual(servicePlaylist.lastModified, newPlaylist.lastModified)
							&& ObjectUtils.areEqual(servicePlaylist.items, newPlaylist.items)
							&& ObjectUtils.areEqual(servicePlaylist.shuffleOrder, newPlaylist.shuffleOrder)) {
						same = true;
					}
				}
				if (!same) {
					// A different list that does not match the service's is not handed over at
					// all.
					if (!servicePlaylist.matches(newPlaylist)) return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the service's own index no longer points at the item it plays, the item
					// is looked up in the new list by equality and then by URI ignoring case; for
					// example an item at index 4 with changed metadata found at index 2 by URI
					// gives index 2.
					if (trackIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							boolean found = false;
							if (newPlaylist.items != null && currentItem != null) {
								int cc = newPlaylist.items.size();
								for (int ii = 0; ii < cc; ii++) {
									if (currentItem.equals(newPlaylist.items.get(ii))) {
										trackIndex = ii;
										found = true;
										break;
									}
								}
							}
							if (!found) {
								trackIndex = -1;
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int cc = newPlaylist.items.size();
									for (int ii = 0; ii < cc; ii++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(ii).uri)) {
											trackIndex = ii;
											break;
										}
									}
								}
							}
						} else {
							trackIndex = -1;
						}
					}
					// The index is set only when valid, so a track missing from the new list
					// leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's current state is copied into the new playlist before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
}
