package com.dev.downloader.constant;

/** An item's part in a merged request: on its own, the one that asks, or one answered through another. */
public enum MultiRangeState {
    /**
     * None is for an item that is not part of a merged request.
     */
    None, Parent, Child
}
