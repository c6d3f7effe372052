/*
 * Holds one set of meter statistics, daily or total, as final ints built through the nested
 * Builder. The private constructor makes Builder.build the only way in, and build copies the
 * Builder's current values, so later setter calls affect only later builds.
 */
package ca.galsaren.meter.users;

/**
 * Daily (82) or total (79) statistics reported by the meter. Immutable once built, like
 * CreditCard.
 */
public class Statistics {
	/**
	 * Kept as the meter's integers: the service test's daily reply yields distanceUnit 1,
	 * totalFare 12500, totalTrips 12 and totalMtaTax 5.
	 */
	private final int distanceUnit;
	private final int totalFare;
	private final int totalExtras;
	private final int totalTax;
	private final int totalDistance;
	private final int totalPaidDistance;
	private final int totalTrips;
	private final int totalMtaTax;

	private Statistics(Builder builder) {
		distanceUnit = builder.distanceUnit;
		totalFare = builder.totalFare;
		totalExtras = builder.totalExtras;
		totalTax = builder.totalTax;
		totalDistance = builder.totalDistance;
		totalPaidDistance = builder.totalPaidDistance;
		totalTrips = builder.totalTrips;
		totalMtaTax = builder.totalMtaTax;
	}

	public int distanceUnit() {
		return distanceUnit;
	}

	public int totalFare() {
		return totalFare;
	}

	public int totalExtras() {
		return totalExtras;
	}

	public int totalTax() {
		return totalTax;
	}

	public int totalDistance() {
		return totalDistance;
	}

	public int totalPaidDistance() {
		return totalPaidDistance;
	}

	public int totalTrips() {
		return totalTrips;
	}

	public int totalMtaTax() {
		return totalMtaTax;
	}

	/**
	 * Unset fields default to 0. Setters return the Builder for chaining.
	 */
	public static class Builder {
		/**
		 * Package-private, so same-package code can read them. In the service test, a short total
		 * reply ends with totalFare 99999 and totalTrips 0.
		 */
		int distanceUnit = 0;
		int totalFare = 0;
		int totalExtras = 0;
		int totalTax = 0;
		int totalDistance = 0;
		int totalPaidDistance = 0;
		int totalTrips = 0;
		int totalMtaTax = 0;

		public Statistics build() {
			return new Statistics(this);
		}

		public Builder distanceUnit(int distanceUnit) {
			this.distanceUnit = distanceUnit;
			return this;
		}

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}

		public Builder totalExtras(int totalExtras) {
			this.totalExtras = totalExtras;
			return this;
		}

		public Builder totalTax(int totalTax) {
			this.totalTax = totalTax;
			return this;
		}

		public Builder totalDistance(int totalDistance) {
			this.totalDistance = totalDistance;
			return this;
		}

		public Builder totalPaidDistance(int totalPaidDistance) {
			this.totalPaidDistance = totalPaidDistance;
			return this;
		}

		public Builder totalTrips(int totalTrips) {
			this.totalTrips = totalTrips;
			return this;
		}

		public Builder totalMtaTax(int totalMtaTax) {
			this.totalMtaTax = totalMtaTax;
			return this;
		}
	}
}
