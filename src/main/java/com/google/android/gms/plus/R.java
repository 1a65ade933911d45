package com.google.android.gms.plus;

public final class R {
	
	public static final class drawable {
		public static final int ic_plusone_medium_off_client = 0x7f07006e;
		public static final int ic_plusone_small_off_client = 0x7f07006f;
		public static final int ic_plusone_standard_off_client = 0x7f070070;
		public static final int ic_plusone_tall_off_client = 0x7f070071;
	}
}
