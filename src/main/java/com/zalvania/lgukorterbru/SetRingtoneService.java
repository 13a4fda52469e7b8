/*
 * Runs each request on the IntentService worker thread. It reads the track and the sound type from
 * the intent, copies the track's bytes into the public folder for that type, registers the copy
 * with the MediaStore and makes it the system default for that type. The outcome is sent as a
 * local broadcast: RINGTONE_SET carries the new content URI, and ERROR carries the exception text.
 * Both carry the type, so a receiver can tell requests apart.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Copies a track to shared storage and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.zalvania.lgukorterbru.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent) {
		// A missing extra counts as a ringtone. Any type other than notification or alarm also
		// gets the ringtone folder and flag, but that type value is still passed unchanged to
		// setActualDefaultRingtoneUri.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			String directory = Environment.DIRECTORY_RINGTONES;
			String flag = MediaStore.Audio.Media.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
			}
			// Only the last path segment of the item's uri is kept, so the copy takes the source's
			// file name.
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			// An empty or null title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			// The MIME type is looked up from the lower-cased text after the last dot, so
			// "Song.MP3" gives "mp3". A name with no dot makes lastIndexOf return -1, and the
			// whole name is looked up instead.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
			values.put(flag, true);
			File file = null;
			Uri uri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the MediaStore makes the file (apps may not give its path) and
				// the track is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + name);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// An existing folder is used as it is. Otherwise it must be created, or the
				// request ends in an ERROR broadcast.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				file = new File(dir, name);
			}
			// Assets are opened relative to the folder extra when one is given, so folder "tones"
			// and uri "a.ogg" open "tones/a.ogg". Other items are read as file paths. Exactly one
			// of file and uri is set at this point, and that choice picks the output stream. Both
			// streams are closed before any registration below.
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new FileInputStream(item.uri);
					OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// Before Android 10 the row is inserted only after the copy is complete and closed.
			// Its DATA column points at the written path.
			if (file != null) {
				String path = file.getAbsolutePath();
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				// A copy registered before is replaced rather than listed twice.
				getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
				values.put(MediaStore.MediaColumns.DATA, path);
				uri = getContentResolver().insert(contentUri, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + path);
				}
			}
			// uri is non-null here on both paths, because each failed insert throws before this
			// line.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type).putExtra(RINGTONE_URI, uri.toString());
		} catch (Exception ex) {
			// Any failure ends here, including a missing item, since item.uri on a null item
			// throws. The default is then left unchanged.
			broadcast = new Intent(ERROR).putExtra(RINGTONE_TYPE, type).putExtra(ERROR_MESSAGE, ex.toString());
		}
		// An intent that carries a category matches only filters that list it, so receivers must
		// add CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
