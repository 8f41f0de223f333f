package net.jaldanix.IOTcontrol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UniXML {
	private DocumentBuilderFactory factory=null; 
	private DocumentBuilder builder=null; 
	private Document dom=null;
	private Element root=null;   
	private final String m_strDefaultTag="<UniMSG></UniMSG>";

	public UniXML()  {
		factory = DocumentBuilderFactory.newInstance();   
		disableExternalEntities(factory);
		try {   
			builder = factory.newDocumentBuilder();   
			loadXML(m_strDefaultTag);   
		} catch (ParserConfigurationException e) {   
			e.printStackTrace();   
		}    
	}  
	
	public UniXML(String strXML)  {
		factory = DocumentBuilderFactory.newInstance();   
		disableExternalEntities(factory);
		try {   
			builder = factory.newDocumentBuilder();   
			loadXML(m_strDefaultTag);	// a malformed strXML leaves this empty message, not a null root
			loadXML(strXML);   
		} catch (ParserConfigurationException e) {   
			e.printStackTrace();   
		}    
	}  

	private static void disableExternalEntities(DocumentBuilderFactory f) {
		// Keep the parser from resolving external entities; ignore parsers that don't know these features
		try {
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
			// not supported by this parser
		}
		try {
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// not supported by this parser
		}
		f.setExpandEntityReferences(false);
	}

	public boolean loadXML(String strXML) {
		boolean bRet=true;
		try {  
			// On a parse failure, dom and root keep the previous document.
			dom = builder.parse(new ByteArrayInputStream(strXML.getBytes())); 
			root = dom.getDocumentElement();
		} catch (Exception e) {   
			e.printStackTrace(); 
			bRet=false;
		} 
		return bRet;
	}

	public String query(String strTag){
		// The format is <Tag1>/<Tag2>/<Tag3> ... 
		// Example: InsteonLyrics/Idx[1]/Words
		String strData="";
		Node pNode=findNode(strTag);
		if(pNode!=null) {
			// Get the data if exists
			if(pNode.getFirstChild()!=null)
				strData=pNode.getFirstChild().getNodeValue();
		} 
		return strData;
	}

	private Node findNode(String strTags){
		// The format is <Tag1>/<Tag2>/<Tag3> ... 
		// Example: InsteonLyrics/Idx[1]/Words
		Node pRet=null;

		// Split the tags
		String tags[] = strTags.split("/");
		Node pNode=root;
		int nTagCount=tags.length;
		// "".split("/") yields one empty tag, so the isEmpty check is what makes an empty path
		// return root. Path steps start below root, so the root's own name is not part of the
		// path.
		for(int nIdx=0;nIdx<nTagCount&&!strTags.isEmpty();nIdx++) {
			int nChildIdx=0;  // default is the first one
			int nPosIdx=tags[nIdx].indexOf("[");
			// An index is read only when "[" follows a tag name and "]" comes after it. A
			// non-numeric index makes Integer.valueOf throw, and that is not caught here.
			if(nPosIdx>0) {
				// Get the children index
				int nPosE=tags[nIdx].indexOf("]");
				if(nPosE>nPosIdx) {
					nChildIdx=Integer.valueOf(tags[nIdx].substring(nPosIdx+1, nPosE));
					tags[nIdx]=tags[nIdx].substring(0,nPosIdx);
				}
			} 
			// Get the target node
			pNode=findChild(pNode,tags[nIdx],nChildIdx);
			if(pNode==null) {
				pNode=null;
				break;
			} 
		}
		pRet=pNode;

		return pRet;
	}

	private Node findChild(Node pParent,String strChild,int nIdx)   {
		// Return the specific child by the specific name
		// If not match, then return null
		Node pRet=null;
		Element e=(Element)pParent;
		// getElementsByTagName searches all descendants at any depth, not just direct children, so
		// each path step can skip levels and matches are counted in document order.
		NodeList pNodes=e.getElementsByTagName(strChild);
		if(pNodes!=null&&pNodes.getLength()>nIdx)
			pRet=pNodes.item(nIdx);
		return pRet;
	}

	public  String queryAttribute(String strTags,String strAttr) {
		String strData="";
		Node pNode=null;
		if(strTags.isEmpty())
			pNode=root;
		else
			pNode=findNode(strTags);
		if(pNode!=null) {
			Element e=(Element)pNode;
			// This returns "" when the attribute is absent.
			strData=e.getAttribute(strAttr);
		}
		return strData;
	}

	public int getChildCount(String strTag){
		// The format is <Tag1>/<Tag2>/<Tag3> ... <LastTag>
		// Example: InsteonLyrics/Idx[1]/Words
		int nRet=0;
		String strTags="";
		// Only the last "/" is split off. The text before it is the parent path, and the last
		// step is the tag name. Without "/" (or with only a leading one), the parent is root.
		int nPos=strTag.lastIndexOf("/");
		if(nPos>0) {
			strTags=strTag.substring(0,nPos);
			strTag=strTag.substring(nPos+1);
		}
		Node pNode=findNode(strTags);
		
		if(pNode!=null) {
			Element e=(Element)pNode;
			NodeList pNodes=e.getElementsByTagName(strTag);
			if(pNodes!=null)
				nRet=pNodes.getLength();
		} 
		return nRet;
	}

	public  Node addNode(Node pParent,String strTag,String strValue)  {
		Node pRet=null;
		Element elem=dom.createElement(strTag);
		// A null or empty value leaves the element with no text node. A null parent appends to
		// root.
		if(strValue!=null&&!strValue.isEmpty()) {
			Node pData = dom.createTextNode(strValue);
			elem.appendChild(pData);
		}
		if(pParent!=null)
			pParent.appendChild(elem);
		else
			root.appendChild(elem);
		pRet=elem;
		return pRet;
	}

	public  void addAttribute(Node pNode,String strAttrName,String strAttrValue) {
		if(pNode==null)
			pNode=root;
		Element elem=(Element)pNode;
		elem.setAttribute(strAttrName, strAttrValue);
	}

	public  String  getXML()  {
		String strXML="";
		Properties props=new Properties();     //Property Value Description
		props.setProperty("indent", "no");				//"yes"/"no" Automatic elemental indentation
		props.setProperty("media-type", "xml");   //This property specifies the media types For the OutputStream, this is a MIME content-type.
		props.setProperty("version", "1.0");    //"1.0" Version of XML used in the output stream
		props.setProperty("encoding", "utf-8");   //"UTF-8" Character encoding used in OuputStream
		props.setProperty("method", "xml");   //"xml" OutputStream method (standard method is used as the base)
		props.setProperty("omit-xml-declaration", "yes");	//"yes"/"no" Omit use of the xml declaration in output
		TransformerFactory transFactory=TransformerFactory.newInstance(); 

		try {
			Transformer transformer=transFactory.newTransformer();
			transformer.setOutputProperties(props);
			// Only the document element is serialized, with no XML declaration. This returns "" on
			// failure.
			DOMSource domSource=new DOMSource(dom.getDocumentElement());
			OutputStream output=new ByteArrayOutputStream();
			StreamResult result = new StreamResult(output); 
			transformer.transform(domSource, result); 
			strXML=output.toString();
		} catch (Exception e) {
			e.printStackTrace(); 
		} 
		return strXML;
	}  

	public void resetContent() {
		loadXML(m_strDefaultTag);
	}
}
