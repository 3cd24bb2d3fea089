// Stand-in for the Unity engine's UnityPlayerActivity: an Activity that, as the engine's player
// does, makes itself UnityPlayer.currentActivity when it is created. The engine is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
