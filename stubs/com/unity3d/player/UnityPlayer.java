// Stand-in for Unity's own UnityPlayer, which Unity brings at run time; it is left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Stays null until a caller assigns it; Unity's player sets it itself.
     */
    public static Activity currentActivity;
}
