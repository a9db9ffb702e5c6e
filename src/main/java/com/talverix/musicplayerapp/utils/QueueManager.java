package com.talverix.musicplayerapp.utils;

/**
 * Counts the songs queued after the playing one by "play next" and "add to queue", so that each
 * new one goes in behind them. MusicService.setSongs sets it back to 0 with each new queue.
 */
public class QueueManager {

    private static QueueManager instance;
    private int queuedCount;

    public static QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }
        return instance;
    }

    public int getQueuedCount() {
        return queuedCount;
    }

    public void setQueuedCount(int queuedCount) {
        this.queuedCount = queuedCount;
    }
}
