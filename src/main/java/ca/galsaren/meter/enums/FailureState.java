/*
 * Failure conditions coded from 0, no failure, to 9, undetermined error; each code read through
 * getValue equals the constant's ordinal.
 */
package ca.galsaren.meter.enums;

public enum FailureState {
	NO_FAILURE(0),
	INTERNAL_NVRAM_FAILURE1(1),
	INTERNAL_NVRAM_FAILURE2(2),
	EXTERNAL_NVRAM_FAILURE1(3),
	PRINTER_FAILURE(4),
	ROM_CHECKSUM_ERROR(5),
	EXTERNAL_NVRAM_FAILURE2(6),
	STATS_CORRUPTION_DETECTED(7),
	METER_DISABLE_STATS_CORRUPTION(8),
	UNDETERMINED_ERROR(9);

	private final int value;

	FailureState(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
