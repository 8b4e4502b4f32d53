/*
 * One sleep phase: start and end stamps and its status code.
 */
package cn.selnorex.pedometer.model;

public class SleepTime {
	public long startTime;
	public long endTime;
	public int type;
}
