/*
 * Drives playback through the launched activity and the running AudioService. It clicks views and
 * menu items, taps list rows, and moves the main looper's clock forward. After each action it
 * settles the host and then reads the service's state and cursor next to what the screen shows.
 * The helpers share one AppHost, so a test reaches the service and app through the same host that
 * launched the activity. The tests cover playing, pausing, seeking, prev and next, the shuffle and
 * repeat modes, the per-track menu, the auto-play extra, coming back to the activity, scrolling to
 * the current track and a missing file.
 */
package com.zalvania.lgukorterbru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's jobs, driven through the launched app. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Each test gets a new host, so the services and preferences of one test do not carry into the
	 * next.
	 */
	AppHost host = new AppHost();

	/**
	 * The running service is looked up by class name in the host's service map. It is fetched
	 * again on every call, so it always reflects what the host holds now.
	 */
	AudioService service() {
		return (AudioService) host.services.get(AudioService.class.getName());
	}

	/**
	 * Settling after the click lets the service's work and its state broadcast reach the screen
	 * before the caller asserts.
	 */
	void click(Audio522422 a, int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	/**
	 * Scrolling and then idling lays the row out first, because findViewHolderForAdapterPosition
	 * returns null for a row that is not on screen.
	 */
	void tap(Audio522422 a, int row) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		idle(20);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.settle();
	}

	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Audio522422 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int visibility(Audio522422 a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * The service state, the playlist cursor, the title on screen and the play/pause swap must all
	 * agree, so one call checks the whole playing state.
	 */
	void assertPlaying(Audio522422 a, String title, int index) {
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(index, service().getPlaylist().getCurrentIndex());
		assertEquals(title, text(a, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(a, R.id.pause));
		assertEquals(View.GONE, visibility(a, R.id.play));
	}

	@Test public void tapRowPlaysIt() throws Exception {
		List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.zalvania.lgukorterbru.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				states.add(i.getStringExtra("com.zalvania.lgukorterbru.extra.STATE"));
			}
		}, filter);
		Audio522422 a = host.<Audio522422>launch(null).get();
		tap(a, 1);
		// The 16 ms idle lets preparation finish, so both the Preparing and the Playing broadcasts
		// have arrived before the list is compared.
		idle(16);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertPlaying(a, "Second Track", 1);
		// The second track is 5000 ms long, which becomes the seekbar's max and is shown as
		// "0:05".
		assertEquals(5000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", text(a, R.id.time_total));
		RecyclerView list = a.findViewById(R.id.recycler);
		// Only the playing row is activated. The first row is checked too, to show that the
		// highlight moved rather than spread.
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
	}

	@Test public void playPauseResumeStop() throws Exception {
		Audio522422 a = host.<Audio522422>launch(null).get();
		click(a, R.id.play);
		assertPlaying(a, "First Track", 0);
		idle(2000);
		click(a, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
		// While paused, the current time blinks in halves of 500 ms: it is hidden after the first
		// 500 and shown again after the next 500.
		idle(500);
		assertEquals(View.INVISIBLE, visibility(a, R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, visibility(a, R.id.time_current));
		idle(500);
		click(a, R.id.play);
		assertPlaying(a, "First Track", 0);
		// Resuming stops the blink, with the time left visible.
		assertEquals(View.VISIBLE, visibility(a, R.id.time_current));
		idle(1000);
		// About 2000 ms were played before the pause and 1000 more after resuming. Progress of at
		// least 2000 therefore shows that resuming kept the old position.
		assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 2000);
		shadowOf(a).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(a, R.id.time_current));
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
	}

	@Test public void prevNextMoveCursorOrService() throws Exception {
		Audio522422 a = host.<Audio522422>launch(null).get();
		Playlist other = new Playlist();
		other.id = "another screen's list";
		// The service now holds a different list, so prev and next should move only the activity's
		// own cursor and start nothing.
		service().setPlaylist(other);
		Playlist list = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
		click(a, R.id.next);
		click(a, R.id.next);
		click(a, R.id.next);
		click(a, R.id.prev);
		// Traced from no track: next gives 0, 1, 2, and prev then gives 1. The service stays
		// stopped.
		assertEquals(1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		// Play starts from the cursor the buttons left at 1. After that, prev and next go through
		// the service, which is playing.
		click(a, R.id.play);
		assertPlaying(a, "Second Track", 1);
		click(a, R.id.next);
		assertPlaying(a, "Third Track", 2);
		click(a, R.id.prev);
		click(a, R.id.prev);
		assertPlaying(a, "First Track", 0);
	}

	@Test public void dragSeeks() throws Exception {
		Audio522422 a = host.<Audio522422>launch(null).get();
		tap(a, 0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// The touch lands at 60% of the bar's width. Down and up at the same point count as a tap,
		// which should seek there.
		float x = bar.getWidth() * 0.6f, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		assertTrue(bar.getProgress() > 2000);
		// The seekbar, the service's position and the time label must all agree on the new
		// position.
		assertEquals(bar.getProgress(), service().getPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(a, R.id.time_current));
	}

	@Test public void shuffleToggledStoredAndFollowed() throws Exception {
		ActivityController<Audio522422> c = host.launch(null);
		Audio522422 a = c.get();
		// The indicator toggles shuffle and reports the new mode in a toast.
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Turning shuffle off in the menu lets the indicator turn it on again, which the repeated
		// toast confirms.
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		List<Integer> order = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist.shuffleOrder;
		// Starting at the first entry of the shuffle order means next must go to its second entry,
		// not to the next index.
		tap(a, order.get(0));
		click(a, R.id.next);
		assertEquals(order.get(1).intValue(), service().getPlaylist().getCurrentIndex());
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		// The last menu choice left shuffle on and stored it. After a full relaunch the indicator
		// toggles from on, so its toast reads off.
		c.pause().stop().destroy();
		a = host.<Audio522422>launch(null).get();
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test public void repeatCycledStoredAndFollowedAtTrackEnd() throws Exception {
		Audio522422 a = host.<Audio522422>launch(null).get();
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		// Starting from repeat off, each click cycles to one, then all, then off. Only the
		// single-track mode uses its own icon.
		for (int ii = 0; ii < 3; ii++) {
			click(a, R.id.indicator_repeat);
			assertEquals(toasts[ii], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[ii], shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		}
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		// The menu choice is written to the same preferences that LaunchTest seeds.
		assertEquals("ALL_TRACKS", a.getSharedPreferences("com.zalvania.lgukorterbru.AudioActivity", 0).getString("REPEAT_MODE", null));
		tap(a, 2);
		// 5100 ms is enough for the third track to end. With repeat all, play wraps to the first
		// track.
		idle(5100);
		assertPlaying(a, "First Track", 0);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
		// With repeat single, the first track ends and starts again at the same index.
		idle(5100);
		assertPlaying(a, "First Track", 0);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
		tap(a, 2);
		idle(5100);
		// With repeat off, the end of the last track stops playback.
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
	}

	@Test public void trackMenuPlaysPausesRestartsStops() throws Exception {
		Audio522422 a = host.<Audio522422>launch(null).get();
		RoboMenu menu = new RoboMenu(a);
		// Each context item uses id 1 with a different group, and the assertions after each call
		// expect track 1 to be played, paused, resumed, restarted and then stopped.
		a.onContextItemSelected(menu.add(14, 1, 0, "play"));
		host.settle();
		assertPlaying(a, "Second Track", 1);
		a.onContextItemSelected(menu.add(16, 1, 0, "pause"));
		host.settle();
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		a.onContextItemSelected(menu.add(15, 1, 0, "resume"));
		host.settle();
		assertPlaying(a, "Second Track", 1);
		idle(2000);
		AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
		// A saved position for the track is seeded first, so the restart must clear the cached
		// progress to 0 as well as jump near the start.
		cache.setPlaybackPosition("track_2.wav", 2000);
		a.onContextItemSelected(menu.add(18, 1, 0, "restart"));
		host.settle();
		assertTrue(service().getPosition() < 100);
		assertEquals(0, cache.getItem("track_2.wav").progress);
		a.onContextItemSelected(menu.add(17, 1, 0, "stop"));
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
	}

	@Test public void autoPlayTrackExtraPlaysIt() throws Exception {
		// The AutoPlayTrack extra alone makes the launch start that track.
		Audio522422 a = host.<Audio522422>launch(new Intent().putExtra("AutoPlayTrack", 2)).get();
		assertPlaying(a, "Third Track", 2);
	}

	@Test public void comingBackReattachesAndBlinks() throws Exception {
		ActivityController<Audio522422> c = host.launch(null);
		Audio522422 a = c.get();
		tap(a, 1);
		click(a, R.id.pause);
		// The activity is stopped while the service stays paused. After the restart, the screen
		// must take up the paused state again, including the blink.
		c.pause().stop();
		host.settle();
		c.restart().start().resume();
		host.settle();
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
		idle(500);
		assertEquals(View.INVISIBLE, visibility(a, R.id.time_current));
		click(a, R.id.play);
		assertPlaying(a, "Second Track", 1);
	}

	@Test public void gotoCurrentTrackScrollsToIt() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		assertTrue(dir.mkdirs());
		// Thirty extra files make the list long enough that row 10 scrolls off screen.
		for (int ii = 0; ii < 30; ii++) {
			assertTrue(new File(dir, "song" + ii + ".mp3").createNewFile());
		}
		Audio522422 a = host.<Audio522422>launch(null).get();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		tap(a, 10);
		// The list is scrolled back to the top so that going to the current track has to scroll
		// down to row 10.
		a.layoutManager.scrollToPosition(0);
		idle(20);
		assertEquals(0, a.layoutManager.findFirstVisibleItemPosition());
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		idle(20);
		assertEquals(10, a.layoutManager.findFirstVisibleItemPosition());
		// The toasts were reset earlier, so a count of zero shows that no "No current track" toast
		// came this time.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test public void missingFileShowsError() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		File file = new File(dir, "gone.mp3");
		// The file exists at launch so it gets a row, at index 3 after the three shipped tracks.
		// It is deleted before the tap, so playing it fails.
		assertTrue(dir.mkdirs() && file.createNewFile());
		Audio522422 a = host.<Audio522422>launch(null).get();
		assertTrue(file.delete());
		tap(a, 3);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		// The title shows the failure with the file's name, without its extension.
		assertEquals("Unable to play gone", text(a, R.id.track_title));
	}
}
