package com.elnobex.linkin.park;

/**
 * Callback for results
 */
final class Audio271328$17 implements ResultCallback {
    final Audio271328 owner;
    final AudioItem item;

    Audio271328$17(Audio271328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        owner.removeDialog(3);

        Audio271328.access$5300(owner);

        owner.trackTitle = item.title;

        // Without track info, the fields are cleared so that values from a previous track are not
        // shown.
        if (trackInfo != null) {
            owner.trackAlbum = trackInfo.album;
            owner.trackArtist = trackInfo.artist;
            owner.trackDescription = trackInfo.description;
        } else {
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackDescription = "";
        }

        // The release date is always cleared, since TrackInfo supplies none here.
        owner.trackReleaseDate = "";
        owner.trackFile = item.file;

        Audio271328.access$5100(owner);

        // This is set before dialog 2 is shown.
        owner.trackDetailsReady = true;

        Audio271328.access$5500(owner);

        owner.showDialog(2);
    }
}
