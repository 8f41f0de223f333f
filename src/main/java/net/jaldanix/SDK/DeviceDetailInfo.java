/*
 * Serializable record of one video device's connection and display fields, filled by
 * DeviceDetailContentHandler and read by ComposeProtocol.DoPTZ.
 */
package net.jaldanix.SDK;

import java.io.Serializable;

public class DeviceDetailInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public  String    m_szDevIP;
	public  String    m_szDevPort;
	public  String    m_szDevUser;
	public  String    m_szDevPass;
	public  String    m_szDevLib;
	public  String    m_szDevName;
	public  String    m_szOID;
	public  String    m_szParentDevKey;
	public  String    m_szDomeType;
	public  String    m_szDevOID;
	public  String	  m_ZoomEnabled;
	
	/**
	 * Defaults are port "80", dome type "100" and zoom "N"; all other strings start empty.
	 */
	public DeviceDetailInfo()
	{
		m_szDevIP="";
		m_szDevPort="80";
		m_szDevUser="";
		m_szDevPass="";
		m_szDevLib="";
		m_szDevName="";
		m_szOID="";
		m_szParentDevKey="";
		m_szDomeType="100";
		m_szDevOID="";
		m_ZoomEnabled="N";
	}
	
	/**
	 * Restores exactly the constructor defaults so a reused instance starts like a new one; both
	 * lists must stay in step when fields are added.
	 */
	public void reset()
	{
		m_szDevIP="";
		m_szDevPort="80";
		m_szDevUser="";
		m_szDevPass="";
		m_szDevLib="";
		m_szDevName="";
		m_szOID="";
		m_szParentDevKey="";
		m_szDomeType="100";
		m_szDevOID="";
		m_ZoomEnabled="N";
	}
	
};
