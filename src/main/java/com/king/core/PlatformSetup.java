package com.king.core;

/**
 * The platform settings that the engine hands to the game view through setPlatformSetup.
 */
public class PlatformSetup {
}
