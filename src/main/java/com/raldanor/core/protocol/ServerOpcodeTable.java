package com.raldanor.core.protocol;

import com.raldanor.core.ActionType;

import java.util.Map;

/**
 * A server's opcode for each action it supports.
 */
public record ServerOpcodeTable(Map<ActionType, Integer> opcodes) {
}
