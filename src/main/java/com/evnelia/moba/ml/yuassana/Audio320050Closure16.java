package com.evnelia.moba.ml.yuassana;

final class Audio320050Closure16 implements MetadataTask.DownloadListener2 {
    final Audio320050 outer;
    final AudioItem item;

    Audio320050Closure16(Audio320050 audio2, AudioItem item) {
        outer = audio2;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio320050.access$3300(outer, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Response codes -3 and -1 keep the raw response text in lastBadHtml; all other codes are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
        }
    }
}
