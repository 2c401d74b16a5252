/*
 * Converts dp to pixels by screen density; for example, 8 dp at density 2 is 16 px.
 */
package com.ralledor.android56.util;

import android.content.Context;

public class CommonHelper {

	public static float dp2px(Context ctx, float dp) {
		return dp * ctx.getResources().getDisplayMetrics().density;
	}
}
