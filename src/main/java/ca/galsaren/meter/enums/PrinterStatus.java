/*
 * Wraps the printer status digit; UNAVAILABLE is the only constant, so getValue always returns 0.
 */
package ca.galsaren.meter.enums;

/**
 * Printer states as the meter reports them, one ASCII digit less '0'. UNAVAILABLE is 0, the value
 * held until the meter reports one.
 */
public enum PrinterStatus {
	UNAVAILABLE(0);

	private final int value;

	PrinterStatus(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
