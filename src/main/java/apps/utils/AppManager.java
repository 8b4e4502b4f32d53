package apps.utils;

import android.app.Activity;

import java.util.Stack;

public class AppManager {
	public static Stack<Activity> activityStack = new Stack<Activity>();
}
