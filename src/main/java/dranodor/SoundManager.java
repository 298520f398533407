package dranodor;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Class to manage all the sounds in the game:
 * - 'songs' (MIDI tracks 0 to 2)
 * - 'effects' (AMR samples, played as tracks 3 to 6).
 */
 class SoundManager
{
    /**
     * Only indexes 0 to 3 are read, by playEffect.
     */
    private static final boolean[] effectEnabled={true,true,true,true,false,true,false,true,
                             true,false,true,true,true};
    private static final boolean[] songEnabled  ={true,true,true,true,false,true,true,true,
                             true,true,true,true};
    private static final String songNames[] = new String[]{ "TEMA_PRINCIPAL","TEMA_LEVEL","ABOUT"};
    private static final String[] soundNames = new String[]{ "frenazo", "explosion", "item","disparo" };
    private static  byte currentEffect, currentSong;
    private static boolean songActive; //false while the last started sound is an effect
    //players to run the background music
    public static Player[] songPlayers;
    private static Player[] effectPlayers;
    public static boolean songPlaying=false;
   

    /** Creates the sound manager and loads the songs and effects. */
    public SoundManager()
    {
        // Players are static, so building a second SoundManager replaces every player for all
        // callers.
        songPlayers = new Player[songNames.length];
        effectPlayers = new Player[soundNames.length];
        //attemp to load the songs
        try
        {            
            // If one song fails, the loop stops there and the later song players stay null;
            // playTrack, playEffect and stopSong catch the exceptions this causes.
            for (int i = 0; i < songPlayers.length; i++)
            {
                    songPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream("/dranodor/snd/" +
                                                                          songNames[i] +
                                                                          ".mid"),
                                                              "audio/midi");
                    songPlayers[i].realize();
                }
            currentSong = 0;
        }
        catch (MediaException me)
        {
            //if something fails, just go along muted. no problem.
            System.out.println("problemas creando midis");
            System.out.println("media error: "+me);
        }
        catch (Exception e)
        {
            //if something fails, just go along muted. no problem.
            System.out.println("exception error : "+e);
        }

        //attemp to load the effects
        try
        {
            // Effects load in their own try block, so a failed song does not stop them loading.
            for (int i = 0; i < effectPlayers.length ; i++)
            {
                effectPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream("/dranodor/snd/" +
                                                                          soundNames[i] +
                                                                          ".amr"),
                                                              "audio/amr");
                effectPlayers[i].realize();
                effectPlayers[i].prefetch(); //this way, they start faster when we actually need them
            }
            currentEffect = 0;
            //if the code reaches this place, then everything was loaded ok, no problema
              
        }
        catch (MediaException me)
        {
            //if something fails, just go along muted. no problem.
            System.out.println("problemas creando sonidos");
            System.out.println("media error: "+me);
        }
        catch (Exception e)
        {
            //if something fails, just go along muted. no problem.
            System.out.println("exception error : "+e);
        }
        
    }

    /**
     * Starts a track; same as playTrack.
     * @param track track to run.
     * @param loops 0 to loop forever, otherwise play once.
     */
    public static final void startTrack(byte track,int loops)
    {
        playTrack(track,loops);
    }

    /**
     * Plays a track or effect once.
     * @param track track to run.
     */
    public static final void playTrackOnce(byte track)
    {
        // Any loops value other than 0 plays once, so 2 behaves like 1.
        playTrack(track,2);
    }

    /**
     * Used to play tracks.
     * @param track track to run.
     * @param loops 0 to loop forever, otherwise play once.
     */
    public static final void playTrack(byte track, int loops)
    {
        //if it is a sound effect, use playEffect
    	if(track>2 && track<7){
    		// Tracks 3 to 6 are effects and bypass the song branch below.
    		playEffect(track);
    	}else
    	//if it is a song, go along
        if(Settings.getFlag(2) && track <3)
        {
            int l;
            // MMAPI uses -1 to loop forever; 0 maps to -1 and every other value to a single play.
            l=(loops==0) ? -1:1;
            byte i=currentSong;
            try {

                //stop the current song, or the current effect if it is playing
                if (songActive || (effectPlayers[currentEffect].getState() !=Player.STARTED) ){
                	songPlayers[i].stop();
                    
                	  
                }else{
                	i=currentEffect;
                	effectPlayers[i].stop();

                	  
                	
                }

                
                // Prefetch each time so a player stopped earlier is ready before start.
                songPlayers[track].prefetch();
                songPlayers[track].setLoopCount(l);
                songPlayers[track].start();
                songPlaying=true;
                currentSong=track; // assign new track
                songActive=true; // a song is playing since we just started
          
                
            } catch (MediaException me) {
            	 
            //if something fails, just go along muted. no problem. 
        } catch (Exception e) {
            System.out.println("error de midi"+e); 
        }
    }
    

    }

    /**
     * Used to stop the current song.
     */
    public static final void stopSong()
    {

        try
        {
            songPlayers[currentSong].stop();
            // songPlaying clears only here, so it stays true after a song that played once has
            // ended.
            songPlaying=false;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Plays an effect if nothing blocks it.
     * @param track track to run (3 to 6).
     */
    public static final void playEffect(byte track)
    {
        // Tracks 3 to 6 map to effect indexes 0 to 3; track 5 selects index 2.
        byte selectedEffect=(byte)(track-3);
        if(Settings.getFlag(2))
        {
            // Plays when the effect is enabled and none of effects 1 and 2 or songs 0 and 1 is
            // running, or else when both the current effect and the effect whose index equals
            // currentSong are idle.
            try
            {   // play if the effect is enabled and nothing else is playing,
                // or if the current effect and the effect in the song's slot are idle
            	if ((  
            			(effectEnabled[selectedEffect]&&
            		 !((effectPlayers[2].getState() ==Player.STARTED) 
            		  ||(songPlayers[0].getState() ==Player.STARTED)
            		  ||(songPlayers[1].getState() ==Player.STARTED) 
            		   ||effectPlayers[1].getState() ==Player.STARTED))  
            		   ||(
            		  ((effectPlayers[currentEffect].getState() !=Player.STARTED)&&
            		   (effectPlayers[currentSong].getState() !=Player.STARTED)&&
            		   (effectPlayers[currentSong].getState() !=Player.STARTED))
            		  	   
            		   
            		   )         
            
            	))
            	
                {
                	
    					// Only one effect plays at a time: the previous one stops and the new one
    					// is rewound to its start.
    					effectPlayers[currentEffect].stop();
    					effectPlayers[selectedEffect].setMediaTime(0);
    				
                    //play effect
                    effectPlayers[selectedEffect].start();
                    System.out.println("tirando efecto "+selectedEffect);
                    currentEffect=selectedEffect;
                    // With songActive false, the next playTrack stops this effect instead of the
                    // song.
                    songActive=false; //a effect just started playing
                }

            }
        catch (Exception e) {
	          
            System.out.println("error de sonido"+e);
	}


        }
    }

    /**
     * Used to determine if a song or an effect is playing.
     */
    public static final boolean isPlaying()
    {
       
        // Reports the songPlaying flag rather than the song player's state, plus the last effect
        // while it is still running.
        return  ((songPlaying || (!songActive && effectPlayers[currentEffect].getState() ==Player.STARTED) ));
    }


    //shortcut to kill the sound right away
    public static void stopAll()
    {
        // Only the song is stopped; a running effect keeps playing.
        stopSong();
    }
} // SoundManager
