package com.elnobex.linkin.park;

/**
 * Receives the parse result for a playlist item.
 */
final class Audio271328$16 implements PlaylistParser.PlaylistCallback {
    final Audio271328 owner;
    final AudioItem item;

    Audio271328$16(Audio271328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onParsed(ParsedResult result) {
        // The parsed result is handed to the owner together with the item it was requested for.
        Audio271328.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String errorMessage,
            int errorCode) {
        // Only these error codes keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // For other error codes, any earlier message is left as it was.
        owner.lastErrorMessage = errorMessage;
    }
}
