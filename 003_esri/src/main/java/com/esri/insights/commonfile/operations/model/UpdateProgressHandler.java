/*
 * Turns a running count of processed features into a whole percentage and passes it to an
 * IWriterProgress only when it rises and the timer allows; incrementProgress returns the timestamp
 * kept as start.
 */
package com.esri.insights.commonfile.operations.model;

/**
 * Reports writer progress as a percentage, at most once per 500 ms.
 */
public class UpdateProgressHandler {

    private final int progressPercentile;
    private int previousProgress;
    private long start;
    private double totalFeatureCount;

    public UpdateProgressHandler(double totalFeatureCount) {
        this.progressPercentile = 100;
        // The timer starts at construction, so nothing is reported in the first 500 ms.
        this.start = System.currentTimeMillis();
        this.totalFeatureCount = totalFeatureCount;
        // -1 lets the first percentage, even 0, count as a rise.
        previousProgress = -1;
    }

    public void updateWriterProgress(int currentProgress, IWriterProgress writerProgress) {
        // Rounds up, so 3 of 7 features gives ceil(42.86) = 43.
        int progress = (int) Math.ceil((currentProgress / totalFeatureCount) * this.progressPercentile);
        if (previousProgress < progress) {
            // Recorded before the timer check, so a percentage the timer skips is not sent later
            // at that same value.
            previousProgress = progress;
            start = this.incrementProgress(writerProgress, progress);
        }
    }

    private long incrementProgress(IWriterProgress writerProgress, int progress) {
        int msec = 50 * 10;
        if (System.currentTimeMillis() - start > msec) {
            start = System.currentTimeMillis();
            writerProgress.updateProgress(progress);
        }
        return start;
    }

}
