package com.zalvania.lgukorterbru;

import android.os.AsyncTask;

/** Base of the track-info loaders; Audio522422 keeps the running one so it can cancel it. */
abstract class InfoLoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
