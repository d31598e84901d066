package com.ixvora.ixvora.listeners;

/**
 * Takes no arguments, so it signals completion but carries no result.
 */
public interface ActionCallback {
    public void onDone();
}
