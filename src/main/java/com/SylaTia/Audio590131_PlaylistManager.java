/*
 * Runs playlist work on the IntentService worker queue: LOAD reads a playlist file and rejects it
 * if it is missing, fails or is older than a maximum age, EXPAND rebuilds the loaded playlist from
 * four string-array resources, and SAVE writes the loaded playlist to a file. A LOAD or EXPAND
 * result is kept in a static field that later EXPAND and SAVE intents read, so those two need an
 * earlier successful LOAD or a setLoadedPlaylist call. Each outcome is sent as a local broadcast,
 * and each status change is stored in SharedPreferences, where the static getStatus helpers read
 * it. A CANCEL intent is acted on at once in onStartCommand, which flags the loader and expander
 * the worker thread is using.
 */
package com.SylaTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590131_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; onDestroy reads it, and broadcastError and the
	 * PLAYLIST_NOT_LOADED intent copy its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE read it, and getLoadedPlaylist
	 * and setLoadedPlaylist expose it to the package.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the loader of the current LOAD, or the saving loader once savePlaylist replaces it;
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Created anew for each EXPAND; cancel() may be called on it from the main thread while expand
	 * runs on the worker.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	    
    public Audio590131_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio590131_PlaylistManager");
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained before any intent is handled, since every broadcast helper sends through it;
		// LocalBroadcastManager delivers only to receivers inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, playlistLoader is the loader savePlaylist created to write the file, so it
		// is left alone and only a pending or running load is cancelled.
		if ( status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}
		
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			
			playlistExpander.cancel();
			
		}
		
		super.onDestroy();
				
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if ( intent != null ) {
			
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while the worker is still busy with an earlier LOAD or EXPAND instead
			// of waiting behind it.
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
				
				cancelled = true;
				
				//Attempt to cancel loading or expanding by calling the appropriate method.
				
				if ( playlistLoader != null ) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if ( playlistExpander != null ) {
					
					playlistExpander.cancel();
					
				}
				
				stopSelf();
				
			}
			
		}
		
		// Passing the intent on queues it for onHandleIntent, CANCEL included, where the worker
		// then does nothing with it.
		return super.onStartCommand( intent, flags, startId );
		
	}

	public static String getActionPrefix() {
		
		// Only action names use this prefix; extra keys are written out in full under
		// com.SylaTia.PlaylistManager.extra., so senders and receivers must use those literal
		// keys.
		return "com.SylaTia.Audio590131.PlaylistManager.";
		
	}
	
	/**
	 * A maximum age of 0 turns the age check off, because loadPlaylist applies it only when maxAge
	 * > 0, so a file of any age is accepted; a LOAD intent built without this extra gets the
	 * one-day default instead.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
	
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio590131_PlaylistManager.class );
		intent.putExtra( "com.SylaTia.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
		
		return intent;
	}
	
	@Override
    protected void onHandleIntent( Intent intent ) {
    	
    	if ( intent != null ) {
    		
			String action = intent.getAction();
			
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
				// The status is stored before any work, so isLoading reports true while the file
				// is read.
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.SylaTia.PlaylistManager.extra.FILENAME" );
				//Defaults to one day:
				long maxAgeMillis = intent.getLongExtra( "com.SylaTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING, with
				// the filename extra left out when it is null.
				if ( filename != null && ! "".equals( filename ) ) {
					
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					
					//If cancelled, do not handle playlist loading failure:
					if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() || 
							playlistExpander != null && playlistExpander.isCancelled() ) {
						
						// setStatus comes before broadcastError because the error intent carries
						// the current status name.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );

						
					} else {
						
						if ( playlist != null ) {
						
							if ( playlist != null ) {
								
								//Set the loaded playlist:
								loadedPlaylist = playlist;
								
								Intent loadSuccessIntent = new Intent();
								loadSuccessIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
								loadSuccessIntent.addCategory( Intent.CATEGORY_DEFAULT );
								
								loadSuccessIntent.putExtra( "com.SylaTia.PlaylistManager.extra.FILENAME", filename );
								loadSuccessIntent.putExtra( "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
								
								broadcastManager.sendBroadcast( loadSuccessIntent );
								
							}
													
						} else {
							
							//Loading failed.
							
							Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
							loadFailedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
							// ERROR_LOADING.
							loadFailedIntent.putExtra( "com.SylaTia.PlaylistManager.extra.STATUS", status.name() );
							loadFailedIntent.putExtra( "com.SylaTia.PlaylistManager.extra.FILENAME", filename );
							broadcastManager.sendBroadcast( loadFailedIntent );
							
						}
						
					}
					
				} else {
					
					//Invalid filename.
					
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					
				}
				
			} else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
				
				setStatus( PlaylistStatus.EXPANDING );
				// EXPAND works on whatever LOAD or setLoadedPlaylist left in the static field;
				// with none it fails at once as ERROR_EXPANDING with no playlist id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				
				Playlist expandedPlaylist = null;
				
				if ( playlist != null ) {
					
					playlistId = playlist.id;
					
					Resources res = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					// Each missing id defaults to 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four array resource
					// ids.
					int filesResId = intent.getIntExtra( "com.SylaTia.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.SylaTia.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.SylaTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.SylaTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					res = getResources();
					
					String playlistFilename = intent.getStringExtra( "com.SylaTia.PlaylistManager.extra.FILENAME" );

					//If a valid filename was passed along, and the playlist is expanded,
					//then the playlist is saved.
					boolean saveAfterExpanding = false;
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports it as ERROR_SAVING.
					if ( ! "".equals( playlistFilename ) && intent.getBooleanExtra( "com.SylaTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) {
						
						saveAfterExpanding = true;
						
					}

					
					//Check for cancelled just before expanding:
					if ( cancelled ) {
						
						// Returning here means no expander is created and nothing is saved for
						// this intent.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;

						
					} else {
						
						if ( playlist != null && res != null ) {
							
							// Kept in the field rather than a local so that a CANCEL arriving
							// during expand() can reach it.
							playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							
							if ( playlistExpander != null ) {
								
								files = res.getStringArray( filesResId );
								titles = res.getStringArray( titlesResId );
								descriptions = res.getStringArray( descriptionsResId );
								trackTypes = res.getStringArray( trackTypesResId );
								
								// These four values are copied onto the expander before expand and
								// build run, since expand itself takes only the four track arrays.
								playlistExpander.author = playlist.author;
								playlistExpander.info = playlist.info;
								playlistExpander.description = playlist.description;
								playlistExpander.folder = playlist.folder;
								
								expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
								
							}

							
						}
						
					}
					
					// Cancellation is judged by the expander's own flag, so a cancel that lands
					// during expand() discards the result even when build returned a playlist.
					if ( playlistExpander == null || ! playlistExpander.isCancelled() ) {
					
						if ( expandedPlaylist != null ) {
										
							setStatus( PlaylistStatus.EXPANDED );
							
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded( expandedPlaylist );

							//Set the loaded playlist:
							
							if ( expandedPlaylist != null ) {
								
								Intent expandSuccessIntent = new Intent();
								expandSuccessIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
								expandSuccessIntent.addCategory( Intent.CATEGORY_DEFAULT );
								
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								loadedPlaylist = expandedPlaylist;
								expandSuccessIntent.putExtra( "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
								broadcastManager.sendBroadcast( expandSuccessIntent );
								
							}
							
							if ( saveAfterExpanding ) {
								
								// Saving moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, and sends its own broadcast after
								// PLAYLIST_EXPANDED.
								savePlaylist( expandedPlaylist, playlistFilename );
								
							}
							
							
						} else {
							
							//Expanding failed.
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );

						}
						
					} else {
						
						//Expanding was cancelled.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						
					}
					
				} else {
					
					//Expanding failed.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					
				}
				
			} else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
				
				setStatus( PlaylistStatus.SAVING );
				
				String filename = intent.getStringExtra( "com.SylaTia.PlaylistManager.extra.FILENAME" );
				// Saves whatever the static field holds; with no earlier LOAD, EXPAND or
				// setLoadedPlaylist it is null and savePlaylist reports ERROR_SAVING.
				savePlaylist( loadedPlaylist, filename );

				
			} else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
				
				//When cancelling is requested, it is all handled in onStartCommand(), not here.
				
			}
			
    	}
    	
    }
    
    private void setStatus( PlaylistStatus status ) {
	
    	// Keeps the field and the stored preference in step; the preference is what the static
    	// getStatus helpers see from other components.
    	this.status = status;
    	saveStatusPref( "STATUS", status );
    	
	}
	
	private void saveStatusPref( String key, PlaylistStatus status ) {
	
		// This preferences name must match the one getStatus reads.
		SharedPreferences preferences = getSharedPreferences( "com.SylaTia.Audio590131.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( preferences != null ) {
			
			SharedPreferences.Editor prefEditor = preferences.edit();
			
			if ( prefEditor != null ) {
			
				prefEditor.putString( key, status.name() );
				// commit writes synchronously on this worker thread, so the status is stored
				// before any broadcast that follows is sent.
				prefEditor.commit();
				
			}
			
		}
		
	}
	
    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. Only the
     * last four change the status; success sets FRESH.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {

    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if ( playlistLoader != null ) {
    	
	    	long age;
	    	
	    	try {
				
	    		// now is taken before open, so the time spent opening does not count toward the
	    		// age.
	    		long now = System.currentTimeMillis();
	    		
	    		playlistLoader.open( this, filename );
				
	    		//If loading was cancelled or failed, return null.
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
					
					// A cancelled load returns null with the status left at LOADING;
					// onHandleIntent then sees the cancel and reports CANCELLED_LOADING.
					if ( playlistLoader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					
					//Then return null:
					return null;
					
				}
				age = now - playlistLoader.timestamp;
				
				//If maxAge is exceeded, return null.
				if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
					
					// With the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age exceeds maxAge and the file is STALE; a timestamp later than now gives a
					// negative age, which is STALE as well.
					setStatus( PlaylistStatus.STALE );
					return null;
					
				}

				//Otherwise, go ahead with returning the data in the form of a Playlist object:
				playlist = playlistLoader.load( this );
				// FRESH is set, and AudioService notified, before the caller broadcasts
				// PLAYLIST_LOADED.
				setStatus( PlaylistStatus.FRESH );
				
				//Register the playlist in AudioService:
				AudioService.onPlaylistLoaded( playlist );
				
			} catch ( FileNotFoundException e ) {
				
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of IOException and Java rejects an unreachable catch.
				setStatus( PlaylistStatus.NOT_FOUND );
				return null;
				
			} catch ( IOException e ) {
				
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				
				return null;
				
			}
    	
    	}
    	
    	return playlist;
    	
    }
    
    private void savePlaylist( Playlist playlist, String filename ) {
    	
    	// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
    	// the loader.
    	if ( playlist == null || filename == null || "".equals( filename ) ) {
    		
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( filename, null );
    		return;
    		
    	}
    	
		setStatus( PlaylistStatus.SAVING );
		// Replacing the shared loader with a saving one is why onDestroy skips cancelling while
		// the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader( playlist );
    	
		if ( playlistLoader != null ) {
			
			try {
				
				playlistLoader.save( this, filename );
				
				// Reached only when save returned without throwing.
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );

			} catch ( IOException e ) {
				
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
				
			}
				
		}
		
    }

    
    private void broadcastPlaylistSaved( String filename ) {
    	
    	Intent intent = new Intent();
    	
    	intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.SylaTia.PlaylistManager.extra.FILENAME", filename );
	
		broadcastManager.sendBroadcast( intent );
		
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must cope with
     * either being absent.
     */
    private void broadcastError( String filename, String playlistId ) {
    	
    	Intent errorIntent = new Intent();
    	errorIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
    	errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	errorIntent.putExtra( "com.SylaTia.PlaylistManager.extra.STATUS", status.name() );
    	
    	if ( filename != null ) {

    		errorIntent.putExtra( "com.SylaTia.PlaylistManager.extra.FILENAME", filename );

    	}
    	
    	if ( playlistId != null ) {

    		errorIntent.putExtra( "com.SylaTia.PlaylistManager.extra.PLAYLIST_ID", playlistId );

    	}
    	
    	broadcastManager.sendBroadcast( errorIntent );
	
	
    }

    static Playlist getLoadedPlaylist() {
    	
    	return loadedPlaylist;
    	
    }

    static void setLoadedPlaylist( Playlist playlist ) {
    	
    	// Lets other code install a playlist for a later EXPAND or SAVE without a LOAD.
    	loadedPlaylist = playlist;
    	
    }

    static PlaylistStatus getStatus( ContextWrapper wrapper ) {
	
    	// Reads the stored status, so it works from any context of the app, even with no service
    	// running; with no stored key it returns UNKNOWN, and otherwise valueOf turns the constant
    	// name setStatus wrote back into the enum.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = wrapper.getSharedPreferences( "com.SylaTia.Audio590131.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( preferences != null ) {
			
			if ( preferences != null && preferences.contains( "STATUS" ) ) {
				
				status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
				
			}
			
		}
		
		return status;
    	
	}
	
    static boolean isLoading( ContextWrapper wrapper ) {
    	
    	PlaylistStatus status = getStatus( wrapper );
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    	
    }

    static boolean isSaving( ContextWrapper wrapper ) {
    	
    	PlaylistStatus status = getStatus( wrapper );
    	// EXPANDING is reported by both isLoading and isSaving.
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    	
    }

    static boolean isExpanding( ContextWrapper wrapper ) {
    	
    	PlaylistStatus status = getStatus( wrapper );
    	return ( status == PlaylistStatus.EXPANDING );
    	
    }

}
