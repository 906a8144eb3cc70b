/*
 * Contract for a holder that reports and toggles whether its fragment is added.
 */
package com.dalrirel.myinterface;

public interface IFragmentHolder {
    boolean isAdded();

    void addFragment();

    void removeFragment();
}
