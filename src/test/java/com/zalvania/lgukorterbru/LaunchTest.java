/*
 * Launches the player with no intent and checks the first screen it builds. The checks cover the
 * toolbar title, which transport controls show, an empty position and title, the three rows of the
 * shipped track list, the options menu and which modes are ticked, and the toast for a missing
 * current track. Everything is read from the one activity returned by the launch.
 */
package com.zalvania.lgukorterbru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsPlayerAndTrackList() throws Exception {
		Audio522422 a = new AppHost().<Audio522422>launch(null).get();
		// This runs after launch but before onPrepareOptionsMenu below, so the ticked repeat item
		// checked at the end must come from this stored value.
		a.getSharedPreferences("com.zalvania.lgukorterbru.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").commit();

		assertEquals("Audio Player", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		// Nothing is playing yet, so pause stays hidden while play shows.
		assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
		assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());

		RecyclerView list = a.findViewById(R.id.recycler);
		String[] titles = a.getResources().getStringArray(R.array.Audio522422_track_titles);
		// The shipped list has three rows, and each row's title must match the string array entry
		// at the same position.
		assertEquals(3, list.getAdapter().getItemCount());
		for (int ii = 0; ii < 3; ii++) {
			TextView title = list.findViewHolderForAdapterPosition(ii).itemView.findViewById(R.id.track_row_title);
			assertEquals(titles[ii], title.getText().toString());
		}

		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// This is called directly so that the ticked states are set on the toolbar menu before
		// they are read.
		a.onPrepareOptionsMenu(menu);
		for (int id : new int[] {R.id.share, R.id.refresh, R.id.stop, R.id.goto_current_track}) {
			assertNotNull(menu.findItem(id));
		}
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Nothing has been played yet, so asking to go to the current track only shows a toast.
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
