// Stand-in for the Unity engine's player activity, which is not served: a plain Activity, so that
// SxCoreBLEUnityPlayerNativeActivity builds and runs without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, so no engine player or view is created, unlike Unity's own activity.
 */
public class UnityPlayerNativeActivity extends Activity
{
}
