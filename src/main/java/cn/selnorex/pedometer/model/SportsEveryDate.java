/*
 * One day's totals from the band, stored as one sports_every_date row keyed by date_time_stamp
 * (seconds at local midnight); toString serves logging.
 */
package cn.selnorex.pedometer.model;

public class SportsEveryDate {
	public long date_time_stamp;
	public int date_steps;
	public int date_cal;
	public int date_energy;
	public int date_goal_energy;

	@Override
	public String toString() {
		return "SportsEveryDate [date_time_stamp=" + date_time_stamp + ", date_steps="
				+ date_steps + ", date_cal=" + date_cal + ", date_energy=" + date_energy
				+ ", date_goal_energy=" + date_goal_energy + "]";
	}
}
