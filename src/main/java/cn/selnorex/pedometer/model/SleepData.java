/*
 * One sleep detail row: its database id, the status code it starts and its time stamp in
 * milliseconds, with a readable toString for logs.
 */
package cn.selnorex.pedometer.model;

public class SleepData {
	public int id;
	public int sleep_type;
	public long sleep_time_stamp;

	public SleepData(int id, int sleep_type, long sleep_time_stamp) {
		this.id = id;
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}

	@Override
	public String toString() {
		return "SleepData [id=" + id + ", sleep_type=" + sleep_type
				+ ", sleep_time_stamp=" + sleep_time_stamp + "]";
	}
}
