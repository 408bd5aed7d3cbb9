/*
 * A thread that interprets a byte-coded event list in data, starting at offset eventList, and
 * drives clips obtained from base. Each opcode's value sets its length, and zero bytes mark beats.
 * At each beat the thread tells listeners the position, waits out beatLength milliseconds, applies
 * any pending jump held in nextPos and nextPtr, and checks that the next bar's clips are loaded.
 * Other threads steer it only through flags (paused, startSpooling with spoolTo, playout), and
 * sleepState wakes it from its sleeps. The constructor starts the thread at once.
 */
import java.util.Vector;

/** The player thread of the IMPS player that runs the music. */
public class IMPSPlayer extends Thread {

        /**
         * Opcode values. The range an opcode falls in fixes its total length: below 0x40 one byte,
         * below 0x60 two, below 0x70 three, below 0x80 four, below 0xA0 five, below 0xC0 six,
         * below 0xE0 seven, and from 0xE0 up a zero-terminated run.
         */
        static final int i_beat    = 0x00;
        static final int i_stop    = 0x01;
        static final int l_loop    = 0x02;
        static final int i_phrase  = 0x03;
        static final int e_bpb     = 0x40;
        static final int c_play    = 0x43;
        static final int c_stop    = 0x44;
        static final int c_drop    = 0x45;
        static final int c_loop    = 0x46;
        static final int c_needed  = 0x47;
        static final int c_once    = 0x48;
        static final int c_oncestun= 0x49;
        static final int l_fine    = 0x4a;
        static final int c_freeze  = 0x4b;
        static final int c_every   = 0x60;
        /**
         * The (byte) cast makes these values negative ints, such as -128 here, so they match the
         * sign-extended byte that switch(data[eventPtr]) compares against.
         */
        static final int i_blen    = (byte) 0x80;
        static final int l_jump    = (byte) 0x81;
        static final int c_load    = (byte) 0xa0;
        static final int l_repeat  = (byte) 0xa1;
        static final int l_del     = (byte) 0xa2;
        static final int l_coda    = (byte) 0xa3;
        static final int c_playarg = (byte) 0xa4;
        static final int l_cond    = (byte) 0xc0;
        static final int l_condl   = (byte) 0xc1;
        static final int l_condg   = (byte) 0xc2;
        static final int e_comment = (byte) 0xe0;

    /**
     * Index of the current beat; it is -1 until the first beat marker is reached.
     */
    private int playPos;
    /**
     * Byte offset in data of the next instruction to execute.
     */
    private int eventPtr;

    /**
     * Pending jump target; calculatePos sets nextPos, flow opcodes set nextPtr, and the beat
     * handler applies both only when neither is -1.
     */
    int nextPos = -1;
    int nextPtr = -1;
    
    /**
     * paused is the requested state; actually_paused is true only while run is inside its pause
     * wait.
     */
    private boolean paused;
    private boolean actually_paused;
    
    private IMPSBase base;
    private byte[] data;
    private int eventList;
    private int n_clips;
    private int n_beats;
    
    /**
     * Maps a one-byte bin operand to a clip number for base.getClip; -1 marks an empty bin.
     */
    private int[] clipInBin = new int[256];
    /**
     * Repeat period in beats for each bin, 0 when the bin is not repeating; clipLastPlayed holds
     * the beatCount of the bin's last repeat.
     */
    private int[] clipOnEvery = new int[256];
    private int[] clipLastPlayed = new int[256];
    /**
     * Set from the operand of an i_blen instruction.
     */
    private int beatLength = 500; //milliseconds
    
    private Vector playListeners;

    /**
     * startSpooling and spoolTo hold a request from setPlayPos until the run loop picks it up;
     * playout asks for a skip to the end at the next l_loop or i_phrase.
     */
    private boolean startSpooling;
    private int spoolTo = -1;
    private boolean playout;

    private boolean initSoundSystem = true;
    
    /**
     * sleepstate is true while the run thread may be sleeping; interruptedstate records a wake
     * request that came while it was not, so the next sleep is skipped.
     */
    private boolean sleepstate, interruptedstate;
    
    private static final int SLEEP_START=1, SLEEP_END=2, SLEEP_INTERRUPT=3;

    public IMPSPlayer(IMPSBase base, byte[] data, int eventList, int n_clips, int n_beats) {
        this(base, data, eventList, n_clips, n_beats, true);
    }

    /**
     * Every field is assigned before start(), so the new thread sees them all.
     */
    public IMPSPlayer(IMPSBase base, byte[] data, int eventList, int n_clips, int n_beats, boolean initSoundSystem) {
        this.base   = base;
        this.data   = data;
        this.eventList = eventList;
        this.n_clips  = n_clips;
        this.n_beats  = n_beats;

	this.initSoundSystem = initSoundSystem;
        start();
    }

