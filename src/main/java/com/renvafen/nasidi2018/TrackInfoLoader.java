package com.renvafen.nasidi2018;

import android.os.AsyncTask;

/**
 * A background task that gets the info of one track; the screen keeps it to cancel it.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
