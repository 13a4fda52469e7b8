/*
 * Exercises the playlist manager service through the app's start, its menu and intents sent to the
 * service directly. It records every broadcast the manager sends, with its status extra, and reads
 * the stored status and the saved JSON file. Together these show whether a launch loaded the saved
 * list or expanded it again, and how saving, cancelling and errors end. The helpers write a saved
 * file with a chosen timestamp, read it back through Playlist.Loader and look at the list the
 * activity shows.
 */
package com.zalvania.lgukorterbru;

import static com.zalvania.lgukorterbru.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager loads, expands, saves and refreshes the list from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPersistenceTest {
	/**
	 * P is the prefix shared by the manager's broadcast, action and preference names.
	 */
	static final String NAME = "Audio522422_playlist.json", P = "com.zalvania.lgukorterbru.Audio522422.PlaylistManager.";
	/**
	 * One day in milliseconds, the maximum age used by the age checks.
	 */
	static final long DAY = 86400000L;
	AppHost host = new AppHost();
	List<String> heard = new ArrayList<>();

	@Before public void listen() {
		IntentFilter f = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			f.addAction(P + "broadcast." + b);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				String s = i.getStringExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.STATUS");
				// Adding 10 to the prefix length also removes "broadcast.", so a heard entry reads
				// like "PLAYLIST_NOT_LOADED NOT_FOUND".
				heard.add(i.getAction().substring(P.length() + 10) + (s != null ? " " + s : ""));
			}
		}, f);
	}

	@Test public void firstLaunchExpandsAndSaves() throws Exception {
		music("song.mp3");
		Audio522422 a = launch();
		// With no saved file, the list is expanded from the shipped tracks plus the Music folder
		// and then saved, so the file holds four items.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(asList("First Track", "Second Track", "Third Track", "song"), titles(a));
		assertEquals(SAVED, status());
		assertEquals(4, read().size());
		assertFalse(progress(a));
	}

	@Test public void expandedListGoesToThePlayWaitingForIt() throws Exception {
		// The service is started before any activity exists. It holds a track index, a playlist id
		// and a pending load intent, and waits for that playlist.
		host.app.startService(new Intent("com.zalvania.lgukorterbru.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.zalvania.lgukorterbru.extra.TRACK_INDEX", 1)
				.putExtra("com.zalvania.lgukorterbru.extra.PLAYLIST_ID", "Audio522422/playlist_961370_544913_522422")
				.putExtra("com.zalvania.lgukorterbru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
						Audio522422_PlaylistManager.createLoadIntent(host.app, NAME), 0)));
		launch();
		AudioService service = (AudioService) host.services.get(AudioService.class.getName());
		// Once the launch expands and saves the list, the waiting service receives it and plays
		// index 1.
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Second Track", service.getCurrentItem().title);
	}

	@Test public void launchWithinDayShowsFileWithUsersModes() throws Exception {
		// A file one second old is fresh, so it is loaded rather than expanded.
		save(System.currentTimeMillis() - 1000);
		host.app.getSharedPreferences("com.zalvania.lgukorterbru.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Audio522422 a = launch();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(asList("Saved"), titles(a));
		// The stored shuffle and repeat preferences override the modes in the file. The repeat
		// mode is then written back by the save that follows.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(a).shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read().repeatMode);
	}

	@Test public void dayOldFileIsExpandedAgain() throws Exception {
		save(System.currentTimeMillis() - DAY - 3600000);
		Audio522422 a = launch();
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(asList("First Track", "Second Track", "Third Track"), titles(a));
	}

	@Test public void ageRuleEdges() throws Exception {
		long now = System.currentTimeMillis();
		// A timestamp of now with a one-day limit is fresh, and so is one a minute short of a day.
		assertEquals(FRESH, load(now, DAY));
		assertEquals(FRESH, load(now - DAY + 60000, DAY));
		// One millisecond past a day, or any time in the future, counts as stale.
		assertEquals(STALE, load(now - DAY - 1, DAY));
		assertEquals(STALE, load(now + 60000, DAY)); // dated in the future
		assertEquals(FRESH, load(now - 7 * DAY, 0)); // max age 0: no limit
	}

	@Test public void refreshExpandsAgainShowingProgress() throws Exception {
		Audio522422 a = launch();
		music("new.mp3");
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded as a progress sign until the expansion has
		// been handled in settle.
		assertTrue(progress(a));
		host.settle();
		// The file added after launch appears as the fourth row once the refresh finishes.
		assertEquals("new", titles(a).get(3));
		assertFalse(progress(a));
		shadowOf(a).clickMenuItem(R.id.refresh);
		Audio522422_PlaylistManager.setCurrentPlaylist(null); // the expansion fails
		host.settle();
		assertEquals(ERROR_EXPANDING, status());
		// The progress sign is cleared on failure too, not only on success.
		assertFalse(progress(a));
	}

	@Test public void stopSavesAndRestartReloadsOrExpands() throws Exception {
		ActivityController<Audio522422> c = host.launch(null);
		file().delete();
		// The file is deleted first, so its presence afterwards proves that stopping saved it.
		c.stop();
		host.settle();
		assertTrue(file().exists());
		save(System.currentTimeMillis());
		c.restart().resume();
		host.settle();
		assertEquals(asList("Saved"), titles(c.get())); // SAVED: reloaded
		// Faking an expansion in progress makes the next stop skip its save.
		setStatus(EXPANDING);
		file().delete();
		c.stop();
		host.settle();
		assertFalse(file().exists()); // no save while expanding
		// With the status set to expanded, the restart expands the list again rather than
		// reloading it, which leaves only the three shipped tracks.
		setStatus(EXPANDED);
		c.restart().resume();
		host.settle();
		assertEquals(3, titles(c.get()).size()); // EXPANDED: expanded again
	}

	@Test public void cancelEndsLoadAndExpansion() throws Exception {
		Audio522422 a = launch();
		heard.clear();
		// The manager's worker holds its work until settle(), after the CANCEL has come in.
		shadowOf((Looper) ReflectionHelpers.getField(host.services.get(Audio522422_PlaylistManager.class.getName()), "mServiceLooper")).pause();
		a.startService(Audio522422_PlaylistManager.createLoadIntent(a, NAME));
		shadowOf(a).clickMenuItem(R.id.refresh);
		// Both the load and the refresh are still queued when the cancel arrives, and each ends
		// with its own cancelled error.
		a.startService(new Intent(P + "action.CANCEL", null, a, Audio522422_PlaylistManager.class));
		host.settle();
		assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
		assertEquals(CANCELLED_EXPANDING, status());
	}

	@Test public void errorsEndWithTheirStatus() throws Exception {
		Audio522422 a = launch();
		heard.clear();
		// An empty file name cannot be loaded, so the status ends as a loading error.
		a.startService(Audio522422_PlaylistManager.createLoadIntent(a, ""));
		host.settle();
		assertEquals(ERROR_LOADING, status());
		// A file holding only "{" cannot be parsed.
		Files.write(file().toPath(), "{".getBytes());
		a.startService(Audio522422_PlaylistManager.createLoadIntent(a, NAME));
		host.settle();
		// With no current playlist held, the explicit save has nothing to write.
		Audio522422_PlaylistManager.setCurrentPlaylist(null);
		a.startService(new Intent(P + "action.SAVE", null, a, Audio522422_PlaylistManager.class)
				.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", NAME));
		host.settle();
		// An unreadable file is not loaded, and the activity builds the list again.
		assertEquals(asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR ERROR_SAVING"), heard);
		assertEquals(ERROR_SAVING, status());
	}

	@Test public void directPathBuildsFromArrays() {
		Resources r = host.app.getResources();
		assertTrue(Playlist.isExpandable(host.app));
		// Only the first three files are used, to match the three shipped titles. Arrays.copyOf
		// cuts a longer array to three entries.
		Playlist p = new Playlist.PlaylistBuilder(host.app).setTracks(
				Arrays.copyOf(r.getStringArray(R.array.Audio522422_track_files), 3), r.getStringArray(R.array.Audio522422_track_titles),
				r.getStringArray(R.array.Audio522422_track_descriptions), r.getStringArray(R.array.Audio522422_track_types)).build();
		// The audio folder comes from the app, and items keep their bare file names as uri.
		assertEquals("Audio522422", p.audioFolder);
		assertEquals(3, p.size());
		assertEquals("track_2.wav", p.getItem(1).uri);
		assertEquals("Second Track", p.getItem(1).title);
		assertEquals("A longer tone", p.getItem(1).description);
	}

	@Test public void loaderRoundTripsEveryField() throws Exception {
		// The arrays have different lengths, with one title for two files, and use a non-ASCII
		// description, so the round trip covers missing and encoded values.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "folder").setTracks(new String[] {"a.mp3", "http://h/s"},
				new String[] {"A"}, new String[] {"d", "ü"}, new String[] {"audio", "live_stream"});
		b.name = "n";
		b.fileSort = "date";
		b.creationMode = Playlist.CreationMode.MANUAL;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		Playlist p = b.build();
		p.description = "desc";
		p.playerState = AudioService.PlaybackState.Paused;
		p.setCurrentIndex(1);
		AudioItem item = p.getItem(0);
		item.artist = "ar";
		item.album = "al";
		item.year = "1999";
		// The time before writing, together with the time after reading, bounds the timestamp the
		// loader must have stored.
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file()))) {
			new Playlist.Loader(p).write(out);
		}
		Playlist.Loader l = new Playlist.Loader();
		l.read(host.app, NAME);
		assertTrue(l.timestamp >= before && l.timestamp <= System.currentTimeMillis());
		Playlist q = new Playlist(l, host.app);
		// Every instance field of Playlist is compared by reflection, so any field the loader
		// fails to write or read fails the test under that field's name.
		for (Field f : Playlist.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				assertEquals(f.getName(), f.get(p), f.get(q));
			}
		}
	}

	Audio522422 launch() throws Exception {
		return host.<Audio522422>launch(null).get();
	}

	File file() {
		return new File(host.app.getFilesDir(), NAME);
	}

	void music(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		// The result of mkdirs is ignored because the folder may already exist.
		dir.mkdirs();
		new File(dir, name).createNewFile();
	}

	/** A one-track list "Saved", written as Playlist.Loader writes it, dated timestamp. */
	void save(long timestamp) throws Exception {
		Playlist p = new Playlist.PlaylistBuilder("Audio522422/playlist_961370_544913_522422", "Audio522422")
				.setTracks(new String[] {"track_1.wav"}, new String[] {"Saved"}, new String[0], new String[0]).build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Playlist.Loader(p).write(new DataOutputStream(out));
		Files.write(file().toPath(), new JSONObject(out.toString("UTF-8")).put("timestamp", timestamp).toString().getBytes("UTF-8"));
	}

	Playlist read() throws Exception {
		Playlist.Loader l = new Playlist.Loader();
		l.read(host.app, NAME);
		return new Playlist(l, host.app);
	}

	/**
	 * A load with an explicit maximum age is run to completion, and the manager's stored status is
	 * returned.
	 */
	PlaylistStatus load(long timestamp, long maxAge) throws Exception {
		save(timestamp);
		host.app.startService(Audio522422_PlaylistManager.createLoadIntent(host.app, NAME)
				.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
		host.settle();
		return status();
	}

	PlaylistStatus status() {
		return Audio522422_PlaylistManager.readStatus(host.app);
	}

	void setStatus(PlaylistStatus s) {
		// The manager's preferences are named by P without its trailing dot.
		host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
	}

	static Playlist shown(Audio522422 a) {
		return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	static List<String> titles(Audio522422 a) {
		List<String> t = new ArrayList<>();
		for (AudioItem i : shown(a).items) {
			t.add(i.title);
		}
		return t;
	}

	/**
	 * Progress is shown by expanding the refresh item's action view, so this reads that expanded
	 * state.
	 */
	static boolean progress(Audio522422 a) {
		return shadowOf(a).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
	}
}
