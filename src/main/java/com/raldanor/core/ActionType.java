/*
 * Enumerates the kinds of action the core can represent, from moving and interacting with game
 * entities to input, overlays and stopping.
 */
package com.raldanor.core;

public enum ActionType {
    MOVE_TO,
    INTERACT_NPC,
    INTERACT_PLAYER,
    INTERACT_OBJECT,
    INTERACT_GROUND_ITEM,
    INTERACT_ITEM,
    INTERACT_WIDGET,
    ITEM_ON_ITEM,
    ITEM_ON_NPC,
    ITEM_ON_OBJECT,
    USE_ITEM,
    CAST_SPELL,
    TOGGLE_PRAYER,
    KEYBOARD,
    DEBUG_OVERLAY,
    SCRIPT_PAINT,
    TRACKER,
    MENU_ACTION,
    STOP
}
