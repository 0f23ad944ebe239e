/*
 * Chooses whether applyExpiry checks the stored expiry against the phone clock or against a
 * server-sent date.
 */
package com.synenex.easyfit.lib.licensing;

public enum ExpirySource {
	PHONE,
	SERVER;
}
