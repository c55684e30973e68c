/*
 * Callback that receives an integer position; implementers decide what a selection at that index
 * means.
 */
package com.cyrelor.reader.provider;

/**
 * Simple interface used to communicate positions in recycler views.
 */
public interface PositionListener {

    public void onPositionSelected(int position);
}
