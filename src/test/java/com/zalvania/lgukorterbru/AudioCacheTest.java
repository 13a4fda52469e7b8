/*
 * Drives the whole app under AppHost against an HttpServer on a loopback port. The server answers
 * every path with a 40000-byte body of the chosen Content-Type. setUp writes a playlist of two
 * downloadable tracks, a live stream and a local file before each test. cache seeds cache files,
 * and launch starts the app and records its cache broadcasts in caught. Tests pick track-menu
 * entries by group id, then either settle or, while release holds the server, step the work with
 * deliver and progress. Assertions read the service state, cache files on disk and notifications.
 */
package com.zalvania.lgukorterbru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.zalvania.lgukorterbru.CacheItem.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads from a local server into the audio cache, cancel, delete, cache files, their sync. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	static final String X = "com.zalvania.lgukorterbru.";
	final AppHost host = new AppHost();
	final List<Intent> caught = new ArrayList<>();
	/**
	 * The Content-Type of every answer. A test changes it before the request to make the download
	 * be refused.
	 */
	volatile String type = "audio/mpeg";
	/** The server sends half the track, then waits for this. */
	volatile CountDownLatch release = new CountDownLatch(0);
	HttpServer server;
	String song, other;
	ActivityController<Audio522422> controller;
	Audio522422 a;
	/**
	 * The one AudioCacheService instance, taken from AppHost's map after launch.
	 */
	AudioCacheService acs;

	@Before public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", type);
			// The declared length of 40000 is what the notification's maximum is checked against.
			// The body arrives in two halves of 20000 bytes.
			ex.sendResponseHeaders(200, 40000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[20000]);
				// Flushing the first half lets progress show before release lets the rest through.
				out.flush();
				// The wait gives up after 20 seconds, so an unreleased request still ends.
				release.await(20, TimeUnit.SECONDS);
				out.write(new byte[20000]);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		song = base + "song.mp3";
		other = base + "other.mp3";
		Playlist p = new Playlist();
		p.id = "Audio522422/playlist_961370_544913_522422";
		p.items.add(new AudioItem(song, "Song", "", AudioItem.Type.AUDIO));
		p.items.add(new AudioItem(other, "Other", "", AudioItem.Type.AUDIO));
		p.items.add(new AudioItem(base + "live", "Live", "", AudioItem.Type.LIVE_STREAM));
		p.items.add(new AudioItem("track_1.wav", "Tone", "", AudioItem.Type.AUDIO));
		// Tests address tracks by index in this order: 0 song, 1 other, 2 the live stream, 3 the
		// local track_1.wav.
		try (OutputStream out = host.app.openFileOutput("Audio522422_playlist.json", 0)) {
			new Playlist.Loader(p).write(new DataOutputStream(out));
		}
	}

	@After public void tearDown() {
		// Releasing first lets a handler that is still waiting finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	/** Before launch: the cache file lists the tracks as downloaded, each with its file. */
	void cache(String name, String... uris) throws Exception {
		// Every listed track is marked downloaded, with an empty file at the path the map makes
		// for it, so existence checks pass. The map is then written under the given name.
		AudioCacheMap map = new AudioCacheMap(null);
		// The cache directory may not exist yet in a fresh test.
		new File(AudioCacheMap.getDirectory()).mkdirs();
		for (String uri : uris) {
			map.setDownloaded(uri, true);
			map.setPath(uri, map.createPath(uri));
			new FileOutputStream(map.getPath(uri)).close();
		}
		map.write(host.app, name);
	}

	void launch() throws Exception {
		controller = host.launch(null);
		a = controller.get();
		acs = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		// An intent that carries a category matches only a filter listing it, so the default
		// category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// Broadcasts are recorded in arrival order, which got relies on.
				caught.add(intent);
			}
		}, filter);
	}

	Intent got(String action) {
		Intent last = null;
		for (Intent intent : caught) {
			// The latest match wins, so a second DOWNLOADED replaces the first. Null means none
			// arrived.
			last = intent.getAction().endsWith("." + action) ? intent : last;
		}
		return last;
	}

	/** The track menu's entry of that group, null when not offered. */
	MenuItem entry(int group, int track) {
		// A fresh menu is built on each call, so it reflects the track's current state.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateTrackMenu(menu, track);
		for (int ii = 0; ii < menu.size(); ii++) {
			// The first item of the group is returned.
			if (menu.getItem(ii).getGroupId() == group) {
				return menu.getItem(ii);
			}
		}
		return null;
	}

	void pick(int group, int track) {
		MenuItem item = entry(group, track);
		assertNotNull("menu group " + group, item);
		a.onContextItemSelected(item);
	}

	/** Hands services their intents; settle() would wait for a download the server holds. */
	void deliver() {
		// Every start id is 0 here, and neither the service loopers nor the task pool are run.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
			host.service(intent.getComponent()).onStartCommand(intent, 0, 0);
		}
	}

	/** Delivers, then runs the main looper until the held download shows progress. */
	Notification progress() {
		deliver();
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		// Up to 100 rounds: each idles the main looper, then waits up to 100 ms for new messages,
		// about 10 seconds in all.
		for (int ii = 0; ii < 100; ii++) {
			main.idle();
			Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
			// Progress above zero shows the first half has arrived while the second is held.
			if (n != null && shadowOf(n).getProgress() > 0) {
				return n;
			}
			main.poll(100);
		}
		throw new AssertionError("no progress");
	}

	AudioService player() {
		return (AudioService) host.services.get(AudioService.class.getName());
	}

	@Test public void bindLoadsTheCacheAndMergesTheOldFileOnce() throws Exception {
		cache("audio_cache.dat", song);
		cache("Audio522422_cache.dat", other);
		// The old Audio522422_cache.dat is merged into audio_cache.dat, then deleted and recorded
		// as not found so it is not merged again.
		launch();
		assertTrue(acs.isDownloaded(song));
		assertTrue(acs.isDownloaded(other));
		assertFalse(a.getFileStreamPath("Audio522422_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(a, "Audio522422_cache.dat"));
	}

	@Test public void downloadShowsProgressSavesAndPlaysTheFile() throws Exception {
		// The held server keeps the download running, so its notification can be read midway.
		release = new CountDownLatch(1);
		launch();
		// Group 12 downloads, 11 downloads and plays, 13 cancels and 19 deletes. Group 14 is what
		// the live and local tracks offer instead.
		pick(12, 0);
		Notification n = progress();
		assertEquals("song.mp3", shadowOf(n).getContentText().toString());
		assertEquals(40000, shadowOf(n).getMax());
		assertEquals(DownloadState.DOWNLOADING, acs.getItem(song).state);
		release.countDown();
		host.settle();
		assertEquals(DownloadState.DOWNLOADED, acs.getItem(song).state);
		assertEquals(AudioCacheMap.getDirectory() + "/song.mp3", acs.getPath(song));
		// The saved file has the whole declared length, both halves included.
		assertEquals(40000, new File(acs.getPath(song)).length());
		assertNotNull(got("SAVED"));
		assertTrue(AudioCacheMap.read(a, "audio_cache.dat").isDownloaded(song));
		// No foreground notification remains once the last download ends.
		assertNull(shadowOf(acs).getLastForegroundNotification());
		// A downloaded track offers Delete and no Download entries.
		assertNull(entry(11, 0));
		assertNull(entry(12, 0));
		assertNotNull(entry(19, 0));
		// Asked again through the service, the cached track starts no download and no foreground.
		assertTrue(acs.download(song, false, true, null));
		assertNull(shadowOf(acs).getLastForegroundNotification());
		// So the next download still brings the count to 0: it is saved and leaves the foreground.
		pick(12, 1);
		host.settle();
		assertTrue(AudioCacheMap.read(a, "audio_cache.dat").isDownloaded(other));
		assertNull(shadowOf(acs).getLastForegroundNotification());
		RecyclerView list = a.findViewById(R.id.recycler);
		// Clicking row 0 plays the cached track. isStreaming being false shows the local file was
		// used.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
	}

	@Test public void aChangeWhileTheSaverWritesIsSavedNextTime() throws Exception {
		launch();
		// QUEUED is the state the first save is expected to hold.
		acs.setStatus(song, DownloadState.QUEUED);
		a.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, a, AudioCacheService.class));
		deliver();
		// The saver writes the file; its SAVED waits on the main looper while the status changes.
		shadowOf((Looper) ReflectionHelpers.getField(host.services.get(AudioCacheSaver.class.getName()), "mServiceLooper")).idle();
		// A brief pause before the status changes while the saver's SAVED is still waiting on the
		// main looper.
		Thread.sleep(5);
		acs.setStatus(song, DownloadState.PAUSED);
		host.settle();
		// The first save keeps QUEUED, the value it read, though PAUSED came later.
		assertEquals(DownloadState.QUEUED, AudioCacheMap.read(a, "audio_cache.dat").getState(song));
		// ONLY_IF_CHANGED still writes here, because PAUSED has not been saved yet.
		a.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, a, AudioCacheService.class)
				.putExtra(X + "extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(DownloadState.PAUSED, AudioCacheMap.read(a, "audio_cache.dat").getState(song));
	}

	@Test public void downloadAndPlayPlaysTheTrackWhenDownloaded() throws Exception {
		launch();
		pick(11, 0);
		host.settle();
		assertTrue(acs.isDownloaded(song));
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
		// The played track is index 0, the one just downloaded.
		assertEquals(0, player().getPlaylist().getCurrentIndex());
	}

	@Test public void cancelStopsTheDownload() throws Exception {
		release = new CountDownLatch(1);
		launch();
		pick(12, 0);
		progress();
		// Cancel arrives while the server still holds the second half.
		pick(13, 0);
		deliver();
		// Releasing lets the held handler end. By then the download must be cancelled, not
		// completed.
		release.countDown();
		host.settle();
		assertEquals(DownloadState.CANCELLED, acs.getItem(song).state);
		assertFalse(acs.isDownloaded(song));
		// No partial file is left at the track's path.
		assertFalse(new File(acs.getPath(song)).exists());
	}

	@Test public void deleteRemovesTheFile() throws Exception {
		cache("audio_cache.dat", song);
		launch();
		File file = new File(acs.getPath(song));
		assertTrue(file.exists());
		pick(19, 0);
		host.settle();
		// DELETED names the removed track in its FROM_URI extra.
		assertEquals(song, got("DELETED").getStringExtra(X + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(acs.isDownloaded(song));
	}

	@Test public void htmlAnswerLiveStreamAndLocalTrackGetNoDownload() throws Exception {
		// The expected error message names the type without its charset parameter.
		type = "text/html; charset=utf-8";
		launch();
		pick(12, 0);
		host.settle();
		assertEquals(DownloadState.ERROR, acs.getItem(song).state);
		assertEquals(a.getString(R.string.download_unacceptable_type, "text/html"),
				got("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertFalse(acs.isDownloaded(song));
		// Tracks 2 and 3, the live stream and the local file, offer group 14 and neither download
		// entry.
		for (int track = 2; track <= 3; track++) {
			assertNotNull(entry(14, track));
			assertNull(entry(11, track));
			assertNull(entry(12, track));
		}
	}

	@Test public void syncOnComingBackMarksGoneFilesNotDownloaded() throws Exception {
		// External storage is reported mounted before launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache("audio_cache.dat", song, other);
		launch();
		assertTrue(new File(acs.getPath(other)).delete());
		// Leaving and coming back runs the sync, which checks every cached file on disk.
		controller.pause().stop().restart().resume();
		host.settle();
		assertTrue(acs.isDownloaded(song));
		assertFalse(acs.isDownloaded(other));
		// Coming back also reloads the list, so the sync's redraw is watched on a run of its own.
		boolean[] redrawn = {false};
		RecyclerView list = a.findViewById(R.id.recycler);
		list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override public void onChanged() {
				redrawn[0] = true;
			}
		});
		assertTrue(new File(acs.getPath(song)).delete());
		// A CacheSyncTask run by hand, with its activity set, repeats the check for the second
		// file without a reload.
		Audio522422.CacheSyncTask sync = a.new CacheSyncTask();
		sync.activity = a;
		sync.execute();
		host.settle();
		assertFalse(acs.isDownloaded(song));
		// The sync also notifies the list adapter, so the rows are redrawn.
		assertTrue(redrawn[0]);
	}

	@Test public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		launch();
		pick(12, 0);
		// Another cache file becomes current before the download ends.
		acs.selectFile("other.dat", false);
		host.settle();
		// The finished download is recorded in audio_cache.dat, the file that was current when it
		// began, not in other.dat.
		AudioCacheMap recorded = AudioCacheMap.read(a, "audio_cache.dat");
		assertTrue(recorded.isDownloaded(song));
		assertEquals(AudioCacheMap.getDirectory() + "/song.mp3", recorded.getPath(song));
		assertTrue(new File(recorded.getPath(song)).exists());
		// The DOWNLOADED broadcast is still sent after the switch.
		assertNotNull(got("DOWNLOADED"));
	}
}
