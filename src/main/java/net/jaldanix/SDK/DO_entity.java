/*
 * Output record; SetDO reads its OID, device OID and node strings.
 */
package net.jaldanix.SDK;

public class DO_entity {
	//DO
	public  String  m_ostrName;
	public  int   m_oPos;
	
	public  String  m_ostrOID;
	public  String  m_ostrDeviceOID;
	public  String  m_ostrDeviceNode;
}
