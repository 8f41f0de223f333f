/*
 * Builds the XML request strings for the service; each method fills a fixed template with escaped
 * credentials and device fields and returns it without sending it. Nested messages are carried as
 * escaped text inside an outer element.
 */
package net.jaldanix.SDK;

public class ComposeProtocol {

	// A value goes into the XML as text: its markup characters are escaped.
	static String Esc(String szValue)
	{
		// Replacing & first keeps the ampersands of entities added by later replacements from
		// being escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null value throws.
		return szValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String Login(String szUserID, String szUserPwd)
	{
		return "<UniMSG><APP>UARGBASIC</APP><ServiceID>C</ServiceID><UserID>"+Esc(szUserID)+"</UserID><Pass>"+Esc(szUserPwd)+"</Pass></UniMSG>";
	}

	public String LoadDeviceList(String szUserID, String szUserPwd,String szSessionID)
	{
		// The JobUniMsg body is itself XML written as escaped text, so values inside it are
		// escaped twice: "a&b" becomes "a&amp;amp;b", which the outer parse turns back into
		// "a&amp;b" and the inner parse into "a&b".
		return "<UniMSG NewThread=\"1\"><MsgType>RunOnlineJob</MsgType><JobProgID>bs_DBAccess.DBAccess</JobProgID><JobCommand>LoadVideo</JobCommand><JobUniMsg>&lt;UniMSG&gt;&lt;Pwd&gt;"+
		Esc(Esc(szUserPwd))+"&lt;/Pwd&gt;&lt;UserID&gt;"+Esc(Esc(szUserID))+"&lt;/UserID&gt;&lt;/UniMSG&gt;</JobUniMsg><AuthUser>"+Esc(szUserID)+"</AuthUser><AuthPass>"+Esc(szUserPwd)+"</AuthPass><SessionID>"+szSessionID+"</SessionID></UniMSG>";
	}

	public String LoadIOList(String szUserID, String szUserPwd,String szSessionID)
	{
		return "<UniMSG NewThread=\"1\"><MsgType>RunOnlineJob</MsgType><JobProgID>bs_DBAccess.DBAccess</JobProgID><JobCommand>LoadIO</JobCommand><JobUniMsg>&lt;UniMSG&gt;&lt;Pwd&gt;"+
		Esc(Esc(szUserPwd))+"&lt;/Pwd&gt;&lt;UserID&gt;"+Esc(Esc(szUserID))+"&lt;/UserID&gt;&lt;/UniMSG&gt;</JobUniMsg><AuthUser>"+Esc(szUserID)+"</AuthUser><AuthPass>"+Esc(szUserPwd)+"</AuthPass><SessionID>"+szSessionID+"</SessionID></UniMSG>";
	}

	public String DoPTZ(String szUserID, String szUserPwd,String szSessionID, DeviceDetailInfo pDevice,String strDegree,String strCmd)
	{
		// Same nesting as LoadDeviceList: the Parameter element carries the inner message as
		// escaped text, with the device account and password escaped twice.
		return "<UniMSG><MsgType>ExecParameter</MsgType><Parameter>&lt;UniMSG&gt;&lt;NodeKey&gt;"+pDevice.m_szOID+"&lt;/NodeKey&gt;&lt;Command&gt;"+strCmd+"&lt;/Command&gt;&lt;ServiceID&gt;V&lt;/ServiceID&gt;&lt;DeviceLib&gt;"+
		pDevice.m_szDevLib+"&lt;/DeviceLib&gt;&lt;NetworkIP&gt;"+pDevice.m_szDevIP+"&lt;/NetworkIP&gt;&lt;NetworkPort&gt;"+pDevice.m_szDevPort+
		"&lt;/NetworkPort&gt;&lt;DeviceAccount&gt;"+Esc(Esc(pDevice.m_szDevUser))+"&lt;/DeviceAccount&gt;&lt;DevicePassword&gt;"+Esc(Esc(pDevice.m_szDevPass))+
		"&lt;/DevicePassword&gt;&lt;DeviceNode&gt;1&lt;/DeviceNode&gt;&lt;ParentDeviceKey&gt;"+pDevice.m_szParentDevKey+
		"&lt;/ParentDeviceKey&gt;&lt;Degree&gt;"+strDegree+"&lt;/Degree&gt;&lt;Speed&gt;"+
		strDegree+"&lt;/Speed&gt;&lt;/UniMSG&gt;</Parameter><AuthUser>"+Esc(szUserID)+"</AuthUser><AuthPass>"+Esc(szUserPwd)+"</AuthPass><SessionID>"+szSessionID+"</SessionID></UniMSG>";
	}
	
	public String SetDO(String szUserID, String szUserPwd,boolean bOn, boolean bViaIP,DO_entity entity)
	{
		String szState="";
		
		// On maps to "1" and off to "0" in the OnOff element.
		if(bOn)
		{
			szState="1";
		}
		else
		{
			szState="0";
		}
		
		return "<UniMSG><MsgType>ExecIO</MsgType><NodeKey>"+entity.m_ostrOID+"</NodeKey><Command>SetDO</Command><ParentKey>"+entity.m_ostrDeviceOID+"</ParentKey><OnOff>"+szState+"</OnOff><IOStatus>0</IOStatus><DeviceNode>"+
		entity.m_ostrDeviceNode+"</DeviceNode><AuthUser>"+Esc(szUserID)+"</AuthUser><AuthPass>"+Esc(szUserPwd)+"</AuthPass></UniMSG>";
	}
	
	public String BroadcastMSG()
	{
		// Discovery message with an empty ProductType element; it needs no user or session data.
		return "<UniMSG><MsgType>DISCOVERY</MsgType><ProductType></ProductType></UniMSG>";
	}


};
