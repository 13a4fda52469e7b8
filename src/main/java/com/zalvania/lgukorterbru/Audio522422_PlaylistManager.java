/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is acted on at once in onStartCommand. The playlist being worked on sits in a static
 * field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file. Progress is
 * held in a status field that is mirrored into SharedPreferences, so static helpers can query it
 * from other components. Outcomes go out as local broadcasts under the action prefix, and
 * AudioService is notified directly after a successful load or expansion.
 */
package com.zalvania.lgukorterbru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522422_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrored to SharedPreferences by setStatus. It is also read here when error broadcasts are
	 * built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy set cancellation on
	 * them from the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static Playlist currentPlaylist;
	/**
	 * Set only by CANCEL. Nothing in this class clears it, so once set it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio522422_PlaylistManager() {
		super("Audio522422_PlaylistManager");
	}

    public static String getActionPrefix() {
		return "com.zalvania.lgukorterbru.Audio522422.PlaylistManager.";
	}
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			getActionPrefix() + "action.LOAD", 
    			null, 
    			context, 
    			Audio522422_PlaylistManager.class);
    	intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio522422_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	/**
	 * Reads the same preferences file setStatus writes, named after the action prefix without its
	 * trailing dot. It returns UNKNOWN when nothing has been stored. valueOf throws for a stored
	 * string that is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			getActionPrefix().substring(0, getActionPrefix().length() - 1),
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(
    					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// An active read or write is marked CANCELLED unless the status is SAVING, so a save in
    	// progress is not interrupted. Only expanders building from FILES or DIRECTORY sources are
    	// cancelled.
    	if (this.status != PlaylistStatus.SAVING &&
    			this.loader != null &&
    			(this.loader.state == Playlist.Loader.State.READING ||
    			 this.loader.state == Playlist.Loader.State.WRITING)) {
    		this.loader.state = Playlist.Loader.State.CANCELLED;
    	}
    	if (this.expander != null && 
    			(this.expander.source == Playlist.PlaylistBuilder.PlaylistSource.FILES ||
    			 this.expander.source == Playlist.PlaylistBuilder.PlaylistSource.DIRECTORY)) {
    		this.expander.cancel();
    	}
    			
		super.onDestroy();
	}
    
    /**
     * commit() writes synchronously, so readStatus calls made after this returns see the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			getActionPrefix().substring(0, getActionPrefix().length() - 1),
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the calling thread, because queued intents reach
            // onHandleIntent only after the current one finishes. It is still passed to super and
            // is later ignored in onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) {
            		this.loader.state = Playlist.Loader.State.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
            	this.stopSelf();
            }
		}
	    return super.onStartCommand(intent, flags, startId);
	}
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcast.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME");
            	// Without the extra, entries older than one day count as stale.
            	long maxAgeMillis = intent.getLongExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // 1 day
            	if (filename == null || 
            			"".equals(filename)) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
            	// Cancellation wins even over a successful load: the loaded playlist is discarded
            	// and a CANCELLED_LOADING error is broadcast.
            	if (this.cancelled || 
            		(this.loader != null && this.loader.isCancelled()) || 
            		(this.expander != null && this.expander.isCancelled())) {
            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
                if (loaded != null) {
                	// broadcast that the playlist was loaded
                	if (loaded != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The static playlist is replaced before the broadcast, so receivers can
                    	// fetch it with getCurrentPlaylist.
                    	Audio522422_PlaylistManager.currentPlaylist = loaded;
                    	broadcast.putExtra(
                    			"com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", 
                    			filename);
                    	broadcast.putExtra(
                    			"com.zalvania.lgukorterbru.PlaylistManager.extra.PLAYLIST_ID", 
                    			loaded.id);
                    	broadcastManager.sendBroadcast(broadcast);
                	}
                	return;
                } else {
                	// broadcast that the playlist could not be loaded
                	Intent broadcast = new Intent();
                	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status gives the reason set by loadPlaylist, such as NOT_FOUND, STALE or
                	// ERROR_LOADING.
                	broadcast.putExtra(
                			"com.zalvania.lgukorterbru.PlaylistManager.extra.STATUS", 
                			this.status.name());
                	broadcast.putExtra(
                			"com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", 
                			filename);
                	broadcastManager.sendBroadcast(broadcast);
                	return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = Audio522422_PlaylistManager.currentPlaylist;
            	if (playlist == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = playlist.id;
            	final int filesResId = intent.getIntExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResId = intent.getIntExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResId = intent.getIntExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResId = intent.getIntExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String filename = intent.getStringExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME");
            	// An empty filename turns saving off here. A null filename still passes, and
            	// savePlaylist then ends it with ERROR_SAVING.
            	final boolean saveAfterExpanding = intent.getBooleanExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);

            	Playlist expanded = null;
            	if (this.cancelled) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null) {
            		final Resources resources = this.getResources();

            		if (resources != null) {
            			this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.audioFolder);
            			if (this.expander != null) {
            				String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);

            				this.expander.name = playlist.name;
            				this.expander.shuffleMode = playlist.shuffleMode;
            				this.expander.fileSort = playlist.fileSort;
            				this.expander.repeatMode = playlist.repeatMode;
            				expanded = expander.setTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}

            	// Catches a cancel that arrived while build() was running, after the cancelled
            	// flag was checked.
            	if (this.expander != null && this.expander.isCancelled()) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}

            	if (expanded != null) {
            		this.setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the expanded playlist before currentPlaylist is
            		// replaced with it.
            		AudioService.onPlaylistExpanded(expanded);

            		if (expanded != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	Audio522422_PlaylistManager.currentPlaylist = expanded;
                    	broadcast.putExtra(
                    			"com.zalvania.lgukorterbru.PlaylistManager.extra.PLAYLIST_ID",
                    			expanded.id);
                    	broadcastManager.sendBroadcast(broadcast);
                	}
            		
            		// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
            		// after a save it no longer reads EXPANDED.
            		if (saveAfterExpanding) {
            			this.savePlaylist(expanded, filename);
            		}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = Audio522422_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra("com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// nothing to do -- this was called from onStartCommand() and 
            	// processed there
            }
        }
    }
	
    /**
     * Returns the loaded playlist, or null with the status set to the reason. The time is taken
     * before the read, so a slow read does not make the file look older. Example: maxAge 86400000
     * and a timestamp two days old give a diff of 172800000, which is larger than maxAge, so the
     * result is STALE. A timestamp in the future (diff < 0) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	this.loader = new Playlist.Loader();
    	if (this.loader != null) {
        	try {
        		long now = System.currentTimeMillis();
        		this.loader.read(this, filename);
        		// A cancelled read returns null without changing the status; a failed one ends
        		// at ERROR_LOADING.
        		if (this.loader.isCancelled() || 
        			this.loader.state == Playlist.Loader.State.FAILED) {
        			if (this.loader.state == Playlist.Loader.State.FAILED) {
        				this.setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return null;
        		}
        		long diff = now - this.loader.timestamp;
        		if (maxAge > 0L && 
        				(diff < 0 || 
        				diff > maxAge)) {
        			this.setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		
        		// Only this path reaches FRESH and notifies AudioService.
        		result = new Playlist(loader, this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(result);

        	} catch (FileNotFoundException e) {
        		this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
    			e.printStackTrace();
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }

	/**
	 * Writes the playlist through a Loader built from it into an app-private file of the given
	 * name, replacing any earlier content. The status moves from SAVING to SAVED or ERROR_SAVING,
	 * with a matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    		return;
		}

    	this.setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.Loader(playlist);

		if (this.loader == null) {
			return;
		}

		DataOutputStream out = null;
    	try {
    		// The loader state tracks the write (WRITING, then DONE or FAILED), which onDestroy
    		// and CANCEL check.
    		this.loader.state = Playlist.Loader.State.WRITING;
    		try {
    			out = new DataOutputStream(
    					new BufferedOutputStream(
    							this.openFileOutput(filename, Context.MODE_PRIVATE)));
    			this.loader.write(out);
    			this.loader.state = Playlist.Loader.State.DONE;
    		} catch (IOException e) {
    			this.loader.state = Playlist.Loader.State.FAILED;
    			// The rethrow reaches the outer catch, which ends the save at ERROR_SAVING after
    			// the stream is closed.
    			throw e;
    		} finally {
    			if (out != null) {
    				try {
    					out.flush();
    				} finally {
    					// The nested finally closes the stream even when flush() throws.
    					out.close();
    				}
    			}
    		}

			// Reached only when write, flush and close all completed without an IOException.
			this.setStatus(PlaylistStatus.SAVED);

        	Intent broadcast = new Intent();
        	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcast.putExtra(
        			"com.zalvania.lgukorterbru.PlaylistManager.extra.FILENAME", 
        			filename);
        	broadcastManager.sendBroadcast(broadcast);

    		return;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// Reached only after an IOException from opening, writing, flushing or closing the file.
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
}