    /** Add an object to be notified of play position updates from the player. */

    public void addPlayListener( AVonicsPlayListener listener ) {
	// Created lazily; listeners are later iterated under a lock on this Vector.
	if ( playListeners==null ) {
	    playListeners = new Vector();
	}
	playListeners.addElement( listener );
    }

    /** Pause or unpause the player. */ 

    public void setPaused( boolean pause ) {	
	// After a pause the clips are stopped, and in both directions the thread is woken so it sees
	// the change without finishing a sleep that may last up to 10 s in the pause wait.
	paused = pause;
	
	if (pause) {
		stopMusic();
	}
	
	sleepState( SLEEP_INTERRUPT );
    }
    
    /** Find out if the player is paused. */

    public boolean getPaused() {
	return paused;
    }

    /**
     * Turns a relative jump into an absolute offset and sets nextPos to playPos plus or minus the
     * beats crossed. The forward branch walks instruction by instruction from startingPoint, the
     * end of the jumping instruction, until it reaches eventPtr + count, adding one per zero byte.
     * The backward branch walks from the target up to eventPtr, subtracting one per zero byte. For
     * example, with playPos 4, eventPtr 100 and count 12 on a 5-byte jump, the walk starts at 105.
     * If one beat marker lies before 112, nextPos becomes 5, and if the target byte is itself a
     * marker, it is stepped over and nextPos becomes 6.
     */
    private int calculatePos(int startingPoint, int count)
    {
	int temp;
	
	if (count > 0)
	{
	    temp = startingPoint;
	    nextPos = playPos;
	    
	    do
	    {
		// Because of the do-while, the body runs at least once, even when startingPoint is already
		// at or past the target.
		if (data[temp] == 0)
		{
		    nextPos++;
		}
		if (base.getToUnsigned(data[temp]) < 0x40)
		    temp++;
		else if (base.getToUnsigned(data[temp])< 0x60)
		    temp+=2;
		else if (base.getToUnsigned(data[temp])< 0x70)
		    temp+=3;
		else if (base.getToUnsigned(data[temp])< 0x80)
		    temp+=4;
		else if (base.getToUnsigned(data[temp])< 0xA0)
		    temp+=5;
		else if (base.getToUnsigned(data[temp])< 0xC0)
		    temp+=6;
		else if (base.getToUnsigned(data[temp])< 0xE0)
		    temp+=7;
		else {
		    while( data[temp++] != '\0' );
		}
	    }
	    while (temp < eventPtr + count);
	    // Landing on a beat marker means the jump crosses it, so the marker is counted and the
	    // result points just past it.
	    if (data[temp] == 0)
	    {
		nextPos++;
		temp++;
	    }
	    return temp;
	}
	else
	{
	    // With a zero or negative count, the target lies at or before the current instruction.
	    temp = eventPtr + count;
	    nextPos = playPos;
	    
	    do
	    {
		if (data[temp] == 0)
		    nextPos--;

		if (base.getToUnsigned(data[temp]) < 0x40)
		    temp++;
		else if (base.getToUnsigned(data[temp])< 0x60)
		    temp+=2;
		else if (base.getToUnsigned(data[temp])< 0x70)
		    temp+=3;
		else if (base.getToUnsigned(data[temp])< 0x80)
		    temp+=4;
		else if (base.getToUnsigned(data[temp])< 0xA0)
		    temp+=5;
		else if (base.getToUnsigned(data[temp])< 0xC0)
		    temp+=6;
		else if (base.getToUnsigned(data[temp])< 0xE0)
		    temp+=7;
		else {
		    while( data[temp++] != '\0' );
		}
	    }
	    while (temp < eventPtr);
	    // A target on a beat marker is moved one byte past it; the marker was subtracted in the
	    // walk, so it is added back.
	    if (data[eventPtr + count] == 0)
	    {
		count++;
		nextPos++;
	    }
	    return eventPtr + count;
	}
    }
    
    
    /**
     * Called from another thread; acted on at the next l_loop or i_phrase instruction.
     */
    public void playout()
    {
        playout = true;
    }
    
