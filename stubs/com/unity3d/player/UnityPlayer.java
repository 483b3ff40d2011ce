// Stand-in for Unity's UnityPlayer (the host engine is not served here): an empty view that the
// plug-in adds its splash to, and the activity that the game runs in.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }
}
