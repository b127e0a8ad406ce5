package com.elnobex.linkin.park;

import java.util.List;

/**
 * The entry URLs of a parsed playlist, in order.
 */
final class ParsedResult {
    final List<String> entries;

    ParsedResult(List<String> entries) {
        this.entries = entries;
    }
}
