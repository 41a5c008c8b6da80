package com.longtailvideo.jwplayer.utils;

/**
 * Provides a simple threaded task that repeats periodically at a specified interval
 */
public abstract class RepeatingTask implements Runnable {
  
  private Thread thread;
  private final int intervalMs;

  /**
   * Constructor
   * @param intervalMs Duration in milliseconds to wait between executions
   */
  public RepeatingTask(int intervalMs) {
    this.intervalMs = intervalMs;
  }

  public void start() {
    if (thread == null) {
      // start a separate thread to execute the task repeatedly on the given duration
      thread = new Thread(this);
      thread.start();
    }
  }

  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
      try {
        this.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void run() {
    try {
      while (thread != null) {
        doWork();
        try {
          Thread.sleep(this.intervalMs);
        } catch (InterruptedException exception) {
          break;
        }
      }
    } finally {
      synchronized (this) {
        if (thread == Thread.currentThread()) thread = null;
        this.notifyAll();
      }
    }
  }

  /**
   * Called once every interval to execute the task
   */
  protected abstract void doWork();
}
