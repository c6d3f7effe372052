/*
 * Broadcast kinds whose integer codes, 1 to 5, are read through getValue.
 */
package ca.galsaren.meter.enums;

public enum BroadcastType {
	STATE_CHANGE(1),
	FAILURE_STATE_CHANGE(2),
	CREDIT_CARD_DATA(3),
	RUNNING_CRT_FARE(4),
	PING(5);

	private final int value;

	BroadcastType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
