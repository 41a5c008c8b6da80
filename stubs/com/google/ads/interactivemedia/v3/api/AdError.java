// Stands in for the Google IMA SDK (not served): a plain ad service that has no ads; every ad request
// reports an AdError to the error listeners, so content plays on.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
	private static final long serialVersionUID = 1L;

	public enum AdErrorCode {
		FAILED_TO_REQUEST_ADS(1005);

		private final int number;

		AdErrorCode(int number) {
			this.number = number;
		}

		public int getErrorNumber() {
			return number;
		}
	}

	private final AdErrorCode code;

	public AdError(AdErrorCode code, String message) {
		super(message);
		this.code = code;
	}

	public AdErrorCode getErrorCode() {
		return code;
	}
}
