/*
 * Wraps the working-state digit; ENABLED, returning 1, is the only constant.
 */
package ca.galsaren.meter.enums;

/**
 * ENABLED is 1, the digit that enableMeter sends; disableMeter sends 0.
 */
public enum WorkingState {
	ENABLED(1);

	private final int value;

	WorkingState(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
