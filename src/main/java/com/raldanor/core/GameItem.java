package com.raldanor.core;

import java.util.List;

/**
 * An item in an inventory or equipment slot.
 */
public record GameItem(int slot, int id, int quantity, String name, List<String> actions) {
}
