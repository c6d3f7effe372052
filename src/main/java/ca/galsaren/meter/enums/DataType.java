package ca.galsaren.meter.enums;

/**
 * Codes are set explicitly. MeterProtocol.dataType returns these values, not ordinals.
 */
public enum DataType {
	NONE(0),
	TRIP_INFO(1),
	PRINTER_STATUS(2),
	METER_STATUS(3),
	METER_CONFIG(4),
	METER_INFO(5),
	CURRENT_FARE(6),
	DAILY_STATS(7),
	TOTAL_STATS(8),
	CURRENT_RATE(9);

	private final int value;

	DataType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
