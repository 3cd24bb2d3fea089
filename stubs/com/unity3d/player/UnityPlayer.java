// Stand-in for the Unity engine's UnityPlayer: only the members this plug-in calls. The engine
// itself is not rebuilt; a message to a game object is written to the Android log under the tag
// "Unity", so a run can read what the game would have received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
