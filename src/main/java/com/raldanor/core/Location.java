package com.raldanor.core;

/**
 * A tile in the game world.
 */
public record Location(int x, int y, int plane) {
}
