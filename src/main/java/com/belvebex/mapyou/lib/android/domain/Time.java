package com.belvebex.mapyou.lib.android.domain;

/**
 * A duration split into whole days and the remaining hours, minutes and seconds.
 */
public class Time {

	private int day;

	private int hour;

	private int minute;

	private int second;

	public Time(int day, int hour, int minute, int second) {
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
