/*
 * Acts as the application object that owns the native SDK helpers and the shared viewer state, and
 * as the single entry point the rest of the app calls. InitSDK must run first: it copies the proxy
 * config from assets, starts the local proxy, and creates the task, video player and MD5 helpers.
 * Login then stores a session, and LoadDeviceList and LoadIOList fill the shared lists from
 * SAX-parsed replies. Surfaces registered through SetPlayView become indexed PlayView entries that
 * the playback, view-mode and decoder callbacks walk. ClearSDK tears everything down and clears
 * isInit so that InitSDK can run again.
 */
package net.jaldanix.SDK;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.IOTcontrol.Common;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SDKInterface extends Application 
{
	public static final String tag = "SDKInterface";
	// SDK INIT
	public static String configPath = "";
	/**
	 * Static, so it is shared by every instance; InitSDK sets it and ClearSDK clears it, making
	 * repeated InitSDK calls no-ops until a ClearSDK call.
	 */
	public static boolean isInit = false;

	public libVideoPlayer m_pMedia = null;
	public libUniTask m_pTask = null;
	public libUniMD5 m_pMD5 = null;

	private String m_szMD5Pwd = "";
	
	private File m_pLogFile = null;

	// Session
		private String m_szSession = "";
		
		/**
		 * Cleared by LoadDeviceList before the device-list reply is parsed; Play does nothing
		 * while it is empty.
		 */
		public ArrayList m_DeviceDetailArray = new ArrayList();
		/**
		 * Holds PlayView objects in the order SetPlayView added them; that position is the
		 * nPlayView index Play expects.
		 */
		public ArrayList m_PlayViewArray = new ArrayList();
		public ArrayList m_ServerInfoArray = new ArrayList();
		
		/**
		 * Chooses the transport for DoPTZ, SetDO and GetStartDI: direct to
		 * m_szServerIP/m_nServerPort when true, otherwise through the local proxy under the
		 * "HERMES" target.
		 */
		public boolean m_bViaIP = false;
		
		/**
		 * Charset used by SubmitMessagesHandler to re-decode raw reply bytes before XML parsing.
		 */
		public String m_strEncodetype = "BIG5";
		public int m_nDeviceSupport = 16;
		
		public FullScreen m_pFullScreen = null;
		public PlayView m_pCurrPlayView = null;
		
		public CallBackFun m_pCallBackFun = null;
	
	/**
	 * Set only when StartServer returns 0, so startHermesProxy keeps retrying until a start
	 * succeeds; ClearSDK resets it.
	 */
	private boolean m_bHermesProxyStart = false;
	public String m_szServerIP = "";
	public int m_nServerPort = 8000;
	
	
	public libHermesProxy  m_pHermesProxy = null;
	
	// Hermes
	private HMLoginThread m_pLoginHermes = null;

	public String m_InfoSvr_Name	= "";
	public String m_InfoSvr_OID		= "";
	public String m_InfoSvr_Ver		= "";
	public String g_strHermesServer = "";
	public String g_strHermesID 	= "";
	public String g_strHermesPwdMD5 = "";
	public String g_strDeviceName	= "";
	public String g_strOwnerID		= "";
	public String g_strStaticPort	= "0";
	public String g_strProxyListenPort = "6011";

	
	public String m_szUserID = "";
	public String m_szUserPwd = "";
	
	public int	m_nFSwidth = 0;
	public int 	m_nFSheight = 0;
	
	public int g_nHermesPort = 0;
	public int g_nHermesPort2 = 0;
	
	public String m_strNetworkType = "";
	public String m_strCarrierName = "";
	
	public WifiManager m_pWifiManager = null;
	private ServerSearch m_pServerSearch = null;
	private ComposeProtocol m_pCompose = new ComposeProtocol();
	public List<DO_entity> do_list = new ArrayList<DO_entity>();
	public List<DI_entity> di_list = new ArrayList<DI_entity>();
	
	private Timer m_pTimer = null;
	private TimerTask m_pTimerTask = null;
	
	public boolean m_bFullDecode = true;
	public boolean m_bSingleViewFullDecode = true;
	public boolean m_bShowFPS = true;
	public boolean m_bEnableAudio = true;
	
	public int nSrch_ALL = 0;
	/**
	 * Each entry pairs a server port with the port StartSearchServer broadcasts on (m_nSrcPort);
	 * InitSDK loads these three into m_mapPort.
	 */
	public ServerPortInfo oSvrPortInfo_UE = new ServerPortInfo(8000, 9300);
	public ServerPortInfo oSvrPortInfo_HISB = new ServerPortInfo(8013, 9527);
	public ServerPortInfo oSvrPortInfo_HWSS = new ServerPortInfo(8080, 9529);
	public ServerPortInfo arrSvrPortInfo[] = {oSvrPortInfo_UE, oSvrPortInfo_HISB, oSvrPortInfo_HWSS};
	
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, ServerPortInfo> m_mapPort = new HashMap<Integer, ServerPortInfo>();
	public String m_szHMProxyLog = "";
	public String m_szLocalProxyIP = "127.0.0.1";
	/**
	 * The same port is handed to the proxy as its listen port and passed with every HERMES-routed
	 * SubmitMsg, so the two must stay equal.
	 */
	public String m_szLocalProxyPort = "6011";
	
	
	/**
	 * Checked between ports during an all-port search, so StopSearchServer can end the loop after
	 * the current port finishes.
	 */
	private boolean isStopServerSearch = false;
	
	public void InitSDK()
	{
		// The order matters: the proxy config file must be on disk before startHermesProxy reads
		// configPath and the log path that HMProxyConfigFile sets, and m_pMD5 and m_pTask must
		// exist before any login or request call.
		if( isInit == false )
		{
			Log.d("Tag", "============InitSDK===============");
			isInit = true;

			HMProxyConfigFile();
			// startHermesProxy reuses this instance because it only constructs one when the field
			// is null.
			m_pHermesProxy = new libHermesProxy();
			int nProxyRet = startHermesProxy( configPath, m_szHMProxyLog, m_szLocalProxyIP, m_szLocalProxyPort);
			
			Log.d(tag, "檢查startHermesProxy情況a="+nProxyRet);
			
			Log.d("Tag", "-----------libUniTask----------");
			m_pTask = new libUniTask();
			m_pTask.CreateUniTask(0);
			
			
			Log.d("Tag", "----------libVideoPlayer----------");
			m_pMedia = new libVideoPlayer(this);
			
			m_pMedia.InitSDK();
			
		
			m_pMD5 = new libUniMD5();
			
			// Replaces any earlier port map with the three default entries, keyed 0, 1 and 2.
			AddMapSvrPort( arrSvrPortInfo );

			Log.d(tag, "結束 InitSDK ");
		}
	}
	/**
	 * Copies the bundled proxy XML into the external cache only when no copy exists yet, so an
	 * existing file there is never overwritten by a newer asset. m_szHMProxyLog is set even when
	 * the copy fails.
	 */
	private void HMProxyConfigFile(){
		String filename = "HermesProxy.xml";
		 AssetManager assets = this.getAssets();
		     try {
		        InputStream in = assets.open(filename);
		        File outFile = new File(getExternalCacheDir(), filename);
		        if(!outFile.exists()){
		        	OutputStream out = new FileOutputStream(outFile);
					copyFile(in, out);
			        out.flush();
			        out.close();
		        }
		        in.close();
		    } catch (IOException e) {
		        Log.e(tag, "Failed to copy asset file: " + filename, e);
		    }
		     m_szHMProxyLog = getExternalCacheDir().toString() + "/HermesProxyLog/";
		     Log.e(tag, "HermesProxy File PATH : "+ m_szHMProxyLog);
		}

		/**
		 * Streams in 1 KB chunks until read returns -1; closing either stream is left to the
		 * caller.
		 */
		private void copyFile(InputStream in, OutputStream out) throws IOException {
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = in.read(buffer)) != -1){
		      out.write(buffer, 0, read);
		    }
		}
	/**
	 * Releases native helpers, views and the proxy, then clears isInit and the proxy-started flag
	 * so a later InitSDK call starts from scratch.
	 */
	public void ClearSDK()
	{
		Log.d("Tag","***********ClearSDK**********");
		if( m_pTask != null )
		{
			// The static first-use flag is reset before Release, so a new libUniTask created later
			// starts in its first-use state.
			libUniTask.m_bFirst = true;
			m_pTask.Release();
			m_pTask = null;
		}
		
		if( m_pMedia != null ){
			m_pMedia.SDKCleanup();
			m_pMedia = null;
		}

		// Because i is decremented after each removal and then incremented, index 0 is always
		// taken; the loop releases and removes the head entry until the list is empty.
		for( int i = 0 ; m_PlayViewArray.size() > 0 ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
				p.Release();
			m_PlayViewArray.remove(i--);
		}
		m_PlayViewArray.clear();
		m_DeviceDetailArray.clear();
		
		
		if( m_pLoginHermes != null )
			m_pLoginHermes = null;
		if(m_pHermesProxy != null)
		{
			Log.d(tag,"***********HMProxy StopServer**********");
			// StopServer runs on its own thread so that a proxy which never stops cannot block
			// this call indefinitely.
			Thread StopHDDS = new Thread(new Runnable() {
                @Override
                public void run() {
                	try {
                		m_pHermesProxy.StopServer();
                	}catch (Exception e) {
                		e.printStackTrace();
                	}
                	
                }
			});
			StopHDDS.start();
			// wait at most about two seconds for the proxy to stop
			int k = 0;
			// Polls once per second and gives up when k reaches 2; an interrupted sleep decrements
			// k so that it does not count toward the limit. The reference is dropped afterwards
			// even if the stop thread is still running.
			while(StopHDDS.isAlive()){
				try {
					Thread.sleep(1000);
					k++;
				} catch (InterruptedException e) {
					k--;
					e.printStackTrace();
				}
				if(k==2){
					Log.d(tag,"Stop HermesDDS Failed.");
					break;
				}
			}
			m_pHermesProxy = null;
		}
		
		m_bHermesProxyStart = false;
		isInit = false;

	}
	/**
	 * Goes through libUniTask, not m_pMD5, and returns the input unchanged when no task exists,
	 * either before InitSDK or after ClearSDK.
	 */
	public String EncodeMD5( String szPwd )
	{
		if( m_pTask != null )
		{
			szPwd = m_pTask.EncodeMD5(szPwd);
		}
		
		return szPwd;
	
	}
	public void SetCallBack( CallBackFun p)
	{
		m_pCallBackFun = p;
	}
	/**
	 * Needs InitSDK first, because m_pMD5 and m_pTask are dereferenced. It records the server and
	 * credentials for later requests and returns 0 on success, otherwise the reply's msgno code or
	 * -1 (see ParseLoginResponse).
	 */
	public int LoginViaIP(String szServerIP, int nServerPort, String szUserID, String szUserPwd) 
	{
		Log.e(tag,"-------------LoginVia IP-------------");
		m_bViaIP = true;
		
		m_szServerIP = szServerIP;
		m_nServerPort = nServerPort;

		m_szUserID = szUserID;
		m_szUserPwd = szUserPwd;
		
		String szMD5pwd = m_pMD5.EncodeMD5(m_szUserPwd);
		
		String szLogin = m_pCompose.Login(m_szUserID, szMD5pwd);
		
		Log.i(tag,m_szServerIP+"\n"+m_nServerPort+"\n"+m_szUserID+"\n"+"****"+"\n"+szLogin);		 

        String szRetMsg = m_pTask.Submit(szServerIP, szLogin, nServerPort);

		Log.i(tag,szRetMsg);

		return ParseLoginResponse(szRetMsg);

	}
	public String GetSessionID()
	{
		return m_szSession;
	}
	
	/**
	 * Requires a prior successful login, because the request carries m_szSession.
	 */
	public void LoadDeviceList()
	{
		m_DeviceDetailArray.clear();
		
		String szMD5pwd = m_pMD5.EncodeMD5(m_szUserPwd);
		String szMsg = m_pCompose.LoadDeviceList(m_szUserID, szMD5pwd, m_szSession);
		
		Log.i(tag,"Input: " +  szMsg);
		
		DeviceDetailContentHandler  deviceDetailContentHandler = new DeviceDetailContentHandler();
		deviceDetailContentHandler.SetParam(this);
		SubmitMessagesHandler(szMsg,deviceDetailContentHandler);
	}
	/**
	 * Both IO lists are emptied first, so they reflect only this reply; the parse runs
	 * synchronously inside SubmitMessagesHandler.
	 */
	public void LoadIOList()
	{
		do_list.clear();
		di_list.clear();
		
		String szMD5pwd = m_pMD5.EncodeMD5(m_szUserPwd);
		String szMsg = m_pCompose.LoadIOList(m_szUserID, szMD5pwd, m_szSession);
		Log.i(tag,"LoadIOList input: "+szMsg);
		IOInfoContentHandler  ioinfoContentHandler = new IOInfoContentHandler();
		ioinfoContentHandler.SetParam(this);
		SubmitMessagesHandler(szMsg, ioinfoContentHandler);
	}
	/**
	 * Each call appends a new view; its position in m_PlayViewArray is the index later passed to
	 * Play.
	 */
	public void SetPlayView( SurfaceView pVideoSurface )
	{
		PlayView pPlayView = new PlayView(this);
		
		pPlayView.Init( pVideoSurface, m_bViaIP );
		m_PlayViewArray.add(pPlayView);
	}
	/**
	 * Matches by reference, not by equality; returns 0 when a view owns the surface and -1
	 * otherwise.
	 */
	public int FocesView( SurfaceView pVideoSurface )
	{
		int nRes = -1;
		PlayView p = null;
		for( int i = 0 ; i < m_PlayViewArray.size() ; i++ )
		{
			p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				if( p.m_pSurface == pVideoSurface )
				{
					p.DoFoces();
					nRes = 0;
					break;
				}
			}
		}
		
		return nRes;
	}
	/**
	 * The FullScreen object is created once and re-initialised on later calls. SetMultiViewMode
	 * and SetSingleViewMode dereference it, so this must be called before either of them.
	 */
	public void SetFullSurfaceView( SurfaceView pVideoSurface )
	{
		if( m_pFullScreen == null )
			m_pFullScreen = new FullScreen(this);
		
		m_pFullScreen.Init(pVideoSurface);
	}
	public void Play(int nChannel, int nPlayView )
	{
		// nPlayView must lie within m_PlayViewArray, or ArrayList.get throws; nothing plays until
		// the device list has been loaded.
		if( m_DeviceDetailArray.size() > 0 && m_PlayViewArray.size() > 0 )
		{
			PlayView pPlayView = (PlayView)m_PlayViewArray.get(nPlayView);
			if( pPlayView != null )
				pPlayView.Play(nChannel);
		}
	}
	/**
	 * Stores the setting for views added later, but applies it now only to views that are not in
	 * full screen; SetSingleViewDecodeStatus covers the full-screen one.
	 */
	public void SetMultiViewDecodeStatus( boolean bStatus )
	{
		m_bFullDecode = bStatus;
		
		for( int i = 0 ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				if( p.m_bFullScreen == false )
					p.SetFullDecode(bStatus);
			}
		}
	}
	public void SetSingleViewDecodeStatus( boolean bStatus )
	{
		m_bSingleViewFullDecode = bStatus;
		
		for( int i = 0 ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				if( p.m_bFullScreen == true )
					p.SetFullDecode(bStatus);
			}
		}
	}
	public void SetMultiViewMode()
	{
		Log.d(tag,"SetMultiViewMode");
		
		// Every non-null view is resumed and restored to the multi-view decode setting, which
		// undoes the pausing done by SetSingleViewMode.
		m_pFullScreen.SetVisible(false);
		
		for( int i = 0 ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				p.ResumeVideo();
				p.m_bFullScreen = false;
				p.SetFullDecode( m_bFullDecode );
				p.SetVisible(true);
			}
		}
	}
	
	public int SetSingleViewMode( SurfaceView pVideoSurface )
	{
		int nRes = -1;
		Log.d(tag,"SetSingleViewMode");
		
		// Every view is hidden. Those not bound to the given surface are paused, and the matching
		// one is resumed and handed to FullScreen. The full-screen layer is shown even when no
		// view matched and -1 is returned.
		for( int i = 0 ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				p.SetVisible(false);
				
				if( p.m_pSurface != pVideoSurface )
					p.PauseVideo();
				else
				{
					p.ResumeVideo();
					m_pFullScreen.SetSourcePlayView(p);
					p.m_bFullScreen = true;
					p.SetFullDecode(m_bSingleViewFullDecode);
					nRes = 0;
				}
			}
		}
		
		m_pFullScreen.SetVisible(true);
		
		return nRes;
	}
	public void IsShowFPS( boolean bStatus )
	{
		m_bShowFPS = bStatus;
	}
	public void EnableAudio( boolean bAudio )
	{
		m_bEnableAudio = bAudio;
	}
	/**
	 * Acts on the device of m_pCurrPlayView, which must be non-null; the reply is only logged.
	 */
	public void DoPTZ( String strDegree, String strCmd )
	{
		DeviceDetailInfo pDevice = m_pCurrPlayView.m_pCurrDevice;
		if( pDevice != null )
		{
			String szMD5pwd = m_pMD5.EncodeMD5(m_szUserPwd);
			String szMsg = m_pCompose.DoPTZ(m_szUserID, szMD5pwd, m_szSession, pDevice, strDegree,strCmd);
			Log.i(tag,"DoPTZ Input: " + szMsg);
			
			String szRet = "";
			if( m_bViaIP == true )
			{
				szRet = m_pTask.SubmitMsg(m_szServerIP, szMsg, m_nServerPort);
			}
			else
			{
				// The proxy route passes the port, credentials and device name, plus the local
				// proxy port, so the request leaves through the proxy started in InitSDK.
				szRet = m_pTask.SubmitMsg("HERMES", szMsg, g_nHermesPort,g_strHermesID, g_strHermesPwdMD5,g_strHermesID , g_strDeviceName,m_szLocalProxyPort);
			}
			
			Log.i(tag,"DoPTZ Return: " + szRet);
		}
	}
	public void SetDO( DO_entity entity, boolean v_bOn )
	{
		// m_szUserPwd is passed exactly as stored, not in its MD5 form; ComposeProtocol also
		// receives the route flag and builds the message from it.
		String szMsg = m_pCompose.SetDO(m_szUserID, m_szUserPwd, v_bOn,m_bViaIP, entity);

		Log.i(tag, "SetDO Input: " +  szMsg);
		String szRet = "";
		
		if(m_bViaIP){
			Log.i(tag, "m_bViaIP1 = "+m_bViaIP);
		    szRet = m_pTask.SubmitMsg(m_szServerIP, szMsg, m_nServerPort);
		}
		else
		{
			Log.i(tag, "m_bViaIP2 = "+m_bViaIP);
			szRet = m_pTask.SubmitMsg("HERMES", szMsg, g_nHermesPort,g_strHermesID, g_strHermesPwdMD5,g_strHermesID , g_strDeviceName,m_szLocalProxyPort);
		}
		Log.i(tag, "SetDO Return: " +  szRet);
	
	}
	/**
	 * Collects the Wi-Fi and other local IPv4 addresses and broadcasts the discovery message from
	 * each of them. nSrch_ALL (0) means every port in m_mapPort; any other value is used as the
	 * single broadcast port. All replies are concatenated into one string and parsed once, at the
	 * end.
	 */
	public void StartSearchServer(final int nBroadPort )
	{
		try 
		{
			isStopServerSearch = false;
			String szRet = "";
			ServerInfoContentHandler pServerInfoHandler = new ServerInfoContentHandler();	
			pServerInfoHandler.SetParam(this);
			
			ArrayList arrIP = new ArrayList();
			
			// WIFI IP
			String szWifiIP = GetWifiIP();
			if( szWifiIP.compareTo("") != 0 && szWifiIP.compareTo("0.0.0.0") != 0 )
				arrIP.add(szWifiIP);
			// Ethernet IP ( LAN port)
			String szEthernetIP = GetEthenetIP();
			// The second address is skipped when it equals the Wi-Fi address, so the same
			// interface is not searched twice.
			if( szEthernetIP.compareTo("") != 0 && szEthernetIP.compareTo("0.0.0.0") !=0 )
				if( szEthernetIP.equalsIgnoreCase(szWifiIP) == false )
					arrIP.add(szEthernetIP);


			for( int index = 0 ; index < arrIP.size() ; index++ )
			{
				String szIP = (String)arrIP.get(index);
				Log.e(tag, "----HOST IP: " + szIP );
				
	
				// The searcher is created lazily and kept for later searches, so StopSearchServer
				// can reach it.
				if( m_pServerSearch == null )
				{
					m_pServerSearch = new ServerSearch();
					m_pServerSearch.InitServerSearch(this);
				}
				
				String szBroadMsg = m_pCompose.BroadcastMSG();	
				
				if( nBroadPort == nSrch_ALL )
				{
					Set<Entry<Integer, ServerPortInfo>> set = m_mapPort.entrySet();  
			        Iterator<Entry<Integer, ServerPortInfo>> i = set.iterator();
			        
			        while(i.hasNext() && isStopServerSearch == false)
			        {
			        	Map.Entry<Integer, ServerPortInfo> item = i.next();
			        	ServerPortInfo portInfo = item.getValue();
						szRet+= m_pServerSearch.UDP_ServerSearch( m_pWifiManager, szIP, portInfo.m_nSrcPort, szBroadMsg );
			        }
				}
				else
				{
					szRet += m_pServerSearch.UDP_ServerSearch( m_pWifiManager, szIP, nBroadPort, szBroadMsg );
				}
	
			}
			
	        m_pServerSearch.ParseSrcResult(pServerInfoHandler,szRet);
		}
		catch (Exception e) 
		{
			appendLog( e.getMessage() );
			Log.e("SearchServer","Discovery thread, error=" + e.getMessage());
		}
		
	}
	
	/**
	 * Does nothing if no search has ever started; otherwise it flags the all-port loop and asks
	 * the searcher to stop.
	 */
	public void StopSearchServer()
	{
		if( m_pServerSearch != null )
		{
			isStopServerSearch = true;
			m_pServerSearch.stopSearching();
		}
	}
	
	/**
	 * Appends one line of the form "[date time] text" to a file opened by a relative path,
	 * creating the file on first use; write failures are only printed.
	 */
	public void appendLog(String text)
	{
		if( m_pLogFile == null)
			m_pLogFile = new File("sdcard/eLookViewerLog.file");
		
		String szCurrentDate = (DateFormat.getDateTimeInstance()).format(Calendar.getInstance().getTime());
		
		
		String szLog = "[" + szCurrentDate + "] " + text;
		
		
		if (!m_pLogFile.exists())
		{
			try
			{
				m_pLogFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			//BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(m_pLogFile, true)); 
			buf.append(szLog);
			buf.newLine();
			buf.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only Wi-Fi is reported as "WiFi"; every other connected type is labelled "3G" and reports
	 * the operator name. With no active connection, both fields become "na".
	 */
	public void checkNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();  
		if ((info != null) && info.isConnected()) 
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI) 
			{
				m_strNetworkType = "WiFi";
				m_strCarrierName = "na";
			}
			else
			{
				m_strNetworkType = "3G";
				TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				m_strCarrierName = manager.getNetworkOperatorName();
				
			}
		}
		else
		{
			m_strNetworkType = "na";
			m_strCarrierName = "na";
		}
	}
	public void FilterServerInfoArray()
	{
		ArrayList oldArrayList = (ArrayList) m_ServerInfoArray.clone();
		int nSize = oldArrayList.size(); 

		m_ServerInfoArray.clear();
		
		// keep only the last entry for each IP/port pair
		for (int i = 0; i < nSize; i++) 
		{
			boolean bLast = true;
			String currIP = ((ServerInfo)oldArrayList.get(i)).IP;
			String currPort = ((ServerInfo)oldArrayList.get(i)).Port;

			for (int n = i+1; n < nSize; n++) 
			{
				String szIP = ((ServerInfo)oldArrayList.get(n)).IP;
				String szPort = ((ServerInfo)oldArrayList.get(n)).Port;
				if ( currIP.equals(szIP) == true && currPort.equals(szPort) ) 
				{
					bLast = false;
					break;
				}
			}
			if( bLast == true)
				m_ServerInfoArray.add(oldArrayList.get(i));
		}
	}
	/**
	 * Each decoded frame is passed to every view along with its instance number.
	 */
	public void stcVideoCB(int nInstance, byte[] frame, int size, int w , int h) 
	{
		for( int i = 0  ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView pPlayView = (PlayView)m_PlayViewArray.get(i);
			if( pPlayView != null )
			{
				pPlayView.OnVideoDecode(nInstance, frame, size,w,h);
			}
		}
	}
	public void stcAudioCB(int nInstance, byte[] bBuffer, int size, int nBitPerSample, int nChannels, int nSampleRate)
	{
		// Audio goes only to the current view, and only when its instance number matches the
		// callback's.
		if( m_pCurrPlayView != null )
			if( m_pCurrPlayView.m_nInstance == nInstance )
				m_pCurrPlayView.OnAudioDecode(nInstance, bBuffer, size,nBitPerSample, nChannels, nSampleRate);
		
	}
	public void stcItemCB(int nSDKInstance, int nItem) 
	{
		
	}
	public void CheckFPS()
	{
		for( int i = 0  ; i < m_PlayViewArray.size() ; i++ )
		{
			PlayView p = (PlayView)m_PlayViewArray.get(i);
			if( p != null )
			{
				p.OnTimeCheckFPS();
			}
		}
	}
	/**
	 * Pairs a server port with the port that discovery broadcasts to; only m_nSrcPort is read in
	 * the code shown.
	 */
	public class ServerPortInfo
	{
		int m_nSvrPort;
		int m_nSrcPort;
		ServerPortInfo(int nSvrPort, int nSrcPort)
		{
			m_nSvrPort = nSvrPort;
			m_nSrcPort = nSrcPort;
		}
	}
	public void ClearMapPort()
	{
		m_mapPort.clear();
	}
	/**
	 * The previous map is cleared first, and keys are array positions, so a later call fully
	 * replaces the set of ports searched.
	 */
	public void AddMapSvrPort( ServerPortInfo[] arrPortInfo )
	{
		ClearMapPort();
		for (int i = 0 ; i < arrPortInfo.length ; i++ ) 
        {
			m_mapPort.put(i, arrPortInfo[i]);
        }
	}
	/**
	 * Sends through the task of the shared Common.m_pSDK instance, not this object's m_pTask,
	 * using the current server address. The handler receives parse events synchronously. Parse and
	 * IO errors are only printed, so the lists may be partly filled.
	 */
	private void SubmitMessagesHandler( String szMsg,ContentHandler contentHandler)
	{

		Log.i(tag+" "+"SubmitMessagesHandler", "m_szServerIP="+m_szServerIP+",szMsg="+szMsg+",m_nServerPort="+m_nServerPort);
		String szRet = Common.m_pSDK.m_pTask.SubmitRequest2(m_szServerIP, szMsg,m_nServerPort);

		Log.i(tag,"Return : "+Integer.toString(szRet.length()));	
		
		try {
			// The reply string's chars are taken back as raw bytes through ISO-8859-1, which maps
			// bytes one to one. They are then decoded as m_strEncodetype, so text in that encoding
			// becomes correct Java characters before parsing.
			byte[] fullByte = new String(szRet.getBytes("ISO-8859-1"),m_strEncodetype).getBytes("UTF-8");
			String szXML	= new String(fullByte,"UTF-8");
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
	    	factory.setNamespaceAware(false);
	    	factory.setValidating(false);
	 		
			SAXParser parser = factory.newSAXParser();
		
            XMLReader reader = parser.getXMLReader();  
          	
            reader.setContentHandler(contentHandler);
            
            Log.i(tag, "Output: " +  szXML);
    
	    	InputSource inputSource = new InputSource(new StringReader(szXML));
	    	reader.parse(inputSource);
        } catch (IOException e) {
        	System.out.println("IOException: " + e.getMessage());
        } catch (SAXException e) {
        	System.out.println("SAXException: " + e.getMessage());
        } catch (ParserConfigurationException e) {		
    		System.out.println("ParserConfigurationException: " + e.getMessage());
    	}

	}
	/**
	 * Returns 0 and stores the session and product fields when the LOGIN tag reads OK, ignoring
	 * case.
	 */
	private int ParseLoginResponse( String szResponse )
	{
		Log.i(tag,"***ParseLoginResponse*** " + szResponse );
		String szLoginState = getXMLValueByTag(szResponse,"LOGIN");
		if( szLoginState.toUpperCase().compareTo("OK") == 0 )
		{
		
			m_szSession = getXMLValueByTag(szResponse, "SessionID");
			m_InfoSvr_Name = getXMLValueByTag(szResponse,"ProductName");
			m_InfoSvr_OID  = getXMLValueByTag(szResponse,"ProductOID");	
			m_InfoSvr_Ver = getXMLValueByTag(szResponse,"Version");
			return 0;
		}
		else
		{
			// error code is the four characters following msgno="; -1 when the reply has none
			int index_of_start = szResponse.indexOf("msgno=");
			if( index_of_start < 0 )
				return -1;
			String msgnoString = szResponse.substring(index_of_start + 7, index_of_start + 11);
			return Integer.valueOf(msgnoString);
		}
	}
	/**
	 * Plain string search, not XML parsing: it takes the text between the first start tag and the
	 * first end tag. It returns "" when either tag is missing, or when the start tag sits at
	 * position 0, because the check is nPos > 0.
	 */
	private String getXMLValueByTag( String szXML, String szTagName)
	{
		String szRet = "";
		
		String	szStarttag = "<" + szTagName + ">";
		String	szEndtag = "</" + szTagName + ">";
		
		int	nLen = szStarttag.length();
		int	nPos = szXML.indexOf(szStarttag);
		if( nPos > 0 )
		{
	
			int	nPos2 = szXML.indexOf(szEndtag);
			if( nPos2 > 0 ) 
			{
				szRet = szXML.substring(nPos+nLen, nPos2);
			}
		}	
	
		return szRet;
	}
	@SuppressWarnings("unused")
	private boolean isPortAvailable(int port) {  
		  
	    boolean bAnswer = false;  
	  
	    if (port < 1 ||  
	         port > 65535) {  
	      throw new IllegalArgumentException("Invalid start port: "+port);     
	    }  
	  
	    ServerSocket ss = null;  
	    DatagramSocket ds = null;  
	      
	    try  
	    {  
	      ss = new ServerSocket(port);   
	      ss.setReuseAddress(true);  
	      ds = new DatagramSocket(port);   
	      ds.setReuseAddress(true);  
	      bAnswer = true;  
	    }  
	    catch (IOException e) {  
	    }  
	    finally  
	    {  
	      if( ds != null)  
	        ds.close();  
	  
	      if( ss != null)   
	      {  
	        try  
	        {  
	          ss.close();  
	        }  
	        catch (IOException e) {  
	           /* should not be thrown */   
	        }  
	      }  
	    }  
	  
	    return bAnswer;  
	  }  
	private String getLocalIpV4Address() {
		try {
			
			ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces()); 
			for (NetworkInterface ni : nilist) 
			{ 
			    ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses()); 
			    for (InetAddress address : ialist) 
			    { 
			        if (!address.isLoopbackAddress()) 
			        { 
			        	String ipv4 = address.getHostAddress();
			        	if( InetAddressUtils.isIPv4Address(ipv4))
			        	{
			        		return ipv4;
			        	}
			        } 
			    } 
			}
		} catch (SocketException e) {
			Log.i(tag,"getLocalIpV4Address " + e.toString());

		} 
		return "0.0.0.0";
	}
	
	private InetAddress getBroadcastAddress() throws IOException { 
		  
	    DhcpInfo dhcp = m_pWifiManager.getDhcpInfo(); 
	

	    int broadcast = ( dhcp.ipAddress & dhcp.netmask ) | ~dhcp.netmask;
	    byte[] quads = new byte[4];  
	    for (int k = 0; k < 4; k++)  
	    {
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF); 
	    }  
	    
	    return InetAddress.getByAddress(quads);  
	}  
	/**
	 * The Wi-Fi manager is cached in m_pWifiManager on first use; GetEthenetIP and the search also
	 * use that field.
	 */
	private String GetWifiIP()
	{
		if( m_pWifiManager == null )	
			m_pWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo mwifiInfo = m_pWifiManager.getConnectionInfo();
	    int nIPAddress = mwifiInfo.getIpAddress();
	    
	    String szIP = String.format("%d.%d.%d.%d", (nIPAddress & 0xFF), ((nIPAddress >> 8) & 0xFF) , ((nIPAddress >> 16 ) & 0xFF) , ( nIPAddress >> 24 & 0xFF));
	    if( szIP.compareTo("0.0.0.0") == 0 )
	    	szIP = getLocalIpV4Address();
	    
	    return szIP;
	}
	/**
	 * Builds a request with escaped credentials and AllNode="1". It is sent only on the direct-IP
	 * route, and the reply is only logged.
	 */
	public void GetStartDI()
	{
		
		String szRet = "";
		String szMsg = "<UniMSG AllNode=\"1\">" + "<AuthUser>" + ComposeProtocol.Esc(m_szUserID) + "</AuthUser>" +
	            "<AuthPass>" + ComposeProtocol.Esc(m_szUserPwd) + "</AuthPass>" +                 
	            "</UniMSG>";
		Log.i(tag, "Input: " +  szMsg);
		 if(m_bViaIP){
 		    szRet = m_pTask.SubmitMsg(m_szServerIP, szMsg, m_nServerPort);
		 } 
		Log.i(tag, "Input: " + szRet);
		    
	}
	/**
	 * Starts the proxy at most once until ClearSDK. When it is already running, it returns 0
	 * without calling StartServer. szListenPort must be numeric, or parseInt throws.
	 */
	public int startHermesProxy( String szConfigPath,String szHMProxyLog,String szLocalIP,String szListenPort){
		int nRet = 0;
		if(m_bHermesProxyStart == false){
			if( m_pHermesProxy == null )
			{
				m_pHermesProxy = new libHermesProxy();
			}
			int nListenPort = Integer.parseInt( szListenPort );
			Log.i(tag+" "+"startHermesProxy", " show StartServer input ,szConfigPath="+szConfigPath+",szHMProxyLog="+szHMProxyLog+",szLocalIP="+szLocalIP+",nListenPort="+""+nListenPort);
			nRet = m_pHermesProxy.StartServer(szConfigPath, szHMProxyLog, szLocalIP, nListenPort);
			if( nRet == 0 ){
				m_bHermesProxyStart = true;
			}
			else
				m_bHermesProxyStart = false;
		}
		return nRet;
	}
	/**
	 * Returns the first non-loopback IPv4 address on any interface, "" when there is none, and an
	 * error text when enumeration throws.
	 */
	private String GetEthenetIP()
	{
		if( m_pWifiManager == null )	
			m_pWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		String szError = "ERROR Obtaining IP";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
			return "";
		} catch (SocketException ex) {
			
		}
		return szError;
	}
}
