package com.talverix.musicplayerapp.adapters;

import java.util.List;

/**
 * The selection calls of the song, file, playlist, artist, album and genre lists.
 */
public abstract class SelectableAdapter extends RowAdapter {

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions();
    }

    public void clearSelection() {
        clearSelected();
    }

    /**
     * Forgets the selection without redrawing, for after the selected rows were deleted: the
     * caller reloads the list.
     */
    public void resetSelection() {
        selectedItems.clear();
    }
}
