/*
 * Passes a metadata download's outcome to Audio325121: a result goes with the stored item to
 * showTrackInfo, and an error can leave its source text on the activity.
 */
package com.evnelia.moba.ml.yuassana;

	final class Audio325121MetadataDownloadCallback implements MetadataTask.DownloadListener {
		final Audio325121 activity;
		
		Audio325121MetadataDownloadCallback(Audio325121 instance, AudioItem item) {
			activity = instance;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(TrackMetadata trackMetadata) {
			Audio325121.showTrackInfo(activity, item, trackMetadata);
		}

		@Override
		public final void onError(String source, int reason) {
			// Only reason -3 or -1 stores source in lastBadHtml; any other code, for example 0,
			// returns without changing anything.
			if (reason != -3) {
				if (reason != -1) {
					return;
				}
			}
			activity.lastBadHtml = source;
		}

		final AudioItem item;
	}
