package com.evnelia.moba.ml.yuassana;

	/**
	 * Fallback path that opens the edit dialog with only the title and URL. It does the same as
	 * Closure17, but calls access$5500 before setting the fields, not after.
	 */
	final class Audio325121Closure18 implements Runnable {
		final Audio325121 activity;
		
		Audio325121Closure18(Audio325121 instance, AudioItem audioitem) {
			activity = instance;
			this.item = audioitem;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
	        Audio325121.access$5300(activity);
	        Audio325121.access$5500(activity);
	        activity.editTitle = this.item.title;
	        activity.editArtist = "";
	        activity.editAlbum = "";
	        activity.editGenre = "";
	        activity.editYear = "";
	        activity.editUrl = this.item.url;
	        Audio325121.access$5100(activity);
	        activity.editingTrack = true;
	        activity.showDialog(2);
		}
		
		final AudioItem item;
	}
