/*
 * Static helpers clear the getting-track-info state and the metadata task, the track fields are
 * refilled from the item, and dialog 2 replaces dialog 3. Unlike the loaded callback, this path
 * clears the task before setting any field.
 */
package com.evnelia.moba.ml.yuassana;

 	/**
 	 * Shows the track info dialog with only the item's own title and description.
 	 */
    final class Audio324544ShowTrackInfoRunnable  implements Runnable {

        final AudioItem item;
        final Audio324544 activity;

        Audio324544ShowTrackInfoRunnable(Audio324544 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed first so it is not left open under dialog 2.
            activity.removeDialog(3);
            Audio324544.clearGettingTrackInfo(activity);
            Audio324544.clearMetadataTask(activity);
            activity.trackInfoTitle = item.title;
            // Empty strings replace whatever an earlier track left in artist, album, year and
            // shoutcast.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio324544.resetTrackInfoScrollY(activity);
            // The flag is set before showDialog(2), so it already reads true while that call runs.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
