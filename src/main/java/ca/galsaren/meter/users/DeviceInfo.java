/*
 * Holds the meter's identity and hardware details as final values filled in through the nested
 * Builder. The constructor is private, so Builder.build is the only way to make one. build copies
 * every Builder field into a new instance, so changing or reusing the Builder afterwards leaves
 * instances already built as they were.
 */
package ca.galsaren.meter.users;

/**
 * The meter's identity and hardware, from its configuration (99) and information (101) replies.
 * Immutable once built, like CreditCard.
 */
public class DeviceInfo {
	/**
	 * Sizes and numbers are plain ints as decoded, for example serialNumber 12345 and runNumber 42
	 * in the service test.
	 */
	private final int eeSize;
	private final int framSize;
	private final int hardwareRevision;
	private final int microSize;
	private final int runNumber;
	private final int serialNumber;
	/**
	 * Identifiers and versions stay text, which keeps letters and separators: the service test
	 * decodes deviceId "1A2B", firmwareVersion "V1.2.3456" and spmVersion "2.5".
	 */
	private final String customerId;
	private final String deviceId;
	private final String firmwareChecksum;
	private final String firmwareVersion;
	private final String spmVersion;

	private DeviceInfo(Builder builder) {
		eeSize = builder.eeSize;
		framSize = builder.framSize;
		hardwareRevision = builder.hardwareRevision;
		microSize = builder.microSize;
		runNumber = builder.runNumber;
		serialNumber = builder.serialNumber;
		customerId = builder.customerId;
		deviceId = builder.deviceId;
		firmwareChecksum = builder.firmwareChecksum;
		firmwareVersion = builder.firmwareVersion;
		spmVersion = builder.spmVersion;
	}

	public int eeSize() {
		return eeSize;
	}

	public int framSize() {
		return framSize;
	}

	public int hardwareRevision() {
		return hardwareRevision;
	}

	public int microSize() {
		return microSize;
	}

	public int runNumber() {
		return runNumber;
	}

	public int serialNumber() {
		return serialNumber;
	}

	public String customerId() {
		return customerId;
	}

	public String deviceId() {
		return deviceId;
	}

	public String firmwareChecksum() {
		return firmwareChecksum;
	}

	public String firmwareVersion() {
		return firmwareVersion;
	}

	public String spmVersion() {
		return spmVersion;
	}

	/**
	 * Unset fields default to empty strings and 0. Setters return the Builder for chaining.
	 */
	public static class Builder {
		/**
		 * Package-private, so code in this package can read a Builder's fields directly. A field
		 * never set keeps its default, so a Builder given only serialNumber builds every other
		 * field at its default.
		 */
		int eeSize = 0;
		int framSize = 0;
		int hardwareRevision = 0;
		int microSize = 0;
		int runNumber = 0;
		int serialNumber = 0;
		String customerId = "";
		String deviceId = "";
		String firmwareChecksum = "";
		String firmwareVersion = "";
		String spmVersion = "";

		public DeviceInfo build() {
			return new DeviceInfo(this);
		}

		public Builder eeSize(int eeSize) {
			this.eeSize = eeSize;
			return this;
		}

		public Builder framSize(int framSize) {
			this.framSize = framSize;
			return this;
		}

		public Builder hardwareRevision(int hardwareRevision) {
			this.hardwareRevision = hardwareRevision;
			return this;
		}

		public Builder microSize(int microSize) {
			this.microSize = microSize;
			return this;
		}

		public Builder runNumber(int runNumber) {
			this.runNumber = runNumber;
			return this;
		}

		public Builder serialNumber(int serialNumber) {
			this.serialNumber = serialNumber;
			return this;
		}

		public Builder customerId(String customerId) {
			this.customerId = customerId;
			return this;
		}

		public Builder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder firmwareChecksum(String firmwareChecksum) {
			this.firmwareChecksum = firmwareChecksum;
			return this;
		}

		public Builder firmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
			return this;
		}

		public Builder spmVersion(String spmVersion) {
			this.spmVersion = spmVersion;
			return this;
		}
	}
}
