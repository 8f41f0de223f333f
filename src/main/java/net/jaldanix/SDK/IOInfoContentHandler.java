/*
 * Turns an IO list XML document, read by a SAX parser, into the SDK's di_list and do_list. Text of
 * each child element is gathered in buf and stored in one reusable IO_entity. At each closing IO
 * tag the entity becomes a DI entry when DevicePort is "2", a DO entry when it is "3", and is
 * dropped otherwise; then it is reset. SetParam must be called before parsing, and endDocument
 * notifies the SDK callback once both lists are filled.
 */
package net.jaldanix.SDK;

import net.jaldanix.IOTcontrol.R;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class IOInfoContentHandler implements ContentHandler {
	private SDKInterface		m_pMain 			= null; 
	private StringBuffer buf; 
	private IO_entity	m_IOInfo;
	private DI_entity   m_DIInfo;
	private DO_entity   m_DOInfo;
	private String m_szPort = "";
	/**
	 * Positions count up over the handler's whole life; neither SetParam nor startDocument resets
	 * them, so a second parse continues the numbering.
	 */
	private int    m_nDIIndex = 0;//画面上IO list顺序
	private int	   m_nDOIndex = 0;//画面上IO list顺序
	private String DI = "2"; // IO属性， IO口信号输入
	private String DO = "3";
	
	/**
	 * Creates the working entities and resets m_IOInfo so its fields are empty strings rather than
	 * null before the first compareTo on DevicePort.
	 */
	public void SetParam(SDKInterface pMain) {
		m_DOInfo     = new DO_entity();
		m_DIInfo     = new DI_entity();
		m_IOInfo = new IO_entity(); 
		m_IOInfo.reset();
		m_pMain = pMain;
	}

	/**
	 * The parser may deliver an element's text in several pieces, so it is appended until the end
	 * tag.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		buf.append(ch, start, length);
	}
	@Override
	public void endDocument() throws SAXException {
		// Fires after the last element, when di_list and do_list hold every DI and DO entry from
		// the document.
		m_pMain.m_pCallBackFun.OnGetIOList();
		
	}
	@Override
	public void endElement(String uri, String localName, String fullName) throws SAXException {
		
		String nullStr = "";
		// m_DOInfo is set only in SetParam, so end tags do nothing when SetParam has not been
		// called.
		if (m_DOInfo != null) {
			// Blank text is skipped, so whitespace between tags never overwrites a stored field.
			if (!buf.toString().trim().equals(nullStr)) {
				String szValue = buf.toString().trim();
				if (fullName.equals("NetworkIP")) {
					m_IOInfo.m_ioNetworkIP = szValue == null ? "":szValue;
				}
				else if (fullName.equals("NetworkPort")) {
					m_IOInfo.m_ioNetworkPort = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceAccount")) {
					m_IOInfo.m_ioDevAcc = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DevicePassword")) {
					m_IOInfo.m_ioDevPwd = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceLib")) {
					m_IOInfo.m_ioDevLib = szValue == null ? "":szValue;
				}
				else if (fullName.equals("ServiceID")) {
					m_IOInfo.m_ioServiceID = szValue == null ? "":szValue;
				}
				else if (fullName.equals("OID")) {
					m_IOInfo.m_ioOID = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceOID")) {
					m_IOInfo.m_ioDevOID = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceName")) {
					m_IOInfo.m_ioDevName = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DevicePort")) {
					m_IOInfo.m_ioDevPort = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceNode")) {
					m_IOInfo.m_ioDevNode = szValue == null ? "":szValue;
				}
				else if (fullName.equals("DeviceKey")) {
					m_IOInfo.m_ioDevKey = szValue == null ? "":szValue;
				}
				else if (fullName.equals("ParentDeviceKey")) {
					m_IOInfo.m_ioParentDevKey = szValue == null ? "":szValue;
				}
			}

			// Cleared at every end tag so the next element's text starts empty.
			buf.setLength(0);
			// For example, an IO with DevicePort 2 and DeviceName Door adds a DI entry named Door
			// at position 0 with the grey image.
			if (fullName.equals("IO")) {
				if (m_IOInfo.m_ioDevPort.compareTo(DI) == 0) {
					DI_entity pDIInfo = new DI_entity(); 
					pDIInfo.m_istrName = this.m_IOInfo.m_ioDevName;
					pDIInfo.m_iPos = m_nDIIndex;
					pDIInfo.m_img_id = R.drawable.grey;
					m_pMain.di_list.add(pDIInfo); 
					m_nDIIndex ++;
				}
				else if (m_IOInfo.m_ioDevPort.compareTo(DO) == 0) {
					DO_entity pDOInfo = new DO_entity();
					pDOInfo.m_ostrName = this.m_IOInfo.m_ioDevName;
					pDOInfo.m_ostrOID = this.m_IOInfo.m_ioOID;
					pDOInfo.m_ostrDeviceOID = this.m_IOInfo.m_ioDevOID;
					pDOInfo.m_ostrDeviceNode = this.m_IOInfo.m_ioDevNode;
					pDOInfo.m_oPos = m_nDOIndex;
					m_pMain.do_list.add(pDOInfo);
					m_nDOIndex ++;
				}
				// Resetting keeps one IO's fields, DevicePort included, from carrying over into
				// the next IO.
				m_IOInfo.reset();

			}
		}
	}
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}
	@Override
	public void setDocumentLocator(Locator locator) {
	}
	@Override
	public void skippedEntity(String name) throws SAXException {
	}
	@Override
	public void startDocument() throws SAXException {
		// A fresh buffer for each parse; characters and endElement rely on it existing.
		buf = new StringBuffer();
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	}
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
}
