package com.apps.intersofteagles.myherd.Commoners;

/**
 * Lets a fragment tell its host activity that its task is done.
 */
public interface FragmentInteraction {
    void onTaskFinished();
}
