package com.king.core.openurlsystem;

/**
 * The engine's system for opening URLs, created once by the activity.
 */
public class OpenUrlSystem {
    public OpenUrlSystem() {
    }
}
