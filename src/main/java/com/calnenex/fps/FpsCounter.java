package com.calnenex.fps;

public class FpsCounter {

	/**
	 * update the fps
	 *
	 */
	public static interface Listener {
		void onFpsUpdate(float fps);
	};
    
    // config the debug print
    public boolean debug = false;   
	
    float intervalMs = 1000;    // statistical interval (ms), the sum of the specified number of frames every 1000 milliseconds
	
	public int frameCount = 0;
	public long lastTimeMs = 0;    // last statistical time (ms), Time operations using the System.currentTimeMillis() method ,  System.currentTimeMillis()得到的是从1970年1月1日0:0:0至今的毫秒数
	long millisPerSecond = 1000;    // 1000 ms per second    
	public float fps = 0;   // last computed frames per second
	public long lastTime = 0;    // time of the last frame drawn (ms), kept by FpsView
	public long frameRate = 0;    // frames per second aimed at
	
	public Listener listener;    // notified on every fps update
    String tag; //log tag 

    // Create a counter with a log tag. 
    public FpsCounter(String tag) {
        this.tag = tag;
        resetInterval();
    }
    
	public void setTargetFps(int fps) {
		frameRate = fps;
	}

	public void resetInterval()
    {
    	intervalMs = 1000;
    }
    
	public void setIntervalSeconds(int seconds)
    {
        intervalMs = seconds*1000;
    }
    
	
	// obtain seconds    
    private float getIntervalSeconds()
    {
        return intervalMs/1000;
    }
    
    // config the debug print 
    private void setDebug(boolean enable){
    	this.debug = enable;
    }
    
    private void setListener(Listener l) {
        this.listener = l;
    }   
    
    // adds frames and recomputes the fps once the interval has passed
    public void countFrames(int frameCount)
    {
        this.frameCount += frameCount;
        
        // store current time milliseconds
        long curTimeMs = System.currentTimeMillis();
        // On the first call (or after reset) this only sets the reference time, so dm is 0 and the
        // frames carry into the next interval.
        if(lastTimeMs == 0) lastTimeMs = curTimeMs;
        
        long dm = curTimeMs-lastTimeMs;
        // check ms
        if(dm>=intervalMs) 
        {
            // update fps
            fps = this.frameCount/(dm/1000f);
            //reset temp variable
             this.frameCount = 0;
            // The next interval starts here, so time beyond intervalMs is not carried over.
            lastTimeMs = curTimeMs;
            
            if (listener != null) {
                // Called synchronously on the thread that calls countFrames.
                listener.onFpsUpdate(fps);
            }
            logCount();
        }
    }
    
    final void logCount() {
    	if(debug){
    		new StringBuilder("---countNum--- :").append(fps);
    	}
	}
    
    // reset all status value.
    public final void reset() { 
    	frameCount = 0;
        // lastTimeMs 0 means "not started", so the next countFrames restarts timing.
        lastTimeMs = 0;
        fps = 0;
    }
    
    /** Format string output*/
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        // Rounds to one decimal: 24.96 becomes 250, which prints as 25.0.
        int roundFps = Math.round(this.fps*10);
        sb.append(roundFps/10f);
        
        int total = (int) getIntervalSeconds();
        sb.append("(" + total + "s" + ")");
        
        return sb.toString();       // e.g. 25.0(8s)
    }
}
