package com.lorranix.tta.client.platform;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Shared timer for the stages (or states) of the client.
 */
public class StageTimer {

    /**
     * The shared timer. The public constructor still allows separate timers.
     */
    private static StageTimer instance = new StageTimer();
    private Vector stages;

    /**
     * Default Constructor
     */
    public StageTimer() {
        stages = new Vector();
    }

    /**
     * Get the shared Instance of the StageTimer
     * @method public static StageTimer getInstance()
     * @return StageTimer instance
     */
    public static StageTimer getInstance() {
        return instance;
    }

    /**
     * Adds a stage of the client to the Vector of stages that
     * will be timed by the StageTimer.
     * @method public void addStage( String stateName )
     * @param stateName The name of the stage.
     */
    public void addStage( String stateName ) {
        stages.addElement( new TimedLabel( stateName, false ) );
    }

    /**
     * Adds a mark to the timed stages
     * @method public void addMarkedStage( String stateName )
     * @param stateName The name of the mark.
     */
    public void addMarkedStage( String stateName ) {
        stages.addElement( new TimedLabel( stateName ) );
    }

    /**
     * Clears out the Vector of stages.
     * @method public void clearStages()
     */
    public void clearStages() {
        stages.removeAllElements();
    }

    /**
     * Provides a StringBuffer containing a report timing the stages
     * of the client.
     * @method public StringBuffer buildReport()
     */
    public StringBuffer buildReport() {
        // Builds one line per stage, then the total time. No stages give "Total Time: 0".
        Enumeration e;
        TimedLabel endTime;
        long startTime, previousTime;
        long nanoResolution;

        startTime = previousTime = 0L;
        nanoResolution = 0;

        StringBuffer report = new StringBuffer();

        e = stages.elements();
        while (e.hasMoreElements()) {
            endTime = (TimedLabel)e.nextElement();

            report.append( endTime.getText() );

            // The first stage reports zeros and becomes the start time. Example: timestamps 100,
            // 150 and 400 give stage times 0, 50 and 250, and a total of 300.
            if (previousTime <= 0L) {
                report.append(";    Total: 0 ;    Stage: 0\n");
                previousTime = endTime.getTimestamp();
                startTime = previousTime;
            } else {
                // Total is measured from the first stage; Stage is measured from the stage just
                // before.
                report.append(";    Total: ");
                nanoResolution = endTime.getTimestamp() - startTime;
                report.append( Long.toString(nanoResolution) );
                report.append(";    Stage: ");
                nanoResolution = endTime.getTimestamp() - previousTime;
                report.append( Long.toString(nanoResolution) );
                report.append("\n");
                previousTime = endTime.getTimestamp();
            }
        }
        // The total is the last timestamp minus the first one.
        report.append("Total Time: ");
        nanoResolution = previousTime - startTime;
        report.append( Long.toString(nanoResolution) );
        return report;
    }
}
