/*
 * Draws a horizontal progress bar for a series of timed steps and animates it from its own thread.
 * setProgress starts a new step: updateStepWidth gives that step an equal share of the width not
 * yet filled, and the per-second counter is reset. Once resume() sets running, the background
 * thread calls advance() every second, which moves the fill across that share. paint draws the
 * finished steps plus the current step's fraction, and calls pause() when the fill reaches the
 * full width; complete() jumps straight to that end. Errors are printed and set the failed flag,
 * after which setProgress returns without changing anything.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

class ActivityBar
    extends Canvas implements Runnable
{
    public final static int STATE_RUNNING = 0;
    public final static int STATE_STOPPED = 1;
    private static Color backgroundColor = new Color(238, 238, 238);
    private static Color barColor = new Color(53, 85, 107);
    private static int defaultHeight = 16;
    private static int preferredWidth = 240;
    private Thread thread;
    /**
     * progress counts elapsed seconds within the current step, from 0 up to totalSteps, which is
     * the step's length in whole seconds.
     */
    private int progress;
    private int totalSteps;
    private boolean running;
    private boolean failed;
    // Properties for multiple progress bars
    private int timerCount;
    /**
     * stepWidth is the pixel width given to the current step and filledWidth is that step's right
     * edge, so filledWidth - stepWidth is what earlier steps already fill.
     */
    private int stepWidth;
    private int filledWidth;

    public ActivityBar(int timeout, int timers) {
        // Integer division into seconds, for example a 180000 ms timeout gives 180 one-second
        // steps.
        this.totalSteps = timeout / 1000;
        this.timerCount = timers;
        this.running = false;
        this.failed = false;
        this.progress = 0;
        this.stepWidth = getSize().width;
        this.filledWidth = 0;
        // The thread starts at once but blocks in run() until resume() sets running.
        thread = new Thread(this, "ActivityBar");
        thread.start();
    }

    public synchronized void resume() {
        running = true;
        notifyAll();
    }

    public synchronized void pause() {
        running = false;
        notifyAll();
    }

    /**
     * Skips Canvas.update's background clear because paint fills the interior itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void fail(String msg) {
        System.out.println(msg);
        failed = true;
    }

    /**
     * Splits the remaining width evenly over the steps still to run, counting the current one. For
     * example, with a width of 240 and 3 timers, timer 1 gets 240/3=80 (filled 80), timer 2 gets
     * 160/2=80 (filled 160) and timer 3 gets 80/1=80 (filled 240).
     */
    private void updateStepWidth(int currentTimer, int totalTimers) {
        try {
            if (currentTimer > totalTimers) {
                fail("Misconfiguration of total number of timers in launch script." +
                     " Thread:" + Thread.currentThread().getName());
            } else {
                int widthLeft = getSize().width - filledWidth;
                int stepsLeft = totalTimers - (currentTimer - 1); // currentStep is already done
                stepWidth = widthLeft / stepsLeft;
                filledWidth = filledWidth + stepWidth;
            }
        } catch (Exception ex) {
            fail("Error calculating progress bar for launch dialog. " +
                 "Message: " + ex.getMessage() + ". Thread:" + Thread.currentThread().getName());
        }
    }

    /**
     * Replaces totalSteps with the new step's length in seconds, for example 30000 ms gives 30. A
     * value under 1000 gives 0, and the division in paint then throws, which marks the bar failed.
     */
    public void setProgress(int currentTimer, int totalTimers, int millis) {
        try {
            if (failed) {
                return;
            }
        
            updateStepWidth(currentTimer, totalTimers);
            progress = 0;
            totalSteps = millis / 1000;
            repaint();
        } catch (Exception ex) {
            fail("Error updating the progress bar for the launch dialog. " +
                 "Message: " + ex.getMessage() + ". Thread:" + Thread.currentThread().getName());
        }
    }

    public void paint(Graphics g) {
        try {
            int barHeight = getSize().height - 2;
            // Adds earlier steps to the current step's fraction, for example stepWidth 80,
            // filledWidth 160, progress 15 of 30 gives 80*15/30 + 80 = 120 pixels.
            int fillWidth = stepWidth * progress / totalSteps + (filledWidth - stepWidth);
            int emptyWidth = getSize().width - fillWidth;
        
            g.setPaintMode();
        
            g.setColor(Color.black);
            g.draw3DRect(0, 0, getSize().width, getSize().height, true);
        
            // Filler
            g.setColor(backgroundColor);
            g.fillRect(fillWidth + 1, 1, emptyWidth, barHeight);
        
            // Bar
            g.setColor(barColor);
            g.fillRect(1, 1, fillWidth, barHeight);

            // Stops the ticking thread once the bar is full, which ends the run() loop.
            if (fillWidth >= getSize().width) {
                pause();
            }
        } catch (Exception ex) {
            fail("Error updating progress bar for launch dialog. " +
                 "Message: " + ex.getMessage() + ". " +
                 "Thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Waits at most once for resume(). When running later turns false, the loop exits and the
     * thread finishes.
     */
    public void run() {
        // Pause.
        synchronized (this) {
            try {
                if (!running) {
                    wait();
                }
            } catch (InterruptedException ie) {
                // thread has been interrupted
            }
        }
        while (running) {
            try {
                Thread.currentThread().sleep(1000);
                advance();
            } catch (InterruptedException ie) {
                // thread has been interrupted
            }
        }
    }

    /**
     * Clamps progress so the fill never passes the end of the current step's share, even if the
     * step outlasts its expected seconds.
     */
    private void advance() {
        progress++;
        if (progress > totalSteps) {
            progress = totalSteps;
        }
        repaint();
    }

    /**
     * With (2, 2), stepsLeft is 1, so the final step takes all remaining width. With progress 1 of
     * 1, fillWidth equals filledWidth, which is the full width, so paint also pauses the thread.
     */
    public void complete() {
        updateStepWidth(2, 2);
        totalSteps = 1;
        progress = 1;
        repaint();
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        return new Dimension(preferredWidth, defaultHeight);
    }

    /**
     * preferredWidth is static, so this changes the preferred size of every ActivityBar.
     */
    public void setPreferredWidth(int width) {
        preferredWidth = width;
    }

    public static int getPreferredWidth() {
        return preferredWidth;
    }
}
