/*
 * Plays one Playlist at a time as a started and bound service. Commands arrive as intent actions
 * in onStartCommand. A PLAY either plays an index in the held list or, for another list that comes
 * with a load intent, records the wanted id and index until onPlaylistLoaded or onPlaylistExpanded
 * hands the list over on the main thread. startTrack builds a fresh MediaPlayer for the current
 * item, its callbacks drive the state, and setState copies that state into the playlist and
 * broadcasts it.
 */
package com.zalvania.lgukorterbru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist through a MediaPlayer and reports every change through local
 * broadcasts. A PLAY for a list it does not hold fires the list's load intent and plays the
 * pending track once the playlist manager hands the list over.
 */
public class AudioService extends Service {
	public enum PlaybackState {Stopped, Preparing, Playing, Paused}

	private static final String PREFIX = "com.zalvania.lgukorterbru.";
	/**
	 * The live service for the static hand-over calls; volatile since those run on another thread,
	 * and onDestroy clears it only if it still points at this service.
	 */
	private static volatile AudioService instance;

	public int retryCount;
	/**
	 * Main-looper handler, so handed-over lists change service state on the same thread as
	 * commands and player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True only while the current source is a network URL; every releasePlayer resets it.
	 */
	private boolean streaming;
	/**
	 * Single use: the first handed-over list that starts through it clears it.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	/**
	 * -1 makes play() fall back to the list's current track, or its first.
	 */
	private int pendingIndex = -1;

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent, or an unknown action, does nothing and still returns
		// START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// A load is requested only when both an id and a load intent are given and the id
			// differs from the held list's; otherwise the index is played in the held list.
			if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
				// The list is asked for and the track is played once it is handed over.
				pendingPlaylistId = id;
				// A cancelled load intent clears the wait, so no later hand-over plays the pending
				// index.
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// PAUSE acts only on a playing track; while Preparing it is ignored and the track
			// starts once ready.
			if (state == PlaybackState.Playing && player != null) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// The track restarts only when moveToPrevious returns true; otherwise playback is left
			// as it is.
			if (playlist != null && playlist.moveToPrevious()) {
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * The playlist manager calls in from its worker thread, so the list is taken on the main
	 * thread. A list that a PLAY is waiting for (same id) plays the pending track; otherwise it
	 * starts at once only when auto-play is set and the service holds no other list.
	 */
	private static void handOver(final Playlist list) {
		// Read once, so the posted runnable uses the service seen at call time even if instance
		// changes later.
		final AudioService service = instance;
		if (service == null || list == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override public void run() {
				// A waiting PLAY comes before auto-play: a list loaded for a PLAY with TRACK_INDEX
				// 3 plays its index 3.
				if (list.id != null && list.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = list;
					service.play(service.pendingIndex);
				} else if (service.autoPlay && (service.playlist == null || service.playlist.matches(list))) {
					service.autoPlay = false;
					service.playlist = list;
					service.play(-1);
				}
			}
		});
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public String getNowPlayingText() {
		// Stopped shows the no-track text even though currentItem is kept; otherwise the text is
		// "Title - Artist", or only the title when the artist is empty.
		if (currentItem == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		String text = getTitle(currentItem);
		if (currentItem.artist != null && currentItem.artist.length() > 0) {
			text += " - " + currentItem.artist;
		}
		return text;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int ms) {
		if (isPrepared() && player != null) {
			player.seekTo(ms);
			Intent broadcast = createBroadcast("POSITION_CHANGED");
			broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	public int getDuration() {
		return isPrepared() && player != null ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() && player != null ? player.getCurrentPosition() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the given index of the held list (an invalid index means the current one, or 0). A
	 * PLAY for the track already loaded resumes it when paused and leaves it alone otherwise.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: if isValidIndex rejects 7 on a list whose current index is 2, track 2
			// plays; with no valid current index, track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		// Tracks are compared by normalised URI, so a PLAY for the loaded track never restarts it:
		// a paused one resumes and a playing or preparing one is left alone.
		if (player != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack();
	}

	/**
	 * Prepares the held list's current track from scratch. A source that cannot be set ends
	 * Stopped with an ERROR broadcast.
	 */
	private void startTrack() {
		// The previous player is released first, which also clears streaming before setSource may
		// set it again.
		releasePlayer();
		final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		currentItem = item;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		setState(PlaybackState.Preparing);
		Intent broadcast = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(broadcast);
		broadcastManager.sendBroadcast(createBroadcast("TRACK_CHANGED"));

		final MediaPlayer mp = new MediaPlayer();
		// Stored before any callback can fire; each callback checks p == player, so events from a
		// replaced player are ignored.
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer p) {
				// The state check starts a prepared player only while the service is still waiting
				// for it.
				if (p == player && state == PlaybackState.Preparing) {
					p.start();
					setState(PlaybackState.Playing);
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer p) {
				if (p != player) {
					return;
				}
				// At the end of a track the list decides whether to advance; when it returns
				// false, playback stops.
				if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
					startTrack();
				} else {
					stop();
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override public boolean onError(MediaPlayer p, int what, int extra) {
				if (p == player) {
					fail(item);
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			setSource(mp, item);
			mp.prepareAsync();
		} catch (Exception e) {
			// Any exception from setting the source or starting preparation, not only IOException,
			// ends as an ERROR broadcast.
			fail(item);
		}
	}

	private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
		if (item.isAsset()) {
			String folder = playlist.audioFolder;
			// Asset paths are relative to the playlist's audioFolder: folder "audio" and uri
			// "a.mp3" open "audio/a.mp3", and an empty folder uses the uri as is.
			AssetFileDescriptor fd = getAssets().openFd(
					folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			try {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
		} else if (item.isRemote()) {
			// A downloaded copy plays before the stream.
			AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
			// A cache entry is used only when it is marked downloaded and its file still exists;
			// otherwise the URL is streamed.
			String path = map != null && map.isDownloaded(item.uri) ? map.getPath(item.uri) : null;
			if (path != null && new File(path).exists()) {
				mp.setDataSource(path);
			} else {
				streaming = true;
				mp.setDataSource(item.uri);
			}
		} else {
			// Opened here, so a missing file fails at once, as the device's player would.
			try (FileInputStream in = new FileInputStream(item.uri)) {
				// try-with-resources closes the stream once setDataSource has returned, as the
				// asset case does with its descriptor.
				mp.setDataSource(in.getFD());
			}
		}
	}

	/**
	 * The player is released first, so by the time STATE_CHANGED and ERROR go out no player
	 * remains.
	 */
	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent broadcast = createBroadcast("ERROR");
		broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getTitle(item)));
		broadcastManager.sendBroadcast(broadcast);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// streaming is reset even when no player existed.
		streaming = false;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// The state is copied into the held playlist's playerState; with no playlist only the
			// broadcast goes out.
			playlist.playerState = state;
		}
		Intent broadcast = createBroadcast("STATE_CHANGED");
		broadcast.putExtra(PREFIX + "extra.STATE", state.name());
		broadcastManager.sendBroadcast(broadcast);
	}

	private static Intent createBroadcast(String name) {
		Intent broadcast = new Intent(PREFIX + "broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private static String getTitle(AudioItem item) {
		// A null or empty title falls back to the uri, which the now-playing and error texts then
		// show.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}
}
