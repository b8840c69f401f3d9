/*
 * Callbacks through which a LocationClient delivers location updates and timeouts.
 */
package com.belvebex.mapyou.lib.android.listener;

import com.belvebex.mapyou.lib.android.domain.LocationData;

public interface LocationListener {

	public void onLocationChanged(LocationData location);

	public void onTimeout();

}
