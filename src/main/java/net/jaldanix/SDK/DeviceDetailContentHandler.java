/*
 * Collects device records from a SAX parse of device-list XML. characters gathers text, each
 * element end stores the trimmed text in the working record by tag name, and each Video end copies
 * that record into the caller's array and resets it. SetParam must run before parsing, because it
 * creates the working record and links the SDKInterface whose array, capacity limit and callback
 * are used. endDocument then calls OnGetDeviceList.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DeviceDetailContentHandler implements ContentHandler {

	/**
	 * Working record reused across Video elements; it is null until SetParam runs, and while it is
	 * null endElement does nothing.
	 */
	private DeviceDetailInfo m_CurDeviceInfo;
	/**
	 * Text gathered since the last element end; created in startDocument and cleared after every
	 * endElement, so a parent only sees the text that follows its last child.
	 */
	private StringBuffer buf;
	private SDKInterface m_pMain=null;
	
	public void SetParam(SDKInterface pMain)
	{
		m_CurDeviceInfo=new DeviceDetailInfo();
		m_pMain=pMain;
	}
	

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void startDocument() throws SAXException {
		
		buf=new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
		m_pMain.m_pCallBackFun.OnGetDeviceList();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {

	}

	@Override
	public void endPrefixMapping(String prefix) {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String fullName, Attributes attributes) throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String fullName)
			throws SAXException {
		
		
		
		if(m_CurDeviceInfo!=null)
		{
			String nullStr="";

			// Empty or whitespace-only text leaves the field as it was, which after a reset is its
			// default.
			if(!buf.toString().trim().equals(nullStr))
			{
				String szValue=buf.toString().trim();
				
				if(fullName.equals("NetworkIP"))
				{
					m_CurDeviceInfo.m_szDevIP=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("NetworkPort"))
				{
					m_CurDeviceInfo.m_szDevPort=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DeviceAccount"))
				{
					m_CurDeviceInfo.m_szDevUser=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DevicePassword"))
				{
					m_CurDeviceInfo.m_szDevPass=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DeviceLib"))
				{
					m_CurDeviceInfo.m_szDevLib=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DeviceName"))
				{
					m_CurDeviceInfo.m_szDevName=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("OID"))
				{
					m_CurDeviceInfo.m_szOID=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DeviceKey"))
				{
					// DeviceKey text is stored in the dome-type field.
					m_CurDeviceInfo.m_szDomeType=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("ParentDeviceKey"))
				{
					m_CurDeviceInfo.m_szParentDevKey=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DeviceOID"))
				{
					m_CurDeviceInfo.m_szDevOID=szValue==null?nullStr:szValue;
				}
				else if(fullName.equals("DetailXML")&& null != szValue)
				{
					if(szValue.contains("ZoomEnabled"))
					{
						int sub_start = szValue.indexOf("ZoomEnabled");
						int sub_end = szValue.indexOf("/ZoomEnabled");
						if(sub_start < sub_end){
							String isZoomEnabled = szValue.substring(sub_start, sub_end);
							if(isZoomEnabled.contains("Y")||isZoomEnabled.contains("y")){
								m_CurDeviceInfo.m_ZoomEnabled="Y";
							}
						}
					}
				}
			}
			buf.setLength(0);
			// A closing Video ends one record; a separate copy is stored because m_CurDeviceInfo
			// is reset and reused for the next record.
			if(fullName.equals("Video"))
			{
				DeviceDetailInfo Device=new DeviceDetailInfo();
				Device.m_szDevIP=m_CurDeviceInfo.m_szDevIP;
				Device.m_szDevPort=m_CurDeviceInfo.m_szDevPort;
				Device.m_szDevUser=m_CurDeviceInfo.m_szDevUser;
				Device.m_szDevPass=m_CurDeviceInfo.m_szDevPass;
				Device.m_szDevLib=m_CurDeviceInfo.m_szDevLib;
				Device.m_szDevName=m_CurDeviceInfo.m_szDevName;
				Device.m_szOID=m_CurDeviceInfo.m_szOID;
				Device.m_szDomeType=m_CurDeviceInfo.m_szDomeType;
				Device.m_szParentDevKey=m_CurDeviceInfo.m_szParentDevKey;
				Device.m_szDevOID=m_CurDeviceInfo.m_szDevOID;
				Device.m_ZoomEnabled = m_CurDeviceInfo.m_ZoomEnabled;
				
				m_CurDeviceInfo.reset();
				// Records beyond m_nDeviceSupport are dropped, but the working record is still
				// reset.
				if(m_pMain.m_DeviceDetailArray.size()< m_pMain.m_nDeviceSupport)
				m_pMain.m_DeviceDetailArray.add(Device);
			}
		}
	}

	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException {
		// SAX may split one text run across several calls, so text is appended rather than
		// assigned.
		buf.append(chars,start,length);
	}

	@Override
	public void ignorableWhitespace(char[] chars, int start, int length)
			throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String instruction)
			throws SAXException {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

}
