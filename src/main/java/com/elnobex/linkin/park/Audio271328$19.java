package com.elnobex.linkin.park;

import android.widget.Toast;

/**
 * Runnable for posting
 */
final class Audio271328$19 implements Runnable {
    final Audio271328 owner;

    Audio271328$19(Audio271328 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast appears. The owner serves as the
        // Context.
        owner.removeDialog(3);

        // Tell the user that the track info could not be loaded
        Toast toast = Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
