package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * The set-sleep popup: add, start sleep and cancel, each handing its click to the given listener.
 */
public class NewSleepPop extends PopupWindow {

	public NewSleepPop(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.new_sleep_pop, null);
		view.findViewById(R.id.sleepWheelAdd).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sleepWheelStart).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sleepWheelCancel).setOnClickListener(itemsOnClick);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}
}
