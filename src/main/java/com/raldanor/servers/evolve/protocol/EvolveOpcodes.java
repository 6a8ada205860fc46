/*
 * Builds, once when the class loads, a constant opcode table that maps every ActionType constant
 * to a number and exposes it for scripts to read.
 */
package com.raldanor.servers.evolve.protocol;

import com.raldanor.core.ActionType;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.EnumMap;

/**
 * Evolve numbers its actions in `ActionType` order.
 */
public final class EvolveOpcodes {
    public static final ServerOpcodeTable OPCODES = new ServerOpcodeTable(byOrdinal());

    private EvolveOpcodes() {
    }

    private static EnumMap<ActionType, Integer> byOrdinal() {
        EnumMap<ActionType, Integer> opcodes = new EnumMap<>(ActionType.class);
        for (ActionType action : ActionType.values()) {
            // The third constant declared gets opcode 2, so reordering or inserting ActionType
            // constants shifts every later opcode.
            opcodes.put(action, action.ordinal());
        }
        return opcodes;
    }
}
