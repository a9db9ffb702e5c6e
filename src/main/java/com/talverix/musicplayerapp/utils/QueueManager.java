package com.talverix.musicplayerapp.utils;

/**
 * Counts the songs queued after the playing one by "play next" and "add to queue", so that each
 * new one goes in behind them. The player sets it back to 0 when it moves to another song.
 */
public class QueueManager {

    private static QueueManager instance;
    private int offset;

    public static QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }
        return instance;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
