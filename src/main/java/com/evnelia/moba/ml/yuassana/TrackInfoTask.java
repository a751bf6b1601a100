package com.evnelia.moba.ml.yuassana;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, held by a screen so that it can cancel the one in
 * flight. A cancelled task never calls its listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
