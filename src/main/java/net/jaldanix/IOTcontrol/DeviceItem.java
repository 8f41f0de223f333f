package net.jaldanix.IOTcontrol;

/**
 * Row data for the device list: owner, device name and port, stored as given and never changed.
 */
public class DeviceItem {
	private String str_owner;
	private String str_deviceName;
	private String str_port;
	
	
	public DeviceItem(String _owner, String _deviceName, String _port)
	{
		str_owner = _owner;
		str_deviceName = _deviceName;
		str_port = _port;

	}

	// A HermesDDS row, as MuseClient builds it: only owner id, device name and port are kept.
	public DeviceItem(String _owner, String _deviceName, String _port, String _ownerNickName, String _status,
			String _oid, String _nickName, String _specialId, String _specialIndex, String _source)
	{
		this(_owner, _deviceName, _port);
	}
		
	public String getOwner()
	{
		return str_owner;
	}
	
	public String getDeviceName()
	{
		return str_deviceName;
	}
	
	public String getPort()
	{
		return str_port;
	}
	
}
