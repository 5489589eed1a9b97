/*
 * Loads integer-keyed, comma-separated lines from a resource into a table, copies chosen fields
 * into static flags and numbers, then drops the table. Those fields then steer sound playback
 * (media players or plain tones), key-code remapping, a repeat timer and an orientation warning
 * screen. loadConfig must run before initSounds and the other methods, because they read the flags
 * it sets, such as tonesOnly, mimeIndex and singlePlayer. Field lookups share a one-line cache
 * (cachedKey, cachedValue) and return null, false or -999 once the table is gone.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameConfig{

	/**
	 * ID of the line held in cachedValue, or -1 when none is cached, so reading several fields of
	 * one entry costs a single table lookup.
	 */
	public static int cachedKey=-1;  
	public static String cachedValue; 
	/**
	 * Maps an Integer ID to its full raw line, ID field included; it is filled and discarded
	 * inside loadConfig, so it is null at other times.
	 */
	public static Hashtable configTable=null;    	
	public static boolean loopOnEventThread=false;
	public static boolean fixedFrameDelay=false;	
	public static int fixedFrameDelayMillis;
	public static boolean skipGarbageCollection =false;	
	public static boolean timedRepeat =false;	
	public static int repeatInterval;		
	public static boolean noPauseOnHide =false;		
	public static boolean pauseOnPauseApp=false;
	public static boolean fixedScreenSize =false;	
	public static int fixedScreenWidth;
	public static int fixedScreenHeight;		
	public static boolean fullScreen =false;
	public static int screenSizeMode;
	public static boolean keyMapEnabled=false;
	/**
	 * One row per logical key, holding the raw codes read from field i+1 of entry 41; 19 rows line
	 * up with the 19 entries mapKey builds in keyCodeMap, and rows with no field stay null.
	 */
	public static int keyMap[][]=new int[19][];
    public static int blockedKeys[]=null;
    public static boolean pointerInputDisabled=false;
    public static boolean noSensor=true;
	/**
	 * Default of 4096, restored by loadConfigVars when entry 248 has no field 1.
	 */
	public static int vibrationScale=4*1024;
	public static boolean skipIntroFades=false;	
	public static boolean shakeEnabled=false;
	public static boolean debugMode=false;
	public static boolean playWhenMuted=false;
	public static boolean effectsEnabled=false;
	public static boolean allowRepeatSounds=false;
	/**
	 * 1-based pair index into mimeTypeSuffixes; initSounds subtracts one before using it.
	 */
	public static int mimeIndex;	
	public static int keyCodeMap[]=null;
	public static long elapsedTime=0;
	/**
	 * When true, the next due tick is suppressed; tickRepeat clears it.
	 */
	public static boolean skipNextTick=false;	
	/**
	 * One player per sound, or a single shared slot in singlePlayer mode; null until initSounds,
	 * and left null in tones-only mode.
	 */
	private static Player players[];		
    private static String soundFiles[];
	private static String MIMETypes[]; 
	private static boolean loopingSounds[];
	/**
	 * Sound index whose player sits in the shared slot in singlePlayer mode, -1 when none.
	 */
	private static int currentPlayerIndex=-1;
	public static boolean tonesOnly=false;
	public static int toneMinPitch;	
	public static int toneMaxPitch;
	public static int toneMinDuration;
	public static int toneMaxDuration;
	public static boolean volumeControlled=false;
	public static int volumeLevel;	
	public static boolean prefetchPlayers=false;
	public static boolean realizePlayers=false;
	public static boolean deallocatePlayers=false;
	public static boolean singlePlayer=false;
	public static boolean closePlayers=false;
	public static boolean stopBeforePlay=false;	
	public static boolean loopForever=false;
	public static boolean noVibration=false;
	public static boolean orientationCheck=false;
	public static boolean portraitLock=false;
	public static boolean landscapeLock=false;
	public static boolean showLoading=false;
	public static boolean debugOverlay=false;
	public static boolean useAltSoftKeyLabel=false;		
	public static boolean hasDirectionPad=false;
	public static boolean hasKeypad=false;
	/**
	 * Flat pairs: pair k has the file-name suffix at 2k and its MIME type at 2k+1.
	 */
	private final static String mimeTypeSuffixes[] = {
	 "mid", "audio/midi",		// MIDI
	 "wav", "audio/x-wav",		// WAV
	 "amr", "audio/amr"			// AMR
	};
	/**
	 * Zero means the repeat clock has not started yet.
	 */
	private static long lastTickTime=0;		

	/**
	 * Field 0 is the ID itself, so hasValue(id,0) just tests that the entry exists; for the line
	 * "2, 40", hasValue(2,0) and hasValue(2,1) are true and hasValue(2,2) is false.
	 */
	public static final boolean hasValue(int lookupID, int fieldNum) { 
		String lookupValue;
		if(configTable==null) return false;
		if(( lookupValue = lookupString(lookupID, fieldNum)) != null) {
			if(lookupValue.equals("")) return false;
			else return true;
		}
		return false;
	}


	/**
	 * -999 marks an absent table, a missing field or an empty field; non-numeric text throws
	 * NumberFormatException to the caller. For "2, 40", intValue(2,1) gives 40 because fieldAt
	 * trims the space.
	 */
	public static final int intValue(int lookupID, int fieldNum) {
		String lookupValue;
		if(configTable==null) return -999;
		if((lookupValue=lookupString(lookupID,fieldNum))!=null) {
			if(lookupValue.equals("")) return -999;
			else return Integer.valueOf(lookupValue).intValue();
		}
		return -999;
    }
      
    
    public static final String lookupString(int lookupID, int fieldNum) {
    	if(configTable==null) return null;    	
    	// On a cache miss cachedKey is reset to -1, so a stale line is never reused for another
    	// ID.
    	if (cachedKey != lookupID){
    		cachedValue = (String) configTable.get(new Integer(lookupID));
    		if (cachedValue==null) {
    			cachedKey=-1;
    			return null;
    		}
    		cachedKey=lookupID;
    	}
        return fieldAt(cachedValue,fieldNum,',');
    }
    

	/**
	 * Field 0 is the text before the first separator. For "21,240,320" and field 2, the loop finds
	 * commas at 2 and 6, no later comma exists, and substring(7) gives "320"; field 3 gives null,
	 * and empty text between two separators gives "".
	 */
	public static final String fieldAt(String line, int fieldNum, char fieldSep) {      	
		int startPos=-1;               
		int endPos=-1;                                
		for (int i=0; i<fieldNum; i++) {
			startPos=line.indexOf(fieldSep,startPos+1);
			if (startPos == -1) return null; 
		}                              
		endPos=line.indexOf(fieldSep,startPos+1);
		if (endPos==-1) {
			return line.substring(startPos+1).trim();
		} else {
			return line.substring(startPos+1,endPos).trim();
		}
	}


	/**
	 * The count includes field 0. For "228,5,7", fields 0 to 2 are found and field 3 is null,
	 * leaving fieldCount at 4 after the post-increment, so 3 is returned.
	 */
	public static final int countFields(int lookupID) {
		int fieldCount=0;
		while(lookupString(lookupID,fieldCount++)!=null);
		return fieldCount-1;
	}



	public static final void loadConfigVars() {
		System.out.println("processInfVariables");		
		int codeCount;
		String codeList;        
		                                
		// Flags come from the presence of an entry (field 0), and numbers from its later fields,
		// which are -999 when the entry or field is absent.
		loopOnEventThread       =  hasValue(1,0);				//   1 (1)
		fixedFrameDelay         =  hasValue(2,0);	
		fixedFrameDelayMillis   =  intValue(2,1);
		skipGarbageCollection   =  hasValue(3,0);				//   3 (1)
		timedRepeat             =  hasValue(11,0);	    		//  11 (1)
        repeatInterval          =  intValue(11,1);				//  11 (2)
		noPauseOnHide           =  hasValue(12,0);				//  12 (1)
		pauseOnPauseApp         =  hasValue(13,0);				//  13 (1)
		fixedScreenSize         =  hasValue(21,0);				//  21 (1)
		fixedScreenWidth        =  intValue(21,1);				//  21 (2)
		fixedScreenHeight       =  intValue(21,2);      		//  21 (3)  
		fullScreen              =  hasValue(23,0);    			//  23 (1)
		screenSizeMode          =  intValue(23,1);      		//  23 (2) 
		                        	   	
		keyMapEnabled           =  hasValue(41,0);				//  41 (1)
        if (keyMapEnabled) {
			 // Each field of entry 41 is a colon-separated code list: "-6:53" gives
			 // keyMap[i]={-6,53}. An empty field still counts as one code, and since parseInt
			 // rejects "" that code becomes -999.
			 for (int i=0;i<keyMap.length;i++) {
				if ((codeList=lookupString(41,i+1))!=null) {
					for (codeCount=0; fieldAt(codeList,codeCount,':') != null; codeCount++);
					if (codeCount>0) {
						keyMap[i]=new int[codeCount];
						for (int j=0; j<keyMap[i].length; j++) {
						  	String codeText = fieldAt(codeList,j,':');
						  	int rawCode;
						  	try {
						  		rawCode = Integer.parseInt(codeText);
						  	} catch(NumberFormatException  e) {
						  	  rawCode=-999;
						  	}
						  	keyMap[i][j]=rawCode;
						}
					}
				}
			 }
        }
        
        if(hasValue(228,0)) {
          int fieldCount=countFields(228);
          // Field 0 is the ID, so the codes are read from field 1 onward.
          blockedKeys=new int[fieldCount];
          for(int i=0; i<fieldCount; i++) {
          	 blockedKeys[i]=intValue(228,1+i);
          }
        }
              
        playWhenMuted= hasValue(42,0);      		//  42(1)
             		
		hasValue(60,0);		//  60 (1)	   	
	
		effectsEnabled= hasValue(61,0);		//  61 (1)
		intValue(61,1);
		allowRepeatSounds=hasValue(63,0);	//  63 (1)
		mimeIndex=intValue(63,1);     //  63 (2)
		tonesOnly=hasValue(68,0);	//  68 (1)
		toneMinPitch=intValue(68,1);
		toneMaxPitch=intValue(68,2);
		toneMinDuration=intValue(68,3);
		toneMaxDuration=intValue(68,4);
		hasValue(73,0);	//  73 (1) 
		volumeControlled=hasValue(74,0);	//  74 (1) 
		volumeLevel=intValue(74,1);	//  74 (2)
		hasValue(76,0);
		prefetchPlayers=hasValue(77,0);
		realizePlayers=hasValue(78,0);
		deallocatePlayers=hasValue(79,0);
		singlePlayer=hasValue(80,0);
 		closePlayers=hasValue(81,0);
		stopBeforePlay=hasValue(82,0);
		loopForever=hasValue(83,0);
  		noVibration=hasValue(102,0);
		showLoading=hasValue(201,0);	// 	201 (1)	
		debugOverlay=hasValue(202,0);	// 	202 (1)		
		hasValue(203,0);		// 	203 (1)		                          
		pointerInputDisabled=hasValue(227,0);
		orientationCheck=hasValue(131,0);	//  	131 (1) 
		// Field 1 of entry 131 picks the lock: 1 is portrait, 2 is landscape, and any other value
		// sets neither.
		portraitLock=intValue(131,1)==1; 	//  	131 (2)                	    		
		landscapeLock=intValue(131,1)==2; 	//  	131 (2)	                        	                             		
		intValue(131,1); //  131 (2) 
		hasValue(208,0);		//  208 (1)	
		noSensor=hasValue(241,0);		//  241(1)			
		vibrationScale=intValue(248,1);		//  248 (2)
		if(vibrationScale==-999) vibrationScale=4*1024;
		skipIntroFades=hasValue(247,0);
		shakeEnabled=hasValue(225,0);
		hasDirectionPad=hasValue(249,0);		//  249 (1)	  
		hasKeypad=hasValue(250,0);		//  250 (1)	  
		hasValue(251,0);		//  251 (1)	  
		hasValue(252,0);		//  252 (1)	          
        useAltSoftKeyLabel=hasValue(245,0); 		//  245 (1) 
		debugMode=hasValue(253,0); 		//  253 (1)	          
	} 


	/**
	 * Each line is stored under the integer before its first comma, or under the whole line when it
	 * has none; blank lines are passed over. Only lines ending in '\n' are stored, so a final line
	 * without a newline is dropped.
	 */
	public static final boolean loadConfig() {        	
		// The path is absolute, starting from the root of the JAR.
		String infName = "/boxal.inf";         	
        InputStream in;
        int nextChar;
        boolean configured=false;
        try {
          // The leading '/' makes the path absolute, from the root of the JAR.
          in= GameConfig.class.getResourceAsStream(infName);
		  if(in==null) {
		  	System.out.println("no stream");        
		  	return false; 
		  }       
		  try {
			  // read config file
		      StringBuffer line = new StringBuffer();	      		     
		      configTable=new Hashtable();		      		      
		      // Bytes are cast straight to char, so only single-byte characters come through
		      // unchanged.
		      while (((nextChar = in.read()) != -1)) {		      		      
					 char appChar=(char)nextChar;
					 if (appChar == '\n') {
						  // process line
					  		String completeLine = line.toString();                         
			  				// The stored line keeps any trailing '\r'; fieldAt's trim removes it
			  				// from the last field.
			  				int pos=completeLine.indexOf(',');                         
			  				// An ID-only line is its ID, less a trailing '\r'; a blank line holds no entry.
			  				if (pos==-1) pos=completeLine.trim().length();
			  				if (pos>0) {
			  					// The ID is parsed untrimmed, so a leading space throws; the inner
			  					// catch then leaves configured false and loadConfigVars is never
			  					// run.
			  					Integer lookupID = new Integer(Integer.parseInt(completeLine.substring(0,pos)));
				  		    	configTable.put(lookupID,completeLine);
			  				}
					  	    // Clears the buffer for the next line.
					  	    line.delete(0,line.length());
					  	    continue;
					 }
					 line.append(appChar);			         
		      } //while !eof
		      in.close();		  
		      // post process			
			  loadConfigVars();  	      			
		      configTable=null;		      
			  configured=true;
		  } catch (Exception error) {
		  	 System.out.println(error.toString());		 
		  	 in.close();
		  }		    			
  		} catch (Exception error) {
  		  System.out.println(error.toString());		  
		}	
		return configured; 
        
	}
 
    
    /**
     * The caller's array is stored rather than copied, so the name fixes made here (empty names
     * set to null, a missing leading '/' added) change the caller's array too.
     */
    public static final void initSounds(String soundFileList[], boolean loopingSoundList[]) {        
    	// Sound and MIDI
    	try {
		      // resource paths must begin with "/"
			  soundFiles=soundFileList;  
			  loopingSounds=loopingSoundList;
			  for (int i=0; i<soundFiles.length;i++) {
			  	  if (soundFiles[i]!=null && soundFiles[i].length()<1) soundFiles[i]=null;				 
		          if (soundFiles[i]!=null && soundFiles[i].charAt(0)!='/') { 
		          	  soundFiles[i]='/'+soundFiles[i];		          	
		          }
		      }	
		      // In tones-only mode no players are created, players stays null, and playSound plays
		      // tones.
		      if (tonesOnly) return;	            
		      // MIME types (order is important)	            
			  MIMETypes = new String[soundFiles.length];			  	        
		      // For example, mimeIndex 2 gives defaultMIME 1, the "wav"/"audio/x-wav" pair; only
		      // values 1 to 3 pass the range check below.
		      int defaultMIME = mimeIndex;
		      defaultMIME--; // internal indexing
		      int pairIndex=0;
			  for (int i=0; i<MIMETypes.length; i++) {
				  if(soundFiles[i]!=null) {
					  String sndFile=soundFiles[i].toLowerCase(); 
					  pairIndex=0;
					  // Every pair is tried in turn, so when several suffixes occur in one name
					  // the last matching pair sets the MIME type.
					  for(int j=0; j<mimeTypeSuffixes.length/2; j++) {  
							int pos=sndFile.indexOf(mimeTypeSuffixes[pairIndex*2+0]);
							if (pos>-1) {
								// For a looping sound with allowRepeatSounds and mimeIndex 3,
								// "/theme.mid" is cut at its "mid" match and becomes "/theme.amr"
								// with "audio/amr"; everything from the matched suffix onward is
								// replaced.
								if((loopingSoundList!=null) && loopingSounds[i] && (defaultMIME >= 0) && (defaultMIME < 3)) {
								  if(allowRepeatSounds) {
									  soundFiles[i]=soundFiles[i].substring(0,pos)+mimeTypeSuffixes[defaultMIME*2+0];
									  MIMETypes[i]=mimeTypeSuffixes[defaultMIME*2+1];	
								  } else MIMETypes[i]=mimeTypeSuffixes[pairIndex*2+1];
								} else MIMETypes[i]=mimeTypeSuffixes[pairIndex*2+1];
							}
							pairIndex++;
					  }
				  }
			  }
			  // In single-player mode the slot is filled lazily by playSound; otherwise every
			  // player is created up front.
			  if(singlePlayer) { 
			  	players=new Player[1];
			  } else {
			  	players=new Player[soundFiles.length];
			  	for (int i=0; i<players.length; i++) createPlayer(i);
			  }
		} catch(Exception e) {
		  System.out.println("sound error"+e.toString());
		}
    }


    /**
     * In single-player mode every sound goes into slot 0. If creation fails, the slot is left as
     * it was.
     */
    private static final void createPlayer(int idx) {
    	if(tonesOnly) return;
    	int playerIdx=idx;
    	if(singlePlayer ) playerIdx=0;
    	if(soundFiles[idx]==null) return;   	
    	try {    	  	
		  InputStream clipStream = openResource(soundFiles[idx]);	     		  	             
		  Player player=Manager.createPlayer(clipStream,MIMETypes[idx]);
		  // The shared slot's previous player is closed, so switching sounds leaves none open.
		  if(players[playerIdx]!=null) players[playerIdx].close();
		  players[playerIdx]=player;          			
    	} catch (Throwable  e) {
          System.out.println("unable to load "+soundFiles[idx]+"mime "+MIMETypes[idx]);
    	}
    }


    /**
     * Clamps the pitch and the duration to the configured ranges. Tone errors are ignored.
     */
    private static final void playTone(int pitch, int duration, int intensity) {
		  // The maximum is applied before the minimum, so when toneMinPitch exceeds toneMaxPitch
		  // the minimum wins; with a range of 50 to 70, pitch 40 plays at 50.
		  if(pitch>toneMaxPitch) pitch=toneMaxPitch;
		  if(pitch<toneMinPitch) pitch=toneMinPitch;
		  if(duration<toneMinDuration) duration=toneMinDuration;
		  if(duration>toneMaxDuration) duration=toneMaxDuration;
    	  try {
			Manager.playTone(pitch,duration,intensity);
		  } catch(Exception  e) {
		  }          		
    }
    
	            
	public static final void playSound(int idx, int repeatCount) {
    	try {    		
    		if(idx<0) return;    		
    		if(tonesOnly) {
    			// Odd indices play a lower, longer tone and even indices a higher, shorter one.
    			if(idx%2==1) playTone(40,200,80); else playTone(50,120,70);
    			return; 				
    		}
    		if(players==null) return; // sounds not initialised
		  	// Looping sounds need allowRepeatSounds, and all other sounds need effectsEnabled.
		  	if(loopingSounds!=null) {
			    if((!loopingSounds[idx])&&(!effectsEnabled)) return;
			    if((loopingSounds[idx])&&(!allowRepeatSounds)) return;
		  	}
		    if(stopBeforePlay) stopSound(idx);
		    int playerIdx=idx;
		    if(singlePlayer) {		    	
		    	// The shared slot is rebuilt when another sound holds it, or every time when
		    	// closePlayers is set, because stopSound then closes and nulls the slot.
		    	if((currentPlayerIndex!=idx)||closePlayers) createPlayer(idx);
		    	playerIdx=0;
		    	currentPlayerIndex=idx;
		    }						            
		   	if(players[playerIdx] == null) return;			   	
		    if(realizePlayers) players[playerIdx].realize();            
            if(prefetchPlayers) players[playerIdx].prefetch();	     
            if(volumeControlled) {
      			try {
		 		    VolumeControl volumeControl=(VolumeControl)(((Controllable)players[playerIdx]).getControl("javax.microedition.media.control.VolumeControl"));
					if(volumeControl!=null) volumeControl.setLevel(volumeLevel); 
	      		}catch(Exception  e) { }				
		    }  
            // In the media API a loop count of -1 plays without end; with loopForever it becomes a
            // finite 999 instead. Errors from setLoopCount or start end in the catch below.
            if(loopForever&&repeatCount==-1) players[playerIdx] .setLoopCount(999); else players[playerIdx].setLoopCount(repeatCount);	                            	                             		                		
	        players[playerIdx].start();	                  
    	} catch(Throwable  e) { 
  		   System.out.println("play error"+e.toString());    		
    	}
    }
      


    /**
     * In single-player mode any index stops the shared slot and marks it unowned. The volume is
     * set to 0 before stop is called.
     */
    public static final void stopSound(int idx) {    	
    	if(tonesOnly) return;
    	if(players==null) return; 
    	int playerIdx=idx;
    	if(singlePlayer) {
    		playerIdx=0;
    		currentPlayerIndex=-1;
    	}    	
    	if(players[playerIdx] == null) return;    	    	 	
      	if (volumeControlled) {     	      	  			
      	  try {
      		VolumeControl volumeControl =(VolumeControl)(((Controllable)players[playerIdx]).getControl("javax.microedition.media.control.VolumeControl"));
			if(volumeControl!=null) volumeControl.setLevel(0);            				      		      				
      	  } catch(Exception  e) { }
      	}
    	try {    	
	      	players[playerIdx].stop();	      		
	      	if (deallocatePlayers) players[playerIdx].deallocate();	            	
	      	// Closing only happens in single-player mode, which forces playSound to create a new
	      	// player next time.
	      	if (singlePlayer&&closePlayers){	      		
	      		players[playerIdx].close();
	      		players[playerIdx]=null;
	      		currentPlayerIndex=-1;
	      	}
      		return;
      	} catch(Exception  e) { 
		    return;      	
        }       
    }    


	/**
	 * In single-player mode the array has length 1, so only stopSound(0) runs, and that stops the
	 * shared slot.
	 */
	public static final void stopAll() {
		if(players==null) return; 
		for (int i=0; i<players.length; i++) stopSound(i);	    	
	}
    
    
	/**
	 * Every call that does not fire restarts the clock, so it fires only when the gap since the
	 * previous call exceeds repeatInterval. With 100 ms, calls at 0, 50 and 200 return false,
	 * false and true (200-50=150). The first call only starts the clock.
	 */
	public static final boolean tickRepeat() {		
		if (!timedRepeat) return false;
		if (lastTickTime != 0) { 				  
		  elapsedTime = System.currentTimeMillis() - lastTickTime;	      
		  if ((elapsedTime > repeatInterval) && (!skipNextTick)) {
		  	lastTickTime = System.currentTimeMillis();
		    return true;
		  }	      
		}
	    lastTickTime = System.currentTimeMillis();
		skipNextTick = false;	    
		return false;
	}
      
	public static final int mapKey(Canvas canvas, int keyCode) { // mapped codes of +-21 and +-22 also match the negated key code
        // A blocked code returns -999 before any mapping is tried.
        if(blockedKeys!=null) {
         for(int i=0; i<blockedKeys.length; i++) {
	    	   if(keyCode==blockedKeys[i]) return -999;
         }
     	} 		
      	if (keyMapEnabled) {
      		if(keyCodeMap==null){
		        // Built on first use: soft-key codes 1000 and 1001, then the device codes for the
		        // FIRE, UP, DOWN, LEFT and RIGHT game actions, then the character codes of the
		        // keypad keys. Row i of keyMap maps to entry i.
		        int onScreenKeys[]={
		      	  1000,1001,
		      	  canvas.getKeyCode(8),canvas.getKeyCode(1),canvas.getKeyCode(6),canvas.getKeyCode(2),canvas.getKeyCode(5),
		      	  '1','2','3','4','5','6','7','8','9','*','0','#'
		        };
		        keyCodeMap=onScreenKeys;
      		}
      		 // check codes
			for (int i=0; i<keyCodeMap.length; i++) {
    			for(int j=0; keyMap[i]!=null && j<keyMap[i].length; j++) {
    				// For example, if keyMap[0]={-6}, key -6 returns 1000; if a row holds 21, key
    				// -21 also matches it.
    				if(keyMap[i][j]==keyCode || ((Math.abs(keyMap[i][j])==21 || Math.abs(keyMap[i][j])==22) && (keyMap[i][j]==-keyCode))) return keyCodeMap[i];
				}
      		}
			// Codes matched by no row pass through unchanged.
			return keyCode;
    	}
        // Without a key map, the soft keys -6 and -7 still map to 1000 and 1001.
        if (keyCode==-6) return 1000;
        if (keyCode==-7) return 1001;        
      	return keyCode; // return raw keycode
	}
      
      
      private static boolean orientationWrong=false;
      
      
     public static final boolean drawOrientationWarning(Canvas canvas, Graphics g) { 
     	if (!orientationCheck) return false; 
     	int screenHeight=((Displayable)canvas).getHeight();
     	int screenWidth=((Displayable)canvas).getWidth();        	         	         	                	          
        // A square screen counts as landscape.
        boolean portrait=screenWidth<screenHeight; 
        // The flag persists between calls and is left unchanged when neither lock is set.
        if ((!portrait && portraitLock)||(portrait && landscapeLock)) orientationWrong=true;
        else if ((portrait && portraitLock)||(!portrait && landscapeLock)) orientationWrong=false;
        String messages[]={"PLEASE REORIENTATE HANDSET SCREEN","RÉORIENTEZ L'ÉCRAN S'IL VOUS PLAÎT","BITTE RICHTE DISPLAY NEU AUS","RIPOSIZIONA SCHERMO","REORIENTA LA PANTALLA DEL MÓVIL"};
        if(orientationWrong) {        
		  g.getFont();
	      int fontSize=Font.SIZE_SMALL;
	      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,fontSize));
	      g.setColor(0);
	      g.fillRect(0,0,((Displayable)canvas).getWidth(),((Displayable)canvas).getHeight());	            	       
	      g.setColor(0xffffff);
	      // The five lines sit 20 px apart and are centred vertically: a height of 320 gives
	      // y=(320-100)/2=110. The method returns true only when it has painted this screen.
	      int y = ((((Displayable)canvas).getHeight()-messages.length*20)>>1);      
		  int x = 7; 
	      for (int i=0; i<messages.length; i++) {
	         g.drawString(messages[i], x, y, Graphics.LEFT|Graphics.TOP);       
	         y+=20;      
	      } 
	      return true;	     
        }
        return false; 
     }


    public static final InputStream openResource(String path) {		
		// Class.getResourceAsStream returns null when the resource is absent; a path without a
		// leading '/' resolves relative to this class's package.
		InputStream in = GameConfig.class.getResourceAsStream(path);
        return in;
    }


} // GameConfig
