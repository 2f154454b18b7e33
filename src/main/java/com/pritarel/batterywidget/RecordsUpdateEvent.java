/*
 * Event holding the caller's list of records by reference and exposing its size and its last
 * element, which is null when the list is empty.
 */
package com.pritarel.batterywidget;

import com.pritarel.batterywidget.model.SolarRecord;

import java.util.LinkedList;

public class RecordsUpdateEvent {

	private final LinkedList<SolarRecord> Records;

	public RecordsUpdateEvent(LinkedList<SolarRecord> Records) {
		super();
		this.Records = Records;
	}

	public int getCount() {
		return Records.size();
	}

	public SolarRecord getLastRecord() {
		return Records.peekLast();
	}
}
