/*
 * Checks whether the context's current locale has the given country code.
 */
package com.landalia.util;

import android.content.Context;

public class LocaleUtil {
	public static boolean isLocaleCountry(String countryCode,Context context) {
		return context.getResources().getConfiguration().locale.getCountry().equals(countryCode) ;
	}
}