    /**
     * Synchronized handshake between the run thread and controller threads. SLEEP_START returns
     * true and marks the thread sleeping, or returns false and uses up a wake request that is
     * still pending. SLEEP_INTERRUPT interrupts a sleeping thread and otherwise leaves a pending
     * request. If an interrupt lands between SLEEP_START and Thread.sleep, the sleep throws at
     * once, because Java keeps the interrupt flag set.
     */
    private synchronized boolean sleepState( int action ) {
	switch (action) {
	    case SLEEP_START:
		if (!interruptedstate) {
		    sleepstate = true;
		    return true;
		}
		else {
		    interruptedstate = false;
		    return false;
		}
	    case SLEEP_END:
		interruptedstate = false;
		sleepstate = false;
		break;
	    case SLEEP_INTERRUPT:
		if (sleepstate) {
		    interrupt();
		    break;
		}
		interruptedstate = true;
		break;
	    default:
		break;
	}
	return false;
    }

    /** Remove an object from being notified of play position updates. */

    public void removePlayListener( AVonicsPlayListener listener ) {
	if ( playListeners!=null ) {
	    playListeners.removeElement( listener );
	}
    }

    /** Terminate currently playing clips. */

    public void stopMusic() {
	// Stops the clip for every occupied bin; it is called both from controller threads and from
	// the run thread.
	for ( int i = 0; i < 256; i++ ) {

	    IMPSClip clip = null;
	    
	    if ( clipInBin[i] != -1 ) {

		clip = base.getClip( clipInBin[i] );

	    }

	    if ( clip != null ) {
		
		clip.stop();

	    }

	}


    }

    /** Music playing thread. */

