package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

 	/**
 	 * Closes the "retrieving track info" dialog and reports that no track info was obtained.
 	 */
    final class Audio324544UnableToGetTrackInfoRunnable  implements Runnable {

        final Audio324544 activity;

        /**
         * Closes dialog 3 before showing the message, so the progress dialog does not stay on
         * screen behind the toast.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * Holds only the activity; the failure path needs no item because no track fields are set.
         */
        Audio324544UnableToGetTrackInfoRunnable(Audio324544 activity)
        {
            this.activity = activity;
        }
    }
