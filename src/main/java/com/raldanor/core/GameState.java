package com.raldanor.core;

import java.util.List;

/**
 * One snapshot of the game as the server sends it. `connected` is the client's own flag.
 */
public record GameState(
        boolean connected,
        long tick,
        String playerName,
        int hitpoints,
        int maxHitpoints,
        Location location,
        List<Npc> npcs,
        List<GameItem> inventoryItems,
        List<GameItem> equipment
) {
    public static final GameState OFFLINE = new GameState(false, 0, "", 0, 0, new Location(0, 0, 0), List.of(), List.of(), List.of());
}
