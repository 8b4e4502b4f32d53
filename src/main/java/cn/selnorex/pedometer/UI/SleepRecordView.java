package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.DataService;

/**
 * Draws a night's phases as bars across the width, in time order: deep sleep full height, light
 * sleep two thirds, awake one third.
 */
public class SleepRecordView extends View {

	private static final int COLOR_DEEP = 0xFF3A4FA8;
	private static final int COLOR_LIGHT = 0xFF6FB6EC;
	private static final int COLOR_AWAKE = 0xFFF2B544;

	private int contentWidth = 0;
	private int contentHeight = 0;
	private List<SleepTime> mTimes = new ArrayList<SleepTime>();
	private Paint mPaint = new Paint();

	public SleepRecordView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setContentSize(int w, int h) {
		contentWidth = w;
		contentHeight = h;
		requestLayout();
	}

	public void setData(Map<String, List<SleepTime>> datas) {
		mTimes = new ArrayList<SleepTime>();
		if (datas != null && datas.get("datetime") != null) {
			mTimes.addAll(datas.get("datetime"));
			Collections.sort(mTimes, new Comparator<SleepTime>() {
				@Override
				public int compare(SleepTime a, SleepTime b) {
					return Long.compare(a.startTime, b.startTime);
				}
			});
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTimes.isEmpty()) {
			return;
		}
		long first = mTimes.get(0).startTime;
		long last = first;
		for (SleepTime time : mTimes) {
			last = Math.max(last, time.endTime);
		}
		if (last <= first) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		for (SleepTime time : mTimes) {
			float left = (float) w * (time.startTime - first) / (last - first);
			float right = (float) w * (time.endTime - first) / (last - first);
			float top;
			switch (time.type) {
			case DataService.SLEEP_DEEP:
				mPaint.setColor(COLOR_DEEP);
				top = 0;
				break;
			case DataService.SLEEP_LIGHT:
				mPaint.setColor(COLOR_LIGHT);
				top = h / 3f;
				break;
			default:
				mPaint.setColor(COLOR_AWAKE);
				top = h * 2 / 3f;
				break;
			}
			canvas.drawRect(left, top, right, h, mPaint);
		}
	}
}
