/*
 * Smooths int samples twice, starting from zeros with no warm-up. Each update stores the int
 * average of the last windowSize samples, then returns the int average of the last windowSize such
 * averages. A step input therefore settles after 2*windowSize-1 updates.
 */
package com.calnenex.fps;

public final class IntMovingAverage {

	public int windowSize = 4;
	int[] samples;
	int[] averages;
	int   sum = 0;
	int   averageSum = 0;
	int   result = 0;
	int   index = 0;

	public IntMovingAverage(){
	  reset();
	}

	private IntMovingAverage(int windowSize){
	  this.windowSize = windowSize;
	  reset();
	}

	private void fillWindow(int value){
	  reset();
	  for (int i = 0; i < windowSize * windowSize; i++){
	     update(value);
	  }
	}

	public final void reset() {
	  samples    = new int[windowSize];
	  averages   = new int[windowSize];
	  sum        = 0;
	  averageSum = 0;
	  result = 0;
	  index  = 0;
	}
 
    //pay attention to overflow
	public final int update(int value) {
		  sum -= samples[index];				
		  samples[index] = value;
		  sum += samples[index];				                 
		  averageSum -= averages[index];
		  // Both stages use integer division: four samples summing to 10 store 2, not 2.5.
		  averages[index] = sum / windowSize;
		  averageSum += averages[index];        
		  result = averageSum / windowSize;			
		  index++;
		  if (index >= windowSize)				
		  {	  index = 0;
		  }

		  return result;
	}



}