    public void run() {
        // lastBeatTime is the time the current bar started; beat waits are measured from it.
        long lastBeatTime = 0;
        long prevBeatTime = 0;
        
        // Number of bins with an active repeat period; while it is 0 the beat handler skips the
        // 256-bin scan.
        int everyCount = 0;
        
        // beatCount counts beats from the first beat marker, where it is set to 0. loopPos and
        // loopPtr remember the last l_loop. firstPtr is the offset just after the first beat
        // marker.
        int beatCount;
        int loopPos;
	int loopPtr;
	int firstPtr;

	int beatPtr;

	IMPSClip firstClip = null;
	
        loopPos = beatCount = -1;
	loopPtr = firstPtr  = -1;
	
	// Set one byte before the list, so that beatPtr + 1, the pause rewind target, is the list
	// start if a pause comes before any beat.
	beatPtr = eventList - 1;

	playPos = -1;
	eventPtr = eventList;
	
	boolean spooling = false;
	boolean played_out = false;
	
	int idx = 0;

	do {

	    clipOnEvery[idx] = 0;
	    clipLastPlayed[idx] = 0;

	} while ( ++idx<256 );

	// Becomes true at the first beat or at the first c_load; an explicit c_load before the first
	// beat suppresses the default bin-to-clip identity mapping.
	boolean set_clip_mapping = false;

	// Per-variable state: the low byte is a pass counter, bit 31 means already counted this bar,
	// and bit 30 means already jumped this bar. Both flags are cleared at each beat.
	int [] condVars = new int[256];
	int condState;

mainloop:while (true)
     {
        // check spooling

	interruptedstate = false;
	// A spool request is taken only for a valid target that differs from the current position. A
	// backward target restarts from the first beat, or from the list start if no beat has been
	// seen yet. The piece then runs forward silently until the beat handler reaches spoolTo.
	if ( startSpooling && spoolTo >=0 && spoolTo < n_beats && spoolTo != playPos ) {

	    startSpooling = false;
	    spooling = true;
	     stopMusic();

	    if ( playPos>spoolTo ) {

		if ( firstPtr>-1 ) {

		    playPos = 0;
		    eventPtr = firstPtr;

		} else {

		    playPos = -1;
		    eventPtr = eventList;

		}

	    }

	    // Restarting can land exactly on the target (spoolTo 0), and then no silent run is needed.
	    if (playPos == spoolTo)
		spooling = false;

	}    
        
        interruptedstate = false;
        // Pausing in the middle of a bar rewinds to just after the bar's beat marker, so the whole
        // bar's events run again on resume.
        if ( paused && !spooling )
        {
            if (data[eventPtr ] != 0)
                eventPtr = beatPtr + 1; //move back to the start of the previous bar
	    actually_paused = true;
	    if ( playListeners!=null ) synchronized ( playListeners ) {
		for (int i=0;i<playListeners.size();i++) {
		    ((AVonicsPlayListener)playListeners.elementAt( i ) ).pauseIs( true );
		}
	    }

            // Waits in 10 s slices. setPaused and setPlayPos interrupt the sleep, and a pending
            // request makes sleepState refuse to start it.
            while( paused && spooling==false && startSpooling==false ) {
                try
                {
		    if (sleepState(SLEEP_START)) {
			Thread.currentThread().sleep( 10000 );
			sleepState(SLEEP_END);
		    }
                }
                catch (InterruptedException e)
                {
		}
            }
	    actually_paused = false;
	    if ( playListeners!=null ) synchronized ( playListeners ) {
		for (int i=0;i<playListeners.size();i++) {
		    ((AVonicsPlayListener)playListeners.elementAt( i ) ).pauseIs( false );
		}
	    }
            // Restarts the bar timing so the resumed bar gets its full length.
            lastBeatTime = System.currentTimeMillis();
	    
	    // Only when a rewind happened: beatCount is stepped back and any repeating clips due at
	    // that count are played again.
	    if (data[eventPtr ] != 0) {
		beatCount--;

		if (everyCount > 0) {
		    for ( idx = 0; idx<256; idx++ ) {

			if ( (clipOnEvery[idx]>0) &&
			     (clipOnEvery[idx]+clipLastPlayed[idx]==beatCount) ) {
			    
			    IMPSClip clip = base.getClip( clipInBin[idx] );

			    if ( clip != null ) {
				
				clip.play( beatCount );
				
			    }

			    clipLastPlayed[idx] = beatCount;
			
			}

		    }
		}
	    }
            
        }
     
        // parse event
        
        interruptedstate = false;
        
        switch( data[eventPtr] ) {
            
        case i_blen: {
            // The new length takes effect for the next wait; the instruction is 5 bytes long, the
            // opcode plus the word read from offset 1.
            this.beatLength  = base.getWord( data, eventPtr + 1 );
            eventPtr        += 5;
            break;
        }
            
        // Beat marker. The first marker only sets position 0. Each later marker reports the
        // position, counts the beat and paces playback. The first wait stops 500 ms short of the
        // bar's end; jump and clip checks then run, and a second wait covers the rest. For
        // example, with beatLength 2000 and 100 ms already gone, timeDiff is 1900, so the thread
        // sleeps 1400 ms before the checks.
        case i_beat: {

	    int clipCount;
	    
	    beatPtr = eventPtr;
	    
	    if ( set_clip_mapping==false ) {
		
		if ( playPos<0 ) {

		    // Default mapping before the first beat: bin i holds clip i, and bins past n_clips
		    // (capped at 256) are emptied.
		    clipCount = n_clips;

		    if ( clipCount> 256 ) clipCount = 256;

		    for ( int i = 0; i<clipCount ; i++ ) {
			
			clipInBin[i] = i;
		    
		    }
		    if ( clipCount<256 ) {
			for ( int i = clipCount; i<256; i++ ) {
			    clipInBin[i] = -1;
			}
		    }
		}
		
		set_clip_mapping = true;

	    }
	    
            if (playPos >= 0)
            {
		if ( playListeners!=null && spooling==false && !startSpooling ) synchronized ( playListeners ) {

		    for ( int i=0;i<playListeners.size();i++) {

			((AVonicsPlayListener)playListeners.elementAt( i ) ).playPositionIs( playPos );
 
		    }

		}
		
                // Silent spooling and a pending spool request both leave beatCount and the bar
                // timing untouched.
                if (spooling == false && !startSpooling)
                    beatCount++; 
                
                if ( spooling == false && !startSpooling && !paused )
                {
		    long timeNow = System.currentTimeMillis();
                    
		    long timeDiff = lastBeatTime + beatLength - timeNow;

		    if ( timeDiff>500 ) {

			long maxsleep = lastBeatTime + beatLength - System.currentTimeMillis() - 500;

			if ( maxsleep>0 ) {
			    
			    try
			    {
				if (sleepState( SLEEP_START )) {
				    Thread.currentThread().sleep( maxsleep );
				    sleepState( SLEEP_END );
				}
			    }
			    catch (InterruptedException e)
			    {
			    }

			}

		    }
                }
                
                // A pending jump is applied at the beat boundary and then cleared; otherwise the
                // thread steps past the marker to the next beat.
                if (nextPos != -1 && nextPtr != -1 && spooling == false && !startSpooling)
                {
                    eventPtr = nextPtr;
                    playPos = nextPos;
                    nextPos = -1;
                    nextPtr = -1;
                }
                else {
                    eventPtr ++;
                    playPos ++;
                }
                
                // Outside spooling, if the next bar uses a clip that is not loaded, playback
                // restarts at the last l_loop or at the first beat. During spooling, the check
                // starts loading those clips instead.
                if (referencedClipsUnloaded(eventPtr, spooling||startSpooling))
                {
                    if (loopPtr == -1)
                        eventPtr = firstPtr;
                    else
                        eventPtr = loopPtr;
                    
                    if (loopPos == -1)
                        playPos = 0;
                    else
                        playPos = loopPos;
                }
		
		// Masking with 0xff clears both per-bar flags and keeps each counter, so every condition
		// can count and fire again in the new bar.
		for ( idx = 0; idx<256; idx++ ) {

		    condVars[idx] = condVars[idx] & 0xff;
		    
		}

                
                //bar waits
                if (spooling == false && !startSpooling && !paused) {
		    
		    // Second wait, covering the time left up to the bar boundary.
		    long maxsleep = lastBeatTime + beatLength - System.currentTimeMillis();
		    
		    if ( maxsleep>0 ) {
			
			try
			{
			    if (sleepState( SLEEP_START )) {
				Thread.currentThread().sleep( maxsleep );
				sleepState( SLEEP_END );
			    }
			}	
			catch (InterruptedException e)
			{
			    
			}
		    
		    }
                }
            }
            else
            {
                // First beat marker: firstPtr becomes the restart point for spooling and for the
                // unloaded-clip fallback.
                playPos = 0; //BPB, if there is one, has been processed and went to the maincycle
                beatCount = 0;
                
                //record the first beat
                if (firstPtr == -1)
                    firstPtr = (eventPtr + 1);
                
                eventPtr ++;
            }
            
            // Stamped after the waits, so the next bar is measured from this beat.
            lastBeatTime = System.currentTimeMillis();

		 // A bin with period p fires when beatCount equals its last play plus p; with period 4 and
		 // a last play at beat 2, it fires at beat 6. clipLastPlayed advances even during
		 // spooling, so the cadence is kept.
		 if (everyCount > 0) {
		     
		     for ( idx = 0; idx<256; idx++ ) {

			 if ( (clipOnEvery[idx]>0) &&
			      (clipOnEvery[idx]+clipLastPlayed[idx]==beatCount) ) {
			    
			     IMPSClip clip = base.getClip( clipInBin[idx] );

			     if ( clip!=null && spooling==false && !startSpooling ) {
				 
				 clip.play( beatCount );
				 
			     }

			     clipLastPlayed[idx] = beatCount;
			    
			 }

		     }
		 }

		 // The target beat has been reached, so normal pacing resumes from the next bar.
		 if (spooling && spoolTo == playPos)
		 {
		     spoolTo = -1;
		     spooling = false; 
		 }
            break;
        }
        
        // End of piece: listeners get position -1 and the thread exits; base.stop() is skipped
        // once a playout has been done.
        case i_stop: {
	    
	    if ( playListeners!=null ) synchronized ( playListeners ) {
		for (int i=0;i<playListeners.size();i++) {
		    ((AVonicsPlayListener)playListeners.elementAt( i ) ).playPositionIs( -1 );
		}
	    }
	    
	    if ( !played_out )
		base.stop();

            break mainloop;
        }    
        
        // The word operand is a byte offset relative to eventPtr. It is resolved only outside
        // spooling, so spooling follows the straight path, and the jump happens at the next beat.
        case l_jump:
            
            if (spooling == false && !startSpooling)
            {
            
                int instructions = base.getWord( data, eventPtr + 1 );
                nextPtr = calculatePos( eventPtr + 5, instructions);
            }

            eventPtr += 5;
            
            break;

        case l_repeat:

            if (spooling == false && !startSpooling)
            {

                int instructions = base.getWord( data, eventPtr + 1 );
                nextPtr = calculatePos( eventPtr + 6, instructions);
            }

            eventPtr += 6;

            break;

        // There is no break here, so a loop marker records its position and then falls through to
        // the i_phrase handling.
        case l_loop:
            //mark the position
            loopPos = playPos;
            loopPtr = eventPtr;
        case i_phrase:
            //from i_phrase don't mark position

            if ( playout ) {

                // Playout skips every instruction up to the next i_stop, then past it and any beat
                // markers after it, and execution carries on there.
                while( data[ eventPtr ] != i_stop ) {

                    if (base.getToUnsigned(data[eventPtr]) < 0x40)
                        eventPtr++;
                    else if (base.getToUnsigned(data[eventPtr])< 0x60)
                        eventPtr+=2;
                    else if (base.getToUnsigned(data[eventPtr])< 0x70)
                        eventPtr+=3;
                    else if (base.getToUnsigned(data[eventPtr])< 0x80)
                        eventPtr+=4;
                    else if (base.getToUnsigned(data[eventPtr])< 0xA0)
                        eventPtr+=5;
                    else if (base.getToUnsigned(data[eventPtr])< 0xC0)
                        eventPtr+=6;
                    else if (base.getToUnsigned(data[eventPtr])< 0xE0)
                        eventPtr+=7;
                    else {
                        while( data[eventPtr++] != '\0' );
                    }

                }

                //Skip past the stop event
                eventPtr += 1;

                //Now skip past any beat markers that follow
                while( data[eventPtr] == 0x0 ) eventPtr++;
                    
                playout = false;
                played_out = true;

                break;

            }

            eventPtr++;
            break;

        case l_fine: //for l_fine skip past the following byte
            // The piece ends here when the pass counter of the variable named in the operand byte
            // is nonzero; otherwise the 2-byte instruction is skipped.
            if (spooling == false && !startSpooling && (condVars[base.getToUnsigned(data[eventPtr+1])]& 0xFF) > 0)
            {

		if ( playListeners!=null ) synchronized ( playListeners ) {
		    for (int i=0;i<playListeners.size();i++) {
			((AVonicsPlayListener)playListeners.elementAt( i ) ).playPositionIs( -1 );
		    }
		}

                base.stop();
                break mainloop;
            }

            eventPtr+= 2;
            
            break;
           
            
        // Conditional jump, 7 bytes long: a relative offset word at offset 1, the variable number
        // at offset 5 and the compare value at offset 6. The counter rises at most once per bar,
        // and a variable can trigger at most one jump per bar. For example, if a counter at 1 is
        // seen for the first time this bar, it becomes 2, and an l_cond with value 2 then jumps.
        case l_condl:
        case l_condg:
        case l_cond:
        {

            int condVarNum;
            int instructions;
            int condValue;
            
            if (spooling == false && !startSpooling)
            {

                condValue = base.getToUnsigned(data[eventPtr + 6]);
                condVarNum = base.getToUnsigned(data[eventPtr + 5]); 
                condState = condVars[condVarNum];

                // count once per bar and mark the variable as counted
                if ((condState & 0x80000000) == 0)
                {   
                    // Sets bit 31 and increments the low byte, keeping the other bits. From 255
                    // the increment carries into bit 8, the low byte reads 0, and the beat mask
                    // later drops the carry.
                    condVars[condVarNum] = 0x80000000 | (condState & 0xFFFFFF00) | ((condState & 0xFF) + 1);
                    condState = condVars[condVarNum];
                }
                    
                // detect the conditions
               
                switch (data[eventPtr])
                {
                    case l_condl: //condl (<)
                        
                        if ((condState & 0x40000000) == 0 &&
			    (condState & 0xFF) < condValue )
                        {
                            condVars[condVarNum] |= 0x40000000;
                            instructions = base.getWord( data, eventPtr + 1);
                            nextPtr = calculatePos(eventPtr+7, instructions);
                        }
                        
                        break;
                    case l_condg: //condg (>)
                        
                        if ((condState & 0x40000000) == 0 &&
			    (condState & 0xFF) > condValue )
                        {
                            condVars[condVarNum] |= 0x40000000; //destroy useability of the condvar
                            instructions = base.getWord( data, eventPtr + 1);
                            nextPtr = calculatePos(eventPtr+7, instructions);
                        }
                        
                        break;
                    case l_cond: //cond (==)
                        
                        if ((condState & 0x40000000) == 0 && 
			    (condState & 0xFF) == condValue )
                        {
                            condVars[condVarNum] |= 0x40000000;
                            instructions = base.getWord( data, eventPtr + 1);
                            nextPtr = calculatePos(eventPtr+7,instructions);
                        }
                       break;
                }
            }
            
            
            eventPtr += 7;

            break;
        }

        // Counts a pass with no once-per-bar guard and always schedules the jump.
        case l_del:
        {
            // count the pass in the condition variable and jump
            if (spooling == false && !startSpooling)
            {
                int condVarNum = base.getToUnsigned(data[eventPtr + 5]);
                condVars[condVarNum] = condVars[condVarNum] & 0xFFFFFF00 | ((condVars[condVarNum] & 0xFF) + 1);
                nextPtr = calculatePos(eventPtr + 6, base.getWord( data, eventPtr + 1 ));
            }

            eventPtr += 6;
            break;
        }

        // Jumps only when the variable's counter is nonzero.
        case l_coda:
        {

            if (spooling == false && !startSpooling)
            {
                int condVarNum = base.getToUnsigned(data[eventPtr + 5]); 

                if ((condVars[condVarNum] & 0xFF) > 0 )
                {
                    int instructions = base.getWord( data, eventPtr + 1 );
                    nextPtr = calculatePos(eventPtr + 6, instructions);
                }
                
            }
            
            eventPtr += 6;
            break;
        }           
            
        // Operands are the bin at offset 1 and the period in beats at offset 2. The clip plays now
        // and then every period beats from the beat handler; nothing happens if the bin yields no
        // clip.
        case c_every:
        {
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

            if ( clip!=null ) {
                clipOnEvery[base.getToUnsigned( data[eventPtr+1] )] = base.getToUnsigned( data[eventPtr+2] );
                clipLastPlayed[base.getToUnsigned( data[eventPtr+1] )] = beatCount;

                if ( spooling==false && !startSpooling )
                    clip.play( beatCount );

                everyCount ++;
             }

		eventPtr+=3;
                break;
            }



        case c_play:
        {
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

            if ( clip!=null && spooling == false && !startSpooling )
                clip.play( beatCount );
            
	    eventPtr+=2;

            break;        
        }
	    
        case c_stop:
        {
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

            if ( clip!=null )
                clip.stop();

            // Ends any repetition on this bin and keeps everyCount equal to the number of
            // repeating bins.
            if (clipOnEvery[base.getToUnsigned(data[eventPtr+1])] > 0)
            {
                everyCount--;
		clipOnEvery[base.getToUnsigned(data[eventPtr+1])] = 0 ;
            }
            
            eventPtr+=2;

            break;
        }
            
        case c_drop:
        {
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );
            
            if ( clip!=null )
                clip.stop();
            
            if (clipOnEvery[base.getToUnsigned(data[eventPtr+1])] > 0)
            {
                everyCount--;
		clipOnEvery[base.getToUnsigned(data[eventPtr+1])] = 0 ;
            }
            
            // Unlike c_stop, this also empties the bin, so later commands on it find no clip
            // number.
            clipInBin[base.getToUnsigned( data[eventPtr+1] )] = -1;

	    eventPtr+=2;
            break;
        }
            
        case c_load:
        {
            if (clipOnEvery[base.getToUnsigned(data[eventPtr+1])] > 0)
            {
                everyCount--;
		clipOnEvery[base.getToUnsigned(data[eventPtr+1])] = 0 ;
            }

            // Before the first beat, the clip is loaded synchronously, polling every 100 ms until
            // it reports itself loaded. Later loads only change the mapping, and the lookahead
            // before each bar handles loading.
            if (playPos < 0) //preload clips before the first beat
            {
                int clipNum = base.getWord( data, eventPtr + 1 );
                base.getClip(clipNum).load(base);
                while (base.getClip(clipNum).getLoaded() == false)
                {
                    try
                    {
                        Thread.currentThread().sleep( 100 );
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                
                if (firstClip == null)
                {
                    firstClip = base.getClip(clipNum);
                }
            }
                    
                
            // A clip number word at offset 1 goes into the bin named at offset 5; the instruction
            // is 6 bytes long.
            clipInBin[base.getToUnsigned( data[eventPtr+5] )] = base.getWord( data, eventPtr+1);
	    set_clip_mapping = true;
            
            eventPtr+=6;
            break;
        }
        
	case c_once:
        {
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

            if ( clip!=null && spooling==false && !startSpooling ) {

                clip.play( beatCount );
            }

	    // Overwrites the opcode in data itself, so on any later pass through loops, jumps or
	    // restarts this instruction falls to the default case and is skipped as 2 bytes.
	    data[eventPtr] = c_oncestun;

	    eventPtr+=2;

            break;
        }

        case c_loop:
        {
	    // Starts the clip looping and cancels any repeat period on the bin.
	    IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

	    if ( clip!=null && spooling==false && !startSpooling )
		clip.loop();

            if (clipOnEvery[base.getToUnsigned(data[eventPtr+1])] > 0)
            {
                everyCount--;
		clipOnEvery[base.getToUnsigned(data[eventPtr+1])] = 0 ;
            }
            
	    eventPtr+=2;
            
           break;
        }
        

	case c_freeze:
	{
	    IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

	    if ( clip!=null && spooling==false && !startSpooling ) {
               clip.freeze();
            }

	    eventPtr+=2;
            
            break;
        }


	case c_playarg: 
	{
            IMPSClip clip = base.getClip( clipInBin[base.getToUnsigned( data[eventPtr+1] )] );

	    if ( clip!=null && spooling==false && !startSpooling ) {
		// A word argument from offset 2 is passed with the current beat; the instruction is 6
		// bytes long.
		clip.playArg( base.getWord( data, eventPtr+2 ), beatCount );
	    }
	    eventPtr+=6;
	    break;
	}

        // Every opcode not handled above, such as e_bpb, c_needed and c_oncestun, is skipped by
        // its length range; values from 0xE0 up are skipped up to and including their zero
        // terminator.
        case e_comment:
	default: 
	{

            if ( base.getToUnsigned( data[ eventPtr ] )<0x40 ) {
                eventPtr+=1;
	    } else if ( base.getToUnsigned( data[ eventPtr] )<0x60 ) {
                eventPtr+=2;
	    } else if ( base.getToUnsigned( data[ eventPtr ])<0x70 ) {
                eventPtr+=3;
	    } else if ( base.getToUnsigned( data[ eventPtr ])<0x80 ) {
                eventPtr+=4;
	    } else if ( base.getToUnsigned( data[ eventPtr ])<0xA0 ) {
                eventPtr+=5;
	    } else if ( base.getToUnsigned( data[ eventPtr ])<0xC0 ) {
                eventPtr+=6;
	    } else if ( base.getToUnsigned( data[ eventPtr ])<0xE0 ) {
                eventPtr+=7;
	    } else {
		/* skip the comments and args of unknown/unsupported events until the end is reached */

		while( data[eventPtr++] != '\0' );

	    }
	}
	   
        }
              
    }
    } 

    // Checks whether clips used up to the next beat are unloaded; while spooling they get loaded instead.
    
    private boolean referencedClipsUnloaded(int eventPtr, boolean spooling)
    {
        // Scans from eventPtr to the next beat marker or i_stop. It returns true at the first
        // referenced clip that is not loaded, unless spooling, where it starts loading that clip
        // and goes on. The scan uses a copy of clipInBin so that c_load instructions inside it
        // update the lookahead mapping without changing the live one.
        boolean end = false;
        
        int[] bins = new int[256];
        for (int i = 0; i < 256; i++) {

            bins[i] = clipInBin[i];
        }

        IMPSClip tempClip;
        
        while (!end)
        {
            switch (data[eventPtr ] )
            {
                case c_load:
                bins[base.getToUnsigned( data[eventPtr+5] )] = base.getWord( data, eventPtr+1);
                
                eventPtr += 6;
                break;
                
                case c_play: 
                case c_loop:
                // c_needed is checked only here: it names a clip that must be loaded but does not
                // play it.
                case c_needed:
                case c_once:
                
                tempClip = base.getClip(bins[base.getToUnsigned(data[eventPtr + 1])]); 
                if (tempClip != null && tempClip.getLoaded() == false)
                {
                    if( spooling ) {
                        tempClip.load(base);
		    } else 
                        return true;
                        
                }
                eventPtr += 2;
                break;
                
                case c_every:
                case c_playarg:
                tempClip = base.getClip(bins[base.getToUnsigned(data[eventPtr + 1])]);
                if (tempClip != null && tempClip.getLoaded() == false)
                {
                    if (spooling)
                        tempClip.load(base);
                    else
                        return true;
                }
                // The two opcodes share the check but differ in length: c_every is 3 bytes and
                // c_playarg is 6.
                eventPtr += data[eventPtr] == c_every ? 3 : 6;
                
                break;
                
                case i_stop: end = true; break;
                    
                case i_beat: end = true; 
                    eventPtr++;
                    
                    break;
                    
                default:
                    if ( base.getToUnsigned( data[ eventPtr ] )<0x40 ) {
                        eventPtr+=1;
                    } else if ( base.getToUnsigned( data[ eventPtr] )<0x60 ) {
                        eventPtr+=2;
                   } else if ( base.getToUnsigned( data[ eventPtr ])<0x70 ) {
                        eventPtr+=3;
                   } else if ( base.getToUnsigned( data[ eventPtr ])<0x80 ) {
                        eventPtr+=4;
                   } else if ( base.getToUnsigned( data[ eventPtr ])<0xA0 ) {
                        eventPtr+=5;
                   } else if ( base.getToUnsigned( data[ eventPtr ])<0xC0 ) {
                        eventPtr+=6;
                   } else if ( base.getToUnsigned( data[ eventPtr ])<0xE0 ) {
                        eventPtr+=7;
                    } else {
                        /* skip the comments and args of unknown/unsupported events until the end is reached */

                        while( data[eventPtr++] != '\0' );

                    }
                     break;
                
            }
   
        }
        
        return false;
    }
    
    /** Query the length of the bar. */

    public int getBeatLength() {

	return beatLength;

    }

    /** Jumps to the given position in the piece. */

    public int setPlayPos( int pos ) {

	// An out-of-range target changes nothing and returns the current position. Otherwise the run
	// thread is woken to start spooling and the requested position is returned, before the thread
	// has actually moved.
	if ( pos>=n_beats || pos<0 ) return playPos;

	spoolTo = pos;
	startSpooling = true;
	sleepState(SLEEP_INTERRUPT);

	stopMusic();

	return pos;

    }

    /** Get the current play position. */

    public int getPlayPos() {

	// Updated by the run thread; it is -1 before the first beat marker.
	return playPos;

    }
    
}
