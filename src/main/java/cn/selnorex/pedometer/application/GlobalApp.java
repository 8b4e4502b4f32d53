/*
 * Hands itself to CommonUtil when the process starts and keeps shared date state for the screens
 * in memory; nothing here is persisted, so it resets with the process.
 */
package cn.selnorex.pedometer.application;

import android.app.Application;

import apps.utils.CommonUtil;

import java.util.Calendar;
import java.util.Date;

public class GlobalApp extends Application {
	// The day picked on the sleep pages.
	private Calendar calendar;
	private Date curDate;
	private String curDateStr;

	@Override
	public void onCreate() {
		super.onCreate();
		CommonUtil.updateGobalcontext(this);
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setCurDate(Date curDate) {
		this.curDate = curDate;
	}

	public void setCurDateStr(String curDateStr) {
		this.curDateStr = curDateStr;
	}
}
