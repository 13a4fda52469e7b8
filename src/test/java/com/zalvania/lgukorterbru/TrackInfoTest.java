/*
 * Robolectric tests of the track-info feature of Audio522422, covering tags read through the
 * shadow media retriever, live-stream statistics fetched from a local HTTP status page, failures
 * reported by toast, activity recreation and cancelling the loader. Each test opens info through a
 * context-menu item whose item id is the track position, and info() waits for the loader and
 * settles before the dialog is read. The status page's handler runs on the server's own thread and
 * reads page, code and gate, so those fields are volatile, and tests can change them between
 * requests.
 */
package com.zalvania.lgukorterbru;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	AppHost host = new AppHost();
	HttpServer server;
	/**
	 * Sample status line: the assertions in liveStreamStats read 12 as listeners, 30 as peak, 100
	 * as max, 9 as unique, 128 as kbps and the last field as the song.
	 */
	volatile String page = "<html><body>12,1,30,100,9,128,Some Song</body></html>";
	volatile int code = 200;
	/**
	 * A count of zero lets the handler answer at once; cancelStopsLoader swaps in a count of one
	 * to hold the response back.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Counts requests that reach the status page, so a test can tell whether stats were fetched
	 * again.
	 */
	AtomicInteger hits = new AtomicInteger();

	/**
	 * server is null when the test never started it or has already stopped it itself.
	 */
	@After public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Asks for track info from the track menu and waits for the loader. */
	Dialog info(Audio522422 a, int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it; Android does on every show.
		a.removeDialog(2);
		a.onContextItemSelected(new RoboMenu().add(6, position, 0, ""));
		Dialog progress = ShadowDialog.getLatestDialog();
		if (a.trackInfoTask != null) {
			// Waits for the loader's background work, up to ten seconds, before settling so its
			// result is handled before any dialog is read.
			a.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		host.settle();
		return progress;
	}

	/** Asks for track info that fails: the loading dialog goes, no info dialog shows, a toast tells. */
	void fails(Audio522422 a, int position) throws Exception {
		ShadowToast.reset();
		Dialog progress = info(a, position);
		assertFalse(managed(a, 3));
		// The loading dialog is still the latest one, so nothing was shown after it.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** Whether the activity still holds the dialog (Robolectric's removeDialog does not dismiss it). */
	static boolean managed(Audio522422 a, int id) {
		// Robolectric keeps managed dialogs in a private map of its activity shadow, read here by
		// reflection.
		return ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(a), "dialogForId").containsKey(id);
	}

	/** A section's text in the latest dialog, null when hidden. */
	static String text(int id) {
		TextView tv = ShadowDialog.getLatestDialog().findViewById(id);
		// Both GONE and INVISIBLE count as hidden.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	@Test public void assetAndFileTags() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		song.createNewFile();
		// Every asset opened by file descriptor maps to the key "asset", so the metadata below is
		// what it returns.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Tone");
		// The artist is empty, and the expected artist is "Band", the album artist.
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "1999");
		// Only a title is given for the file, so its other sections are expected hidden.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_TITLE, "Song");
		ActivityController<Audio522422> c = host.launch(null);
		info(c.get(), 0);
		assertEquals("Tone", text(R.id.title_text));
		assertEquals("Band", text(R.id.artist_text));
		assertEquals("Album", text(R.id.album_text));
		assertEquals("1999", text(R.id.year_text));
		assertNull(text(R.id.shoutcast_text));
		assertEquals("A short tone", text(R.id.description_text));

		// The scroll offset of 40 must survive the recreation below.
		ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
		c.recreate();
		host.settle();
		assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		assertEquals("Tone", text(R.id.title_text));

		info(c.get(), 3);
		assertEquals("Song", text(R.id.title_text));
		assertNull(text(R.id.artist_text));
		assertNull(text(R.id.album_text));
		assertNull(text(R.id.year_text));
		assertEquals("From the Music folder", text(R.id.description_text));

		// On a device the retriever refuses a path whose file is gone.
		assertTrue(song.delete());
		// Without this, the shadow retriever would still return the title stored for the path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException());
		fails(c.get(), 3);
	}

	@Test public void recreatedWhileReadingAnAssetsTagsAsTheListLoads() throws Exception {
		ActivityController<Audio522422> c = host.launch(null);
		// The loader is started but not awaited, so the recreation happens while it is still
		// running.
		c.get().onContextItemSelected(new RoboMenu().add(6, 0, 0, ""));
		c.recreate();
		// Android restores the managed loading dialog with the activity; Robolectric does not.
		c.get().showDialog(3);
		host.settle();
		assertEquals("First Track", text(R.id.title_text));
		assertEquals("A short tone", text(R.id.description_text));
	}

	/** Launches the app with a saved list of two live streams served by a local status page. */
	Audio522422 launchStreams() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			hits.incrementAndGet();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupted handler returns without sending a response.
				return;
			}
			byte[] body = page.getBytes();
			// The status comes from code, so a test can make the page answer 404.
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist p = new Playlist();
		p.id = "saved";
		p.items.add(new AudioItem(url + "/a", "Radio", null, AudioItem.Type.LIVE_STREAM));
		p.items.add(new AudioItem(url + "/b", "Other", null, AudioItem.Type.LIVE_STREAM));
		// The playlist is saved before launch so the app starts with these two streams.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio522422_playlist.json", 0))) {
			new Playlist.Loader(p).write(out);
		}
		return host.<Audio522422>launch(null).get();
	}

	@Test public void liveStreamStats() throws Exception {
		Audio522422 a = launchStreams();
		info(a, 0);
		assertEquals("Radio\n\nSome Song", text(R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				text(R.id.shoutcast_text));

		// A second request for the same stream does not reach the server and shows neither the
		// song nor the stats.
		info(a, 0);
		assertEquals(1, hits.get());
		assertEquals("Radio", text(R.id.title_text));
		assertNull(text(R.id.shoutcast_text));

		// A page without the comma-separated fields must fail.
		page = "<html>Not found</html>";
		fails(a, 1);
		code = 404;
		fails(a, 1);

		// With the server gone, the connection itself fails.
		server.stop(0);
		server = null;
		fails(a, 1);
	}

	@Test public void cancelStopsLoader() throws Exception {
		Audio522422 a = launchStreams();
		gate = new CountDownLatch(1);
		a.onContextItemSelected(new RoboMenu().add(6, 0, 0, ""));
		InfoLoaderTask task = a.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		// The handler is held by the gate at this point, so the cancel lands while the loader is
		// still waiting for a response.
		progress.cancel();
		// Releases the handler so it answers instead of blocking for ten seconds.
		gate.countDown();
		host.settle();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
