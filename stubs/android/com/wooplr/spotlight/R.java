// Stand-in for the Spotlight library's R: the id the app names through it is the app's own image id.
package com.wooplr.spotlight;

public final class R {
    public static final class id {
        public static final int image = com.apps.intersofteagles.myherd.R.id.image;
    }
}
