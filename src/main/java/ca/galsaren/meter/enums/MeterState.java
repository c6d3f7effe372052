/*
 * Maps the meter's state digit to a constant; VACANT, value 0, is the only one.
 */
package ca.galsaren.meter.enums;

/**
 * Meter states as the meter reports them, one ASCII digit less '0'. VACANT is 0.
 */
public enum MeterState {
	VACANT(0);

	private final int value;

	MeterState(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
