package com.pelsavio.optimizer.config;

public class TimeOfDay {
	private int hour;
	private int minute;

	public TimeOfDay(int hour, int minute) {
		setTime(hour, minute);
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	int minuteOfDay() {
		return hour * 60 + minute;
	}
}
