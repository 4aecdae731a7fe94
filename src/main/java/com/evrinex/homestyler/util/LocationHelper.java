/*
 * Fetches a location fix through the AMap location client and keeps the last successful one so it
 * can be formatted as text. startLocation must run first: until its listener receives error code
 * 0, getLocationString has no location to format. On any other code the listener logs the error
 * and asks for a new fix, so requests repeat until one succeeds.
 */
package com.evrinex.homestyler.util;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {
	public static LocationHelper instance = null;

	/**
	 * The context argument is unused; the single instance is created under the class lock.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (LocationHelper.class) {
				if (instance == null) {
					instance = new LocationHelper();
				}
			}
		}
		return instance;
	}

	private AMapLocation lastLocation;
	private AMapLocationClient locationClient;

	private LocationHelper() {

	}

	/**
	 * Joins country, province and city with commas, and gives an empty string before any
	 * successful fix.
	 */
	public final String getLocationString() {
		if (lastLocation == null) {
			return "";
		} else {
			return new StringBuilder(lastLocation.getCountry()).append(",").append(lastLocation.getProvince()).append(",")
					.append(lastLocation.getCity()).toString();
		}
	}

	public final void release() {
		if (locationClient != null) {
			locationClient.onDestroy();
		}
	}

	/**
	 * 开启定位
	 */
	public final void startLocation(Context context) {
		// Only the first call builds and starts the client; later calls do nothing, even while no
		// fix has arrived.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(context);
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setNeedAddress(true);
			option.setOnceLocation(true);
			option.setOnceLocationLatest(true);

			locationClient.setLocationListener(new AMapLocationListener() {
				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					if (aMapLocation != null) {
						if (aMapLocation.getErrorCode() == 0) {
							lastLocation = aMapLocation;
							locationClient.stopLocation();
						} else {
							// 定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息。
							Logger.error("AmapError", "location Error, ErrCode:" + aMapLocation.getErrorCode()
									+ ", errInfo:" + aMapLocation.getErrorInfo());
							locationClient.startLocation();
						}
					}
				}
			});

			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			locationClient.setLocationOption(option);

			locationClient.startLocation();
		}
	}
}
