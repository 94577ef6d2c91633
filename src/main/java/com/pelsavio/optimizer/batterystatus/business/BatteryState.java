/*
 * Holds one battery reading in plain int fields, filled one by one through setters, plus a label.
 * Only level, status, voltage and power source can be read back. isCharging compares the stored
 * status with the Android BatteryManager charging constant. scaleByPercent rescales level and
 * remaining in place.
 */
package com.pelsavio.optimizer.batterystatus.business;

import android.os.BatteryManager;
import java.io.Serializable;

public class BatteryState implements Serializable {
	private int level;
	private int status;
	private int remaining;
	private int temperature;
	private int voltage;
	private String label;
	private int powerSource;
	private int health;

	public int getPowerSource() {
		return powerSource;
	}

	public void setPowerSource(int code) {
		powerSource = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public boolean isCharging()
	{
		return status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	public int getLevel() {
		return level;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setRemaining(int value) {
		remaining = value;
	}
	
	public int getVoltage() {
		return voltage;
	}
	
	public void setTemperature(int value) {
		temperature = value;
	}
	
	public void setVoltage(int value) {
		voltage = value;
	}
	
	/**
	 * Multiplies by (100 + percent) / 100 in float math and truncates: level 80 with percent -10
	 * gives 80 * 90 / 100 = 72. A percent of 0 leaves both values unchanged.
	 */
	public void scaleByPercent(int percent) {
		level = (int)((float)level * (percent + 100.0f) / 100.0f);
		remaining = (int)((float)remaining * (percent + 100.0f) / 100.0f);
	}
	
	public void setHealth(int value) {
		health = value;
	}
	
	@Override
	public String toString() {
		return "Pusgged: " + powerSource + " Status: " + status;
	}
}
