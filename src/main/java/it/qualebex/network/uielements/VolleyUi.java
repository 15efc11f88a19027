package it.qualebex.network.uielements;

import android.content.Context;

/**
 * The screen a controller serves.
 */
public interface VolleyUi {

    Context getContext();
}
