/*
 * Holds the current trip's figures as final ints, set once through the nested Builder. The private
 * constructor leaves Builder.build as the only way in, and each build takes a snapshot of the
 * Builder's values.
 */
package ca.galsaren.meter.users;

/**
 * The current trip as reported in the trip information reply (75). Immutable once built, like
 * CreditCard.
 */
public class TripInfo {
	/**
	 * Stored as given, with no check of one field against another. The service test's trip reply
	 * yields totalFare 1250, totalTax 150, netTotalFare 1100, mtaTax 50 and timeDelay 120.
	 */
	private final int totalFare;
	private final int totalTax;
	private final int extrasPlusMta;
	private final int netTotalFare;
	private final int paidDistance;
	private final int mtaTax;
	private final int timeDelay;

	private TripInfo(Builder builder) {
		totalFare = builder.totalFare;
		totalTax = builder.totalTax;
		extrasPlusMta = builder.extrasPlusMta;
		netTotalFare = builder.netTotalFare;
		paidDistance = builder.paidDistance;
		mtaTax = builder.mtaTax;
		timeDelay = builder.timeDelay;
	}

	public int totalFare() {
		return totalFare;
	}

	public int totalTax() {
		return totalTax;
	}

	public int extrasPlusMta() {
		return extrasPlusMta;
	}

	public int netTotalFare() {
		return netTotalFare;
	}

	public int paidDistance() {
		return paidDistance;
	}

	public int mtaTax() {
		return mtaTax;
	}

	public int timeDelay() {
		return timeDelay;
	}

	/**
	 * Unset fields default to 0. Setters return the Builder for chaining.
	 */
	public static class Builder {
		/**
		 * Package-private, so same-package code can read the Builder's fields directly.
		 */
		int totalFare = 0;
		int totalTax = 0;
		int extrasPlusMta = 0;
		int netTotalFare = 0;
		int paidDistance = 0;
		int mtaTax = 0;
		int timeDelay = 0;

		public TripInfo build() {
			return new TripInfo(this);
		}

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}

		public Builder totalTax(int totalTax) {
			this.totalTax = totalTax;
			return this;
		}

		public Builder extrasPlusMta(int extrasPlusMta) {
			this.extrasPlusMta = extrasPlusMta;
			return this;
		}

		public Builder netTotalFare(int netTotalFare) {
			this.netTotalFare = netTotalFare;
			return this;
		}

		public Builder paidDistance(int paidDistance) {
			this.paidDistance = paidDistance;
			return this;
		}

		public Builder mtaTax(int mtaTax) {
			this.mtaTax = mtaTax;
			return this;
		}

		public Builder timeDelay(int timeDelay) {
			this.timeDelay = timeDelay;
			return this;
		}
	}
}
