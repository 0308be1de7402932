/*
 * Keeps one lazily made instance, built on the first shared() call, next to a static Context field
 * that starts null.
 */
package com.galvitec.tools.network;

import android.content.Context;

public class TOTNetwork {

	public static Context mActivity = null;

	static TOTNetwork __m_TOTNetwork = null;

	public static TOTNetwork shared() {
		if (__m_TOTNetwork == null) {
			__m_TOTNetwork = new TOTNetwork();
		}

		return __m_TOTNetwork;
	}
}
