package com.talverix.musicplayerapp.utils;

/**
 * Counts the songs queued after the playing one by "play next" and "add to queue", so that each
 * new one goes in behind them. MusicService.setSongs sets it back to 0 with each new queue.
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

    // The screens name the one offset differently; each name reads and writes the same count.

    public int getQueuedCount() {
        return offset;
    }

    public void setQueuedCount(int offset) {
        this.offset = offset;
    }

    public int getNextCount() {
        return offset;
    }

    public void setNextCount(int offset) {
        this.offset = offset;
    }

    public int getPlayNextCount() {
        return offset;
    }

    public void setPlayNextCount(int offset) {
        this.offset = offset;
    }

    public int getQueueOffset() {
        return offset;
    }

    public void setQueueOffset(int offset) {
        this.offset = offset;
    }

    public int getPosition() {
        return offset;
    }

    public void setPosition(int offset) {
        this.offset = offset;
    }
}
