/*
 * Distance units with explicit codes, miles 0 and kilometres 1.
 */
package ca.galsaren.meter.enums;

public enum DistanceUnit {
	MILES(0),
	KM(1);

	private final int value;

	DistanceUnit(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
