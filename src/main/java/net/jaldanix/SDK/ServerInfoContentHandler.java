/*
 * Builds ServerInfo records from a SAX stream: character data collects in buf, and each end tag
 * stores the trimmed text in the field that tag names. When a UniMSG element ends, the gathered
 * fields are copied into a new ServerInfo, added to the shared list in SDKInterface when IP and
 * Port are set, and the working record is reset. SetParam must run before parsing, and
 * startDocument creates the buffer the other callbacks use.
 */
package net.jaldanix.SDK;

import android.util.Log;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ServerInfoContentHandler implements ContentHandler {
	public static final String tag = "ServerInfoContentHandler";
	/**
	 * Working record filled tag by tag and reset after each UniMSG.
	 */
	private ServerInfo m_Serverinfo;
	private SDKInterface m_pMain = null;
	private StringBuffer buf;
	
	public void SetParam(SDKInterface pMain){
		m_Serverinfo = new ServerInfo();
		m_pMain = pMain;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		// One element's text can arrive in several chunks, so they are appended.
		buf.append(ch,start,length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String fullName)throws SAXException {
		if (m_Serverinfo==null) {
			return;
		}
		
		String nullStr = "";
		// Blank text leaves the field as it was.
		if(!(buf.toString().trim().equals(nullStr)))
		{
			String szValue = buf.toString().trim();
			if (fullName.equals("Manufacturer")){ 
				m_Serverinfo.Manufacturer = szValue == null ? "" : szValue;
			}else if (fullName.equals("ModelName")){ 
				m_Serverinfo.ModelName = szValue == null ? "" : szValue;
			}else if (fullName.equals("ModelNumber")){ 
				m_Serverinfo.ModelNumber = szValue == null ? "" : szValue;
			}else if (fullName.equals("ProductType")){ 
				m_Serverinfo.ProductType = szValue == null ? "" : szValue;
			}else if (fullName.equals("IP")){
				m_Serverinfo.IP = szValue == null ? "" : szValue	;				
			}else if (fullName.equals("Port")){ 
				m_Serverinfo.Port = szValue == null ? "" : szValue;
			}else if (fullName.equals("MAC")){
				m_Serverinfo.Mac = szValue == null ? "" : szValue;
			}else if (fullName.equals("Name")) {
				m_Serverinfo.Name = szValue == null ? "" : szValue;
			}else if (fullName.equals("Type")) {
				m_Serverinfo.Type = szValue == null ? "W" : szValue;
			}
		}
		
		// The buffer is cleared after every end tag, so a parent element does not collect its
		// children's text.
		buf.setLength(0);
   	
		if (fullName.equals("UniMSG")) { // </UniMSG>					
			// A copy is needed because m_Serverinfo is reset and reused for the next record.
			ServerInfo oSrvInfo = new ServerInfo();
		    oSrvInfo.Manufacturer = m_Serverinfo.Manufacturer;
			oSrvInfo.ModelName = m_Serverinfo.ModelName;
			oSrvInfo.ModelNumber = m_Serverinfo.ModelNumber;
			oSrvInfo.ProductType = m_Serverinfo.ProductType;
			oSrvInfo.IP = m_Serverinfo.IP;
			oSrvInfo.Port = m_Serverinfo.Port;
			oSrvInfo.Mac = m_Serverinfo.Mac;
			oSrvInfo.Name = m_Serverinfo.Name == null ? "" : m_Serverinfo.Name ;
			oSrvInfo.Type = m_Serverinfo.Type;
			m_Serverinfo.Reset();
			if (oSrvInfo.Port!="" && oSrvInfo.IP!="") {
	            Log.i(tag, "ServerInfoArray add");			
				m_pMain.m_ServerInfoArray.add(oSrvInfo);
			}
			
		}
		// Drops every null entry from the shared list; this runs after each end tag.
		m_pMain.m_ServerInfoArray.removeAll(Arrays.asList((ServerInfo) null));
		Log.i(tag, "Common.m_ServerInfoArray size=" + m_pMain.m_ServerInfoArray.size());
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data)throws SAXException {

	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {
		// The buffer is made here, so startDocument must come before any characters or endElement
		// call.
		buf = new StringBuffer();
	}

	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri)throws SAXException {

	}
	
	
	
}
