/*
 * Callbacks the SDK raises; the device-list parse ends with OnGetDeviceList.
 */
package net.jaldanix.SDK;

public interface CallBackFun {

	void OnGetDeviceList();
	void OnGetIOList();
	void OnFocesPlayView(DeviceDetailInfo data);
}
