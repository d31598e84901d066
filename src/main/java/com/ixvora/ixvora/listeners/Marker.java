package com.ixvora.ixvora.listeners;

/**
 * Declares no methods; implementing it only tags a type.
 */
public interface Marker {

}
