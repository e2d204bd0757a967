package org.ellenix.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Simple class to perform some timing.
 * 
 * 
 */
public final class Timing
{

  /**
   * -1 means never started, and getElapsedTime returns 0 for it.
   */
  private long startTime = -1;

  private long stopTime = -1;

  private boolean running = false;

  private Calendar cal = Calendar.getInstance();

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

  private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

  /**
   * Start the timer.
   * 
   * @return self for advanced initialization
   */
  public Timing start()
  {
    // nanoTime has no fixed origin, so the value is only meaningful as a difference. Calling start
    // again restarts from now.
    this.startTime = System.nanoTime();
    this.running = true;
    return this;
  }

  /**
   * Stop the timer.
   * 
   * @return self for advanced initialization
   */
  public Timing stop()
  {
    this.stopTime = System.nanoTime();
    this.running = false;
    return this;
  }

  /**
   * Get the time stamp.
   * 
   * @return 0 = no timer set/started or difference between start and stop/now depending on whether timer is still running.
   */
  public long getElapsedTime()
  {
    // Elapsed time is in nanoseconds. Stop without a prior start still returns 0.
    if (this.startTime == -1)
    {
      return 0;
    }
    else
    {
      // While running, each call measures up to the current moment, so successive calls grow.
      if (this.running)
      {
        return System.nanoTime() - this.startTime;
      }
      else {
        return this.stopTime - this.startTime;
      }
    }
  }

  /**
   * Reset timer to default.
   * 
   * @return self for advanced initialization
   */
  public Timing reset()
  {
    this.startTime = -1;
    this.stopTime = -1;
    this.running = false;
    return this;
  }

  public String now()
  {
    cal.setTimeInMillis(System.currentTimeMillis());
    return sdf.format(cal.getTime());
  }
}
