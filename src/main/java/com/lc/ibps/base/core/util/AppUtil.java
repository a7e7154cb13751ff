package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

/**
 * Settings from system properties and environment variables.
 */
public class AppUtil {

	private static final Environment ENVIRONMENT = new StandardEnvironment();

	public static String getProperty(String key, String defaultValue) {
		return ENVIRONMENT.getProperty(key, defaultValue);
	}

	/**
	 * The profiles of spring.profiles.active, or "default" when none is set.
	 */
	public static String getProfilesActive() {
		String[] profiles = ENVIRONMENT.getActiveProfiles();
		return String.join(",", profiles.length > 0 ? profiles : ENVIRONMENT.getDefaultProfiles());
	}
}
