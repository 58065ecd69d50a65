// Stand-in for Google Mobile Ads' ad request: it is built and handed on, and asks for nothing.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
	public static final int GENDER_MALE = 1;

	public static class Builder {
		/**
		 * Ignores the gender, unlike the real builder.
		 */
		public Builder setGender(int gender) {
			return this;
		}

		public Builder setBirthday(Date birthday) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
