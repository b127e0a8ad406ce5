package com.elnobex.linkin.park;

/**
 * Runnable for posting
 */
final class Audio271328$18 implements Runnable {
    final Audio271328 owner;
    final AudioItem item;

    Audio271328$18(Audio271328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no track info, so only the title and file come from the item.
        owner.removeDialog(3);

        Audio271328.access$5300(owner);

        Audio271328.access$5500(owner);

        owner.trackTitle = item.title;
        owner.trackAlbum = "";
        owner.trackArtist = "";
        owner.trackDescription = "";
        owner.trackReleaseDate = "";
        owner.trackFile = item.file;

        Audio271328.access$5100(owner);

        // This is set before dialog 2 is shown.
        owner.trackDetailsReady = true;

        owner.showDialog(2);
    }
}
