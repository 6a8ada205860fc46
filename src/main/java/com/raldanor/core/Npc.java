package com.raldanor.core;

import java.util.List;

/**
 * A non-player character near the player.
 */
public record Npc(int index, int id, String name, List<String> actions, Location location) {
}
