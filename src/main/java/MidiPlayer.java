import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{

    	public boolean soundEnabled = true;
	private boolean prefetchEnabled = false;
	private boolean deallocateOnStop = false;
	public int volume = 10;
	private int currentTrack = -1;

	public Player currentPlayer;
	private Player[] tracks;
	public long lastStartTime = 0;

	public MidiPlayer( int numTracks )
	{
		currentPlayer = null;
		
		// Screens under 208 pixels high, or exactly 208x208, deallocate players on stop and
		// prefetch again at each new start. All other screens prefetch once at load and keep the
		// resources.
		if( Game.screenHeight < 208 || (Game.screenWidth == 208 && Game.screenHeight == 208) )
		{
		    deallocateOnStop = true;
		}
		else
		{
		    prefetchEnabled = true;
		}

		tracks = new Player[numTracks];
		
	}

	public final void loadTrack( int index, String name )
	{
	    
	    
	    try
	    {
	    // Tracks are read as /name.mid from the class path.
	    InputStream is = getClass().getResourceAsStream("/" + name + ".mid");
	    tracks[index] = Manager.createPlayer(is, "audio/midi");

	    tracks[index].realize();

		if( prefetchEnabled )
		    tracks[index].prefetch();
	    }
	    catch( Exception e )
	    {
	        e.printStackTrace();
	        
	        // A failed load leaves the slot null, which play treats as silence.
	        if( tracks[index] != null )
	        {
	            tracks[index].close();
	            tracks[index] = null;
	        }
	    }
	    

	}

	/**
	 * A switch to a different track within 1000 ms of the last start is dropped, not queued.
	 * Replaying the current track restarts it only when it is not already playing.
	 */
	public final void play( int newTrack, int loop )
	{
		if( !soundEnabled )
		{
		    return;
		}

		// These tracks are never played
		if( newTrack == 3 || newTrack == 12 || newTrack == 13 || newTrack == 6 || newTrack == 7 || newTrack == 4 )
		{
		    return;
		}
	
		// Will be set to true if the track is not currently prefetched
		boolean prefetchNeeded = deallocateOnStop;
	
		{	
			// We are playing a new track
			if( currentTrack != newTrack)
			{
				// Don't switch tracks more than once per second
				if( System.currentTimeMillis() - lastStartTime < 1000)
					return;
	
				// Stop the old track
				stop();
	
				// Start the new track
				currentTrack = newTrack;
	
				// We need to prefetch the new track
				currentPlayer = null;
				prefetchNeeded = deallocateOnStop;
			}
			// We are trying to play an already started track
			else
			{
				// If the player is already started, or its track failed to load, then return
				if( currentPlayer == null || currentPlayer.getState() == Player.STARTED )
					return;
	
				// We don't need to prefetch this track
				prefetchNeeded = false;
			}
		}
	
		try
		{
			currentPlayer = tracks[currentTrack];
	
			// A track that failed to load left its slot empty
			if( currentPlayer == null )
				return;

			if( prefetchNeeded )
				currentPlayer.prefetch();
	
			// Rewinds so a restarted track plays from the beginning.
			currentPlayer.setMediaTime(0);
			currentPlayer.start();
			
			// Only a successful start resets the one-second switch limit.
			lastStartTime = System.currentTimeMillis();
		}
		catch( MediaException e )
		{
			e.printStackTrace();
		}
	}

	public void stop()
	{
		if( currentPlayer == null )
			return;
	
		try
		{
			currentPlayer.stop();
	
			if( deallocateOnStop )
				currentPlayer.deallocate();
		}
		catch( MediaException e )
		{
			
			e.printStackTrace();
		}
	
		// These are reset even if stopping threw. Clearing currentTrack makes the next play of the
		// same track count as a switch, so the one-second limit applies to it.
		currentTrack = -1;
		currentPlayer = null;
	}



}
