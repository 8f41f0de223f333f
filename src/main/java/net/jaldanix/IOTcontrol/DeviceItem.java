package net.jaldanix.IOTcontrol;

/**
 * Row data for the device list: owner, device name and port, stored as given and never changed.
 */
public class DeviceItem {
	private String str_owner;
	private String str_deviceName;
	private String str_port;
	private String str_ownerNickName;
	private String str_status;
	private String str_oid;
	private String str_nickName;
	private String str_specialId;
	private String str_specialIndex;
	private String str_source;
	
	
	public DeviceItem(String _owner, String _deviceName, String _port)
	{
		str_owner = _owner;
		str_deviceName = _deviceName;
		str_port = _port;

	}

	// A HermesDDS row: owner id, device name, port, owner's nickname, device status, OID, device
	// nickname, special id and index, and the web service it came from.
	public DeviceItem(String _owner, String _deviceName, String _port, String _ownerNickName, String _status,
			String _oid, String _nickName, String _specialId, String _specialIndex, String _source)
	{
		this(_owner, _deviceName, _port);
		str_ownerNickName = _ownerNickName;
		str_status = _status;
		str_oid = _oid;
		str_nickName = _nickName;
		str_specialId = _specialId;
		str_specialIndex = _specialIndex;
		str_source = _source;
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
