/*
 * Holds the text fields of one IO element while it is parsed. Fields start as null.
 */
package net.jaldanix.SDK;

public class IO_entity {
	public String m_ioNetworkIP;
	public String m_ioNetworkPort;// IO主机端口
	public String m_ioDevAcc; // IO用户名
	public String m_ioDevPwd; // IO密码
	public String m_ioDevLib; // IO库名
	public String m_ioServiceID; // IO服务
	public String m_ioOID;
	public String m_ioDevOID; // IO对象
	public String m_ioDevName; // IO口名
	public String m_ioDevPort; // IO接口
	public String m_ioDevNode; // IO口属性
	public String m_ioDevKey;
	public String m_ioParentDevKey;
	
	/**
	 * Sets every field to the empty string. The parser calls it before use and after each IO, so
	 * string compares never see null.
	 */
	public void reset() {
		m_ioNetworkIP = "";
		m_ioNetworkPort = "";
		m_ioDevAcc = "";
		m_ioDevPwd = "";
		m_ioDevLib = "";
		m_ioServiceID = "";
		m_ioOID = "";
		m_ioDevOID = "";
		m_ioDevName = "";
		m_ioDevPort = "";
		m_ioDevNode = "";
		m_ioDevKey = "";
		m_ioParentDevKey = "";
	}
};
