package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's own UnityPlayer (Unity is not available here). It holds the two members the
 * plug-in uses: the activity Unity runs in, and UnitySendMessage, which prints each message and keeps
 * it in {@link #messages} as "object method payload" for the tests to read.
 */
public class UnityPlayer {

	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		System.out.println("UnitySendMessage: " + line);
		messages.add(line);
	}
}
