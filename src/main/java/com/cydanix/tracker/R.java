package com.cydanix.tracker;

/**
 * Holds the string ids for the library.
 */
public final class R {
	public static final class string {
		public static final int action_settings = 2131165452;
		public static final int app_name = 2131165453;
		public static final int hub = 2131165461;
		public static final int hello_world = 2131165460;
	}
}
