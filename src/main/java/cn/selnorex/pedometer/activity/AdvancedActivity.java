package cn.selnorex.pedometer.activity;

import android.content.Context;

/**
 * The band's display frame.
 */
public class AdvancedActivity {

	/** 6E 01 34 flags dateType 8F; flags bit 0 24-hour, bit 1 date, bit 2 battery. */
	public static byte[] getTimeorderBytes(Context context, boolean is24H, boolean showDate,
			boolean showBattery, int dateType) {
		byte flags = 0;
		if (is24H)
			flags |= 0x01;
		if (showDate)
			flags |= 0x02;
		if (showBattery)
			flags |= 0x04;
		return new byte[] { (byte) 0x6e, 0x01, 0x34, flags, (byte) dateType, (byte) 0x8F };
	}
}
