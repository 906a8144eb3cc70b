/*
 * Callback asking the implementer to start the fragment at an integer index.
 */
package com.dalrirel.myinterface;

public interface onStartWhichFragmentListener {
    public void startWhichFragment(int index);
}
