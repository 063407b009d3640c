package com.ralrevex.lastday.resources;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		public static final int _app_notification	= 2131099648;
		public static final int app_icon_round		= 2131099754;
		public static final int app_icon_square		= 2131099755;
		public static final int app_notification	= 2131099756;
		public static final int notification1_64	= 2131099780;

		private drawable()
		{
		}
	}
}
