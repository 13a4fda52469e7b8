/*
 * Sets a track as the ringtone, notification sound or alarm, and shares tracks, through the
 * per-track context menu and the options menu. A fake media store, mounted storage and a storage
 * grant make a default device. Each test then changes one thing: the write-settings grant, the
 * storage permission, the phone type, the storage state or the list's items. The results are read
 * back through Settings.System, the media store, the assets, started activities, toasts and the
 * services the host has started.
 */
package com.zalvania.lgukorterbru;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
	AppHost host = new AppHost();

	/**
	 * Every test starts on mounted storage with write access and a media provider, so a refusal in
	 * a test comes only from what that test changes.
	 */
	@Before public void device() {
		// The device's media store, as from Android 10 on.
		Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
	}

	/** Launches with the shipped list, or with a saved list of the given items. */
	Audio522422 launch(String items) throws Exception {
		if (items != null) {
			try (FileOutputStream out = host.app.openFileOutput("Audio522422_playlist.json", 0)) {
				out.write(("{timestamp:" + System.currentTimeMillis() + ",id:'Audio522422/playlist_961370_544913_522422',"
						+ "audioFolder:Audio522422,shuffleMode:SEQUENTIAL,repeatMode:OFF,creationMode:AUTOMATIC,"
						+ "playerState:Stopped,items:[" + items + "]}").getBytes());
			}
		}
		return host.<Audio522422>launch(null).get();
	}

	/**
	 * The group picks the action and the position picks the track. In the tests, groups 1, 2 and 3
	 * set the ringtone, notification and alarm, and group 4 shares.
	 */
	void select(Audio522422 a, int group, int position) {
		a.onContextItemSelected(new RoboMenu(a).add(group, position, 0, ""));
		host.settle();
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle();
	}

	/** The bytes of the default sound, or null when none was set. */
	byte[] sound(String setting) throws Exception {
		String uri = Settings.System.getString(host.app.getContentResolver(), setting);
		if (uri == null || !uri.startsWith("content://media/")) {
			return null;
		}
		try (InputStream in = host.app.getContentResolver().openInputStream(Uri.parse(uri))) {
			return in.readAllBytes();
		}
	}

	byte[] asset(int track) throws Exception {
		try (InputStream in = host.app.getAssets().open("Audio522422/track_" + track + ".wav")) {
			return in.readAllBytes();
		}
	}

	@Test public void setsRingtoneNotificationAndAlarm() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Music/tone.wav");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		Audio522422 a = launch(null);
		// Row 0 becomes the ringtone, row 3 (the Music file, after the three shipped tracks) the
		// notification sound, and row 1 the alarm. The contents of each stored sound must equal
		// their source.
		select(a, 1, 0);
		select(a, 2, 3);
		select(a, 3, 1);
		assertArrayEquals(asset(1), sound(Settings.System.RINGTONE));
		assertArrayEquals(new byte[] {1, 2, 3}, sound(Settings.System.NOTIFICATION_SOUND));
		assertArrayEquals(asset(2), sound(Settings.System.ALARM_ALERT));
		assertEquals(0, errors.size());

		file.delete();
		// The file is gone, so setting the alarm sends one error broadcast and leaves the earlier
		// alarm in place.
		select(a, 3, 3);
		assertEquals(1, errors.size());
		assertArrayEquals(asset(2), sound(Settings.System.ALARM_ALERT));
	}

	/** The user's write-settings grant (Settings.System.canWrite). */
	void canWrite(boolean allowed) {
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test public void asksForWriteSettings() throws Exception {
		canWrite(false);
		Audio522422 a = launch(null);
		select(a, 2, 0);
		// Declining the dialog leaves nothing pending. The later result with request code 50
		// therefore starts no service, even though writing is now allowed.
		click(AlertDialog.BUTTON_NEGATIVE);
		canWrite(true);
		// A late answer from the settings screen finds nothing pending.
		a.onActivityResult(50, 0, null);
		host.settle();
		assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));

		canWrite(false);
		select(a, 2, 0);
		// Accepting opens the write-settings screen for this package with request code 50. Its
		// result then carries out the pending notification setting.
		click(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.zalvania.lgukorterbru", settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		canWrite(true);
		shadowOf(a).receiveResult(settings.intent, 0, null);
		host.settle();
		assertArrayEquals(asset(1), sound(Settings.System.NOTIFICATION_SOUND));
	}

	/** Answers the system's storage request, as its permission screen does, and returns the request code. */
	int answer(Audio522422 a, int result) {
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(request.intent, -1, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
		host.settle();
		return request.requestCode;
	}

	@Test public void asksForStorage() throws Exception {
		shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		Audio522422 a = launch(null);
		select(a, 2, 0);
		// The request code equals the chosen group, 2 here. A denial starts no service.
		assertEquals(2, answer(a, -1));
		assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));

		// With a rationale due, a dialog comes first, and only accepting it sends the permission
		// request, this time with code 3.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		select(a, 3, 1);
		click(AlertDialog.BUTTON_POSITIVE);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		assertEquals(3, answer(a, 0));
		assertArrayEquals(asset(2), sound(Settings.System.ALARM_ALERT));
	}

	@Test public void refusals() throws Exception {
		// The second item is a live stream, which is refused as an alarm.
		Audio522422 a = launch("{uri:'track_1.wav',title:One,type:AUDIO},{uri:'http://127.0.0.1:9/live',title:Radio,type:LIVE_STREAM}");
		select(a, 3, 1);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// A device with no phone type has no ringtone to set.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(a, 1, 0);
		assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		// Removed storage refuses the notification sound. None of the refusals starts the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(a, 2, 0);
		assertEquals("No external storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
		assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
	}

	@Test public void sharesTrack() throws Exception {
		Audio522422 a = launch("{uri:'http://127.0.0.1:9/song.mp3',title:Song,album:Album,artist:Artist,year:'2001',type:AUDIO}");
		select(a, 4, 0);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text adds the album, artist and year in brackets after the title, followed by
		// the track's uri.
		assertEquals("Listening to Song (Album, Artist, 2001) http://127.0.0.1:9/song.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void sharesNowPlaying() throws Exception {
		Audio522422 a = launch(null);
		shadowOf(a).clickMenuItem(R.id.share);
		// With nothing playing, sharing uses the toolbar title. Once row 0 plays, it uses that
		// track's title.
		assertEquals("Listening to Audio Player", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.settle();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to First Track", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
