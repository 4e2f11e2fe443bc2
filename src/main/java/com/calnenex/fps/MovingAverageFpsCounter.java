/*
 * Counts frames like FpsCounter, but the check interval stays at one second and the seconds
 * argument sets the window of a FloatMovingAverage. Once a second has passed, countFrames feeds
 * the rate over the elapsed time to that average, stores the truncated result in fps and notifies
 * the listener.
 */
package com.calnenex.fps;

public final class MovingAverageFpsCounter extends FpsCounter {
	
    int windowSeconds = 0;  
    FloatMovingAverage movingAverage;

    /** Create a counter with a log tag. */
    private MovingAverageFpsCounter(String tag) {
    	   // super(tag) calls the overridden resetInterval, so movingAverage is built with a
    	   // one-sample window while the superclass constructor runs.
    	   super(tag);
    }       
    
    public final void resetInterval(){
    	setIntervalSeconds(1);
    }
    
    /** Keeps a one second interval and averages over the given number of seconds */
    public final void setIntervalSeconds(int seconds)
    {
        // The new average starts warming up, so the next rate fills its whole window.
        intervalMs = 1000;
        initMovingAverage(seconds);
    }
    
    
    private void initMovingAverage(int buffLimit){
    	movingAverage = new FloatMovingAverage(buffLimit);
    	windowSeconds = buffLimit;
        new StringBuilder().append(tag).append("---initMovingAverage1---second:").append(buffLimit);
     
    }
    
    public final void countFrames(int frameCount)
    {
        this.frameCount += frameCount;
        
        // store current time milliseconds
        long curTimeMs = System.currentTimeMillis();
        // On the first call dm is zero, so the call only starts the clock.
        if(lastTimeMs == 0) lastTimeMs = curTimeMs;
        
        // Rate example: 59 frames over 1180 ms gives 59/1.18 = 50.0 per second.
        long dm = curTimeMs-lastTimeMs;

        // check ms
        if(dm>=intervalMs) {
            // update fps
            float countPerSecond = this.frameCount/(dm/1000f);          
            //Moving average 
             this.frameCount = 0;
             
             lastTimeMs = curTimeMs;
             // fps gets an int, so a window of four rates summing to 199.0 gives 49, not 49.75.
             this.fps = movingAverage.update(countPerSecond);
             //FOR DEBUG
             StringBuilder builder = new StringBuilder();
             builder.append("{MovingAverage1:");
             builder.append("[buf1:");
             for (int i = 0; i < movingAverage.windowSize; i++) {
                  builder.append(movingAverage.samples[i]).append(",");
             }
             builder.append("]");
             builder.append("[RESULT:").append(movingAverage.average).append("]");
             builder.append("[result1:").append(movingAverage.sum).append("]");
             builder.append("[counter:").append(movingAverage.index).append("]"); 
             builder.append("}");
             new StringBuilder().append(tag).append("---countNum---countPerFrame:").append(countPerSecond).append(",numPerFrame=").append(fps);
            
             if (listener != null) {
                  listener.onFpsUpdate(fps);
             }
            logCount();
            
        }
    }


    /** Format string output */
    public final String toString() 
    {
        StringBuilder sb = new StringBuilder();
        // The cast truncates at the tenth, and a whole-number fps from update prints as, for
        // example, 49.0.
        int tenths = (int)(this.fps*10);
        sb.append(tenths/10f);
        
        int total = windowSeconds;
        sb.append("(last " + total + "s" + ")"); // e.g. 25.0(last 8s)
        return sb.toString();
    }
}
