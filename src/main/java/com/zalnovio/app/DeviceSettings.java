package com.zalnovio.app;

public class DeviceSettings {

	/**
	 * Every build reports the same type, whatever the device.
	 */
	private static final int DEVICE_TYPE_ANDROID = 2;

	/**
	 * @return The device type the services know this platform by
	 */
	public static int getDeviceType() {
		return DEVICE_TYPE_ANDROID;
	}
}
