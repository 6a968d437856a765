/*
 * Reads a plural quantity string, and falls back to formatting a fixed pattern when the resource
 * is missing.
 */
package com.ralnotro.taskmanager.util;

import android.content.res.Resources;

public final class DeviceFix {
	
	public static final String PLURALS_PROCESSES = "%d 进程";
	public static final String PLURALS_SERVICES = "%d 服务";

	public static String getQuantityString(Resources res, String fixedId, int id, int quantity, Object... args) {
		String text;
		try {
			text = res.getQuantityString(id, quantity, args);
		} catch (Resources.NotFoundException e) {
			// fixedId is a format pattern such as PLURALS_PROCESSES, not a resource id.
			text = String.format(fixedId, args);
		}
		return text;
	}
	
}
