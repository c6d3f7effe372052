/*
 * Immutable card record created through the nested Builder. Builder setters return the builder for
 * chaining, and build copies the builder's current values into a new CreditCard. Unset strings
 * default to empty and unset ints to 0, so no field is null unless a setter is passed null.
 */
package ca.galsaren.meter.users;

public class CreditCard {
	private final String accountNumber;
	private final String extraFields;
	private final int totalFare;
	private final int totalDistance;

	/**
	 * Values are copied at build time, so later builder changes leave this card unchanged.
	 */
	private CreditCard(Builder builder) {
		accountNumber = builder.accountNumber;
		extraFields = builder.extraFields;
		totalFare = builder.totalFare;
		totalDistance = builder.totalDistance;
	}

	public String accountNumber() {
		return accountNumber;
	}

	public String extraFields() {
		return extraFields;
	}

	public int totalDistance() {
		return totalDistance;
	}

	public int totalFare() {
		return totalFare;
	}

	public static class Builder {
		String accountNumber = "";
		String extraFields = "";
		int totalFare = 0;
		int totalDistance = 0;

		public Builder accountNumber(String accountNumber) {
			this.accountNumber = accountNumber;
			return this;
		}

		public CreditCard build() {
			return new CreditCard(this);
		}

		public Builder extraFields(String extraFields) {
			this.extraFields = extraFields;
			return this;
		}

		public Builder totalDistance(int totalDistance) {
			this.totalDistance = totalDistance;
			return this;
		}

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}
	}
}
