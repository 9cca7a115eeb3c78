/*
 * Stand-in for the outside payment service that charges a wallet top-up (RechargeActivity).
 * It always answers unpaid, so no top-up goes through and the balance stays as it is.
 * Only a test may set it paid (setPaidForTest); the app itself never does.
 */
package com.pay.stub;

import android.app.Activity;

public final class PayService {
	private static boolean paidForTest = false;

	private PayService() {
	}

	/** For tests only: make the following payments answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/** Asks the payment service to charge amount (yuan) for orderNo; true when it was paid. */
	public static boolean pay(Activity activity, String orderNo, String amount) {
		return paidForTest;
	}
}
