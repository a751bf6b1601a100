package com.evnelia.moba.ml.yuassana;

 	/**
 	 * Shows the track info dialog filled with the received track info.
 	 */
    final class Audio324544TrackInfoLoadedCallback implements TrackInfoCallback {

        final AudioItem item;
        final Audio324544 activity;

        Audio324544TrackInfoLoadedCallback(Audio324544 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Dialog 3 is closed before dialog 2 is shown with the track info. When trackInfo is null,
         * the artist, album and year fields are set to empty strings rather than kept from an
         * earlier track.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            // Only the pending item is cleared here; the metadata task reference stays set until
            // all fields are written.
            Audio324544.clearGettingTrackInfo(activity);
            // The title always comes from the item, even when trackInfo is supplied.
            activity.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared, because this callback carries no Shoutcast data.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio324544.resetTrackInfoScrollY(activity);
            activity.showingTrackInfo = true;
            // Cleared after the fields and flag are set, immediately before dialog 2 is shown.
            Audio324544.clearMetadataTask(activity);
            activity.showDialog(2);
        }
    }
