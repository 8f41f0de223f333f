/*
 * Keeps a single TCP connection from the phone to a configured server and turns the server's XML
 * messages into app broadcasts, notifications, sounds and screen wake-ups. Settings are read from
 * shared preferences into fields. connect_muse starts a NetworkTask and sends a login message. The
 * task reads the socket on a worker thread and hands byte chunks to the main thread, which splits
 * them into complete UniMSG messages for ProcessMessage. One self-re-arming timer either sends
 * heartbeats while logged in or retries the connection while logged out. Static flags and caches
 * hold login state and the last seen input values, and the sendDO/sendTO methods write output
 * commands over the same socket.
 */
package net.jaldanix.IOTcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An Android service that is both started and bound. Login state, the network task, the timers and
 * the input caches are static, so they are shared by every instance of this service in the
 * process.
 */
public class MuseNetworkService1 extends Service {
	private static final boolean D = true;
	/**
	 * Action of every broadcast sent here. MNS_P1 carries the event key, and MNS_P2 and MNS_P3
	 * carry optional details such as the server reply, an input index or value, and the display
	 * name.
	 */
	public static final String ACTION = "IOT Receiving Service 1";
	
	private static final String TAG = "MuseNS";
	/**
	 * Delays in milliseconds for the one-shot timer tasks: heartbeat while logged in, reconnect
	 * attempt while logged out, and how long the screen wake lock is kept.
	 */
	private static final long INTERVAL_HEARTBEAT = 5000;
	private static final long INTERVAL_RECONNECT = 10000;
	private static final long INTERVAL_TURN_OFF_SCREEN = 30000;
	/**
	 * Login request. The two %s take the account and the password in that order. connect_muse
	 * fills them according to m_nUse.
	 */
	private static final String UNIMSG_LOGIN="<?xml version='1.0' encoding='UTF-8'?><UniMSG><Account>%s</Account><Password>%s</Password></UniMSG>";
	/**
	 * Outgoing event template with seven %s filled in order: source, tag id, tag name, type,
	 * description, time, value. Incoming alarms use the same layout, and only Description and Time
	 * are read from them.
	 */
	private static final String UNIMSG_EME="<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>";
	
	/**
	 * At most one live task is meant to exist. connect_muse disconnects and cancels the previous
	 * one before it replaces this reference.
	 */
	public static NetworkTask networktask1;
	private static boolean m_bRetainConnection;
	/**
	 * m_bLogin is true only after the server's first reply contained an OK result. The
	 * doInBackground finally block, disconnect_muse and the failed-login branches reset it.
	 */
	private static boolean m_bConnecting=false, m_bLogin=false;
	
	/**
	 * timer1 runs the heartbeat or reconnect task and timer2 runs the delayed screen-off. Each is
	 * replaced by a new Timer every time a task is scheduled.
	 */
	private static Timer timer1=null;
	private static Timer timer2=null;
	/**
	 * m_nUse picks the endpoint: 0 uses the named host settings, 1 uses the direct IP settings,
	 * and any other value uses the MRS settings. m_nDI and m_nTI give how many inputs are checked
	 * in the loops.
	 */
	private int m_nUse,m_nDI,m_nDO,m_nTI,m_nTO;
	private String m_strMuseName,m_strMuseNameIP,m_strMuseNamePort,m_strMuseNamePassword;
	private String m_strIP,m_strPort,m_strPassword,m_strHID,m_strHNAME,m_strHPW,m_strMRSIP,m_strMRSPort;
	private String m_strNameMapping_DI,m_strNameMapping_DO,m_strNameMapping_TI,m_strNameMapping_TO;
	/**
	 * Preference file name and the keys that read_conf and showNotificationIcon read.
	 */
	private String SETTING_PREF="MuseClient_Pref",SHARED_MSG_USE="Use";
	private String SHARED_MSG_NAME="Name",SHARED_MSG_NAME_IP="Name_IP",SHARED_MSG_NAME_PORT="Name_Port",SHARED_MSG_NAME_PASSWORD="Name_Password";
	private String SHARED_MSG_IP="IP",SHARED_MSG_PORT="Port",SHARED_MSG_PASSWORD="Password";
	private String SHARED_MSG_HID="HID",SHARED_MSG_HNAME="HNAME",SHARED_MSG_HPW="HPW";
	private String SHARED_MSG_DI="DI",SHARED_MSG_DO="DO",SHARED_MSG_TI="TI",SHARED_MSG_TO="TO";
	private String SHARED_MSG_NAME_MAPPING_DI="NAME_MAPPING_DI";
	private String SHARED_MSG_NAME_MAPPING_DO="NAME_MAPPING_DO";
	private String SHARED_MSG_NAME_MAPPING_TI="NAME_MAPPING_TI";
	private String SHARED_MSG_NAME_MAPPING_TO="NAME_MAPPING_TO";	
	private String SHARED_MSG_NUM_NOTIFICATION="NUM_NOTIFICATION";
	private String SHARED_SETTING_SBN_DI="SBN_DI",SHARED_SETTING_SOUND_DI="SOUND_DI",
			SHARED_SETTING_TURNON_SCREEN_DI="TURNON_SCREEN_DI",
			SHARED_SETTING_TURNON_SCREEN_TI="TURNON_SCREEN_TI",

					SHARED_SETTING_TURNOFF_DI_AUTO="TURNOFF_DI_AUTO";
	private String SHARED_SETTING_SBN_TI="SBN_TI",SHARED_SETTING_SOUND_TI="SOUND_TI",SHARED_SETTING_SHOW_CONNECTION_ICON="SHOW_CONNECTION_ICON",SHARED_SETTING_RETAIN_CONNECTION="RETAIN_CONNECTION";
	private String SHARED_SETTING_MRS_IP="MRS_IP",SHARED_SETTING_MRS_PORT="MRS_PORT";
	/**
	 * Reused for most broadcasts, so extras put for one event stay on it. A later event that sets
	 * only MNS_P1 still carries the earlier MNS_P2 and MNS_P3.
	 */
	private Intent intent1 = new Intent();
	
	/**
	 * Per-DI heartbeat counter, indexed by DI number minus one. The value -1 means off or idle,
	 * and 0 means it has just turned on. schedule_job counts it up and broadcasts an off after it
	 * reaches 2.
	 */
	private static int[] m_nDiOnSec=new int[30];
	/**
	 * Last DI value and timestamp and last TI value and timestamp received, in 14-character
	 * yyyyMMddHHmmss form. The placeholder "20001231125959" is written on reset, and the log loops
	 * print it as "(null)".
	 */
	private static int[] m_nDILastValue=new int[30];
	private static String[] m_strDILastUpdate=new String[30];
	private static String[] m_strTILastValue=new String[30];
	private static String[] m_strTILastUpdate=new String[30];
	
	private static boolean m_bSBN_DI,m_bSBN_TI;
	private static int m_nSound_DI,m_nSound_TI;
	/**
	 * These initial values only last until read_conf overwrites them from preferences.
	 */
	private static boolean m_bTurnOnScreen_DI=true,m_bTurnOnScreen_TI=true,m_bTurnOffDiAutomatically;
	private static boolean m_bShowConnectionIcon;
	/**
	 * m_strShowName is the label for the current endpoint. m_strShowName_Last is the label of the
	 * last endpoint that logged in, and ProcessMessage compares the two to decide whether to reset
	 * the caches.
	 */
	private static String m_strShowName="", m_strShowName_Last="";
	private static boolean m_bDifferentConnection=true;	//if "true" means that DI in smart phone is not initialized since 
														//this is the first connection after phone boot up or the connection
														//switched to another Muse.
	
	SimpleDateFormat m_sdfLogTime = new SimpleDateFormat("MM/dd HH:mm:ss");
	/**
	 * The wake lock is created in onStartCommand. Until then turnOnScreen and turnOffScreen skip
	 * the lock and only manage the timer.
	 */
	private static PowerManager m_pm=null;
	private PowerManager.WakeLock m_wl=null;  // turn on and off screen
	
	/**
	 * Owns the socket and its streams. doInBackground connects and blocks on reads on a worker
	 * thread. onProgressUpdate, onPostExecute and onCancelled run on the main thread, and
	 * SendMessage can be called from any thread.
	 */
	public class NetworkTask extends AsyncTask<Void,byte[],Boolean>
	{
		private Socket nsocket=null;
		private InputStream nis=null;
		private OutputStream nos=null;
		/**
		 * Set true after connect succeeds. SendMessage polls it through waitForSocketToConnect,
		 * because the login is sent while the connect may still be in progress.
		 */
		private boolean bSocketConnected=false;
		private String strInBuffer="";	//what has come after the last complete </UniMSG>
		
	      @Override
	      protected void onPreExecute()
	      {

	      }

	      @Override
	      protected Boolean doInBackground(Void... params)
	      {
	         // Each read can take up to 4096 bytes. A message longer than that simply arrives over
	         // several reads.
	         byte[] buffer = new byte[4096];
	         int read=-1;
	         String strIP,strPort;
	         
	         try
	         {
        		Log.i(TAG,m_sdfLogTime.format(new Date())+" NetworkTask, doInBackground started");
	        	 // Same endpoint choice as onCreate and read_conf use.
	        	 if(m_nUse==0)
	        	 {
	        		strIP=m_strMuseNameIP;
	        		strPort=m_strMuseNamePort;
	        	 }else if(m_nUse==1)
	        	 {
	        		strIP=m_strIP;
	        		strPort=m_strPort;
	        	 }else
	        	 {
	        		strIP=m_strMRSIP;
	        		strPort=m_strMRSPort;	        		 
	        	 }
	        	 
	        	 if(strIP.equals(""))
	        	 {
	        		 Log.e(TAG,"NetworkTask, IP is null, exit.");
	        		 return true;
	        	 }
	        	 
	        	 Log.i(TAG,"NetworkTask, opening socket..., ip="+strIP+", port="+strPort);
	        	 
	        	 SocketAddress sockaddr;
	        	 try{
	        		 // An unparsable port throws NumberFormatException here, and the task returns
	        		 // false, so no reconnect is scheduled from this task.
	        		 sockaddr = new InetSocketAddress(strIP, Integer.parseInt(strPort));
	        	 }catch(Exception e){
	        		 Log.e(TAG,"NetworkTask, Network can not reach "+strIP+":"+strPort);
	        		 return false;
	        	 }
	        	         	  	        	 
	        	 if(nsocket!=null)	//just incase
	        	 {
	        		 nsocket.close();
	        		 nsocket=null;
	        		 Log.i(TAG,"nsocket set to null");
	        	 }
	        	 
	        	 nsocket=new Socket();
	        	 
	        	 Log.i(TAG,"nsocket created OK");
	        	 
	        	 // Blocks for at most 5000 ms. A refused or timed-out connect throws IOException
	        	 // and lands in the catch that returns true.
	        	 nsocket.connect(sockaddr, 5000); //5 seconds
	        	 
	        	 if(nsocket.isConnected())
	        	 {
	        		 Log.i(TAG,"nsocket connected");
	        		 bSocketConnected=true;
	        	 
	        	     if(nis!=null)	//just incase
		        	 {
		        		 nis.close();
		        		 nis=null;
		        		 Log.i(TAG,"nis set to null");	        		 
		        	 }
		        	 
	        	     if(nos!=null)	//just incase
		        	 {
		        		 nos.close();
		        		 nos=null;
		        		 Log.i(TAG,"nos set to null");	        		 
		        	 }
	        	     
		        	 // Any streams left from a previous run were closed above, so these always
		        	 // belong to the socket just connected.
		        	 nis=nsocket.getInputStream();
		        	 nos=nsocket.getOutputStream();
		        	 
		        	 // The loop ends only when read returns -1 (the peer closed) or throws because
		        	 // the socket was closed by disconnect or onCancelled.
		        	 read=nis.read(buffer, 0, 4096); //This is blocking
		        	 Log.i(TAG,"read = "+read);
		        	 	        	 
		        	 while(read!=-1)
		        	 {
		        		 // The shared buffer is overwritten by the next read, so each chunk is
		        		 // copied to its own array before it is posted to the main thread.
		        		 final byte[] tempdata= new byte[read];
		        		 System.arraycopy(buffer, 0, tempdata, 0, read);
	                     publishProgress(tempdata);
		        		 if(nis==null)
		        		 {
		        			 Log.i(TAG,"nis=null");
		        		 }
		        		 read=nis.read(buffer, 0, 4096); //This is blocking
		        	 }
	        	 }
	        	 else
	        	 {
	        		 Log.i(TAG,"nsocket connected NG");
	        	 }

	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	            Log.e(TAG,"NetworkTask, doInBackground: IOException");
	            return true;
	         }
	         catch (Exception e)
	         {
	            e.printStackTrace();
	            Log.e(TAG,"NetworkTask, doInBackground: Exception");
	            return true;
	         } finally {
	        	// Runs on every exit path, including the early returns above. The app is therefore
	        	// always told the connection was lost, and the icon switches to disconnected even
	        	// when the connect never happened.
	        	Log.i(TAG,m_sdfLogTime.format(new Date())+" NetworkTask, doInBackground: Finally...Done");
	        	m_bLogin=false;
	        	 
	        	Intent intent1=new Intent(ACTION); //this thread's own: the main thread may be filling the service's intent1
            	intent1.putExtra("MNS_P1", "lblWelcome_msgConnectionLost");
        		sendBroadcast(intent1);
        		
        		setConnectionIcon(0);
	        	 	        	 
	         }
	         
	         // Reached only after the server closed the stream normally.
	         return false;
	      }
	      
	      @Override
	      protected void onProgressUpdate(byte[]... values)
	      {
	         if (values.length > 0) {
	            // The bytes are decoded with the platform default charset.
	            String inBuffer=strInBuffer+new String(values[0]);
	            Log.i("AsyncTask", inBuffer);
	            //a read may hold several messages or part of one: each complete one is processed
	            int nEnd;
	            while((nEnd=inBuffer.indexOf("</UniMSG>"))>=0)
	            {
	               ProcessMessage(inBuffer.substring(0, nEnd+"</UniMSG>".length()));
	               inBuffer=inBuffer.substring(nEnd+"</UniMSG>".length());
	            }
	            strInBuffer=inBuffer;
	         }
	      }
	      
	      @Override
	      protected void onPostExecute(Boolean result)
	      {
	    	  //socket disconnected
	    	  if(result==true)
	    	  {	    		  
	    		  Log.e(TAG,"NetworkTask, onPostExecute -- error occured, do schedule job");
	    		  schedule_job();
	    	  }else
	    	  {
	    		  Log.i(TAG,"NetworkTask, onPostExecute -- normal done");
	    	  }
	      }
	      
	      @Override
	      protected void onCancelled()
	      {
	    	  Log.d(TAG, "NetworkTask, onCancelled -- start");
	    	  	    	  
		      try
	          {
	             if(nis!=null){nis.close();nis=null;}
	             if(nos!=null){nos.close();nos=null;}
	             if(nsocket!=null){nsocket.close();nsocket=null;}            
	          }catch (IOException e)
	          {
	             e.printStackTrace();	            
	          } catch(Exception e)
	          {
	        	  e.printStackTrace();
	          }
		      Log.d(TAG, "NetworkTask, onCancelled -- done");
	      }
	      
	      /**
	       * Closing the socket from the caller's thread is what unblocks the read in
	       * doInBackground. Callers follow this with cancel(true) so that onPostExecute does not
	       * run.
	       */
	      public void disconnect()
	      {
	    	  Log.d(TAG, "NetworkTask, disconnect -- start");
	           try
	           {
	              if(nis!=null){nis.close();nis=null;}
	              if(nos!=null){nos.close();nos=null;}
	              if(nsocket!=null){nsocket.close();nsocket=null;}		        	  
	           }catch (IOException e)
	           {
	              e.printStackTrace();	            
	           } catch(Exception e)
	           {
	        	   e.printStackTrace();
	           }
			   Log.d(TAG, "NetworkTask, disconnect -- done");
	      }
	      
	      /**
	       * Returns false if the socket is not connected within about 3 seconds. Returning true
	       * only means a write was started on a new thread, not that the bytes were delivered.
	       * Because it may sleep, connect_muse calls it off the main thread.
	       */
	      public boolean SendMessage(final byte[] cmd)
	      {    	
	    	Log.i(TAG,"NetworkTask, SendMessage()... enter");
	    	boolean result=false;

	    	boolean bConnected=false;
	    	
	    	bConnected=waitForSocketToConnect();
	    	Log.i(TAG,"NetworkTask, SendMessage()... check socket ="+bConnected);
	    	
	    	if(!bConnected)
	    	{
	    		Log.e(TAG,"NetworkTask, SendMessage()... socket is not connected");
	    		return result;
	    	}
	    	
	        if (nsocket.isConnected()) {
	            // Each message gets its own writer thread.
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                        nos.write(cmd);
	                        Log.e(TAG,"NetworkTask, SendMessage()... sent");
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    	Log.e(TAG,"NetworkTask, SendMessage()... Message send failed. Caught an exception");
	                    }
	                }
	            }).start();//Thread
	            result=true;
	            
	        }else{
	            Log.e(TAG,"NetworkTask, SendMessage()... Cannot send message. Socket is closed");
	            result = false;
	        }	        
	        return result;
	      }
	      
	      /**
	       * Polls bSocketConnected every 500 ms. count grows by 500 per sleep and the loop stops
	       * at 3000, so there are at most six sleeps, about 3 seconds. An interrupted sleep still
	       * counts as one step.
	       */
	      public boolean waitForSocketToConnect()
	      {
	          boolean bAvailable = false;
	          if (bSocketConnected) {
	              bAvailable = true;
	          } else {
	            //wait till socket is connected
	              int count = 0;
	              while (!bSocketConnected && count < 3000) { //wait max of 3 seconds
	                  try {
	                      Thread.sleep(500);
	                  } catch (InterruptedException e) {
	                      e.printStackTrace();
	                  }
	                  count = count + 500;
	              }//while
	              if (bSocketConnected) {
	            //Socket is available now
	                  bAvailable = true;
	              }
	          }
	          return bAvailable;
	      }//waitForSocketToConnect()
	      
	}	
	
	@Override
	public void onCreate()
	{
		 super.onCreate();		 
		 		 
		 try {
			 PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			 // A versionName containing "-wip" starts a logcat process that writes this service's
			 // tag and a few others at info level to a new file in external storage, with all
			 // other tags silenced. Any failure, such as a missing versionName or no storage
			 // access, is only printed.
			 if(info.versionName.lastIndexOf("-wip")>=0){  
				 //only turn on "log mode" when version has "-wip"
				 String strLogFile="MCA_log_"+System.currentTimeMillis()+".txt";
				 File file1=new File(  
						Environment.getExternalStorageDirectory().getAbsolutePath(),strLogFile);  
				 file1.createNewFile();  
				Log.i("", "logcat -f "+file1.getAbsolutePath());
				 
				String cmd[]=new String[] {"logcat","-f",file1.getAbsolutePath(),TAG+":I","MuseClient:I","Trace:I","System.err:I","*:S"};
				Runtime.getRuntime().exec(cmd);
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		
		 Log.i(TAG,m_sdfLogTime.format(new Date())+" onCreate(), process:"+android.os.Process.myPid()+" task:"+android.os.Process.myTid());
		 Log.i(TAG,"m_bLogin="+m_bLogin+", m_bConnecting="+m_bConnecting);
		 String strIP,strPort;		 
		 read_conf();
		 
		 // The display name is the saved name for mode 0, "ip:port" for mode 1, and "HID/HNAME"
		 // for the other modes.
		 if(m_nUse==0)
		 {
			 strIP=m_strMuseNameIP;
			 strPort=m_strMuseNamePort;
			 
			 Log.i(TAG,"m_nUse=0, m_strMuseNameIP="+m_strMuseNameIP+", m_strMuseNamePort="+m_strMuseNamePort);
			 
			 m_strShowName=m_strMuseName;
		 }else if(m_nUse==1)
		 {
			 strIP=m_strIP;
			 strPort=m_strPort;
			 
			 m_strShowName=m_strIP+":"+m_strPort;
			 Log.i(TAG,"m_nUse="+m_nUse+", m_strShowName="+m_strShowName);
		 }else
		 {
			 strIP=m_strMRSIP;
			 strPort=m_strMRSPort;
			 
			 m_strShowName=m_strHID+"/"+m_strHNAME;
			 Log.i(TAG,"m_nUse="+m_nUse+", m_strShowName="+m_strShowName);
		 }
		 		 
		 // Every later use of intent1 relies on this action being set here first.
		 intent1.setAction(ACTION);
		 
		 // With no IP the app is told the connection failed. onStartCommand will still try to
		 // connect, and the task then ends at once and schedules the reconnect timer.
		 if(strIP.equals(""))
		 {
			 
			 Log.w(TAG,"IP is null, exited.");
			 
			 intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_NG");
			 sendBroadcast(intent1);
		 }
	}//onCreate()
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		 super.onStart(intent, startid);
		 Log.i(TAG,"onStart()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		 Log.i(TAG,"onStartCommand(), Received start id " + startId + ": " + intent);
		 
		 read_conf();
		 
		 // Both branches call connect_muse(2). When already logged in, that call only
		 // re-broadcasts OK and sends a status query.
		 if(m_bLogin)
		 {
			 Log.i(TAG,"onStartCommand(), to connect_use()");
			 connect_muse(2);
			 Log.i(TAG,"onStartCommand(), end connect_use()");
			 setConnectionIcon(1);
		 }else
		 {
			 setConnectionIcon(0);
			 connect_muse(2);
		 }
		 		 
		 // Starts the heartbeat or reconnect cycle, depending on m_bLogin at this moment.
		 schedule_job();
		 
		 //wake lock
		 m_pm=(PowerManager)getSystemService(POWER_SERVICE);
		 // A new wake lock that brightens and wakes the screen is created and replaces m_wl on
		 // each start command.
		 m_wl=m_pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
				 PowerManager.ACQUIRE_CAUSES_WAKEUP,"Muse Notificaiton");
		 
		 Log.i(TAG,"onStartCommand(), done");
		 
		 // We want this service to continue running until it is explicitly
		 // stopped, so return sticky.
		 return START_STICKY;
	}
	
	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 
		 Log.i(TAG,"onDestroy()");
		 		 
		 if(timer1!=null)
		 {
			 timer1.cancel();
			 timer1=null;
		 }
		 if(timer2!=null)
		 {
			 timer2.cancel();
			 timer2=null;
		 }
		 
		 if(m_wl!=null)
		 {
			 Log.i(TAG,"m_wl!=null, m_wl.isHeld()="+m_wl.isHeld());
			 
			 if(m_wl.isHeld())
				 m_wl.release();
		 }
	 }
	 
	 @Override
	 public IBinder onBind(final Intent arg0)
	 {
		 Log.i(TAG,"onBind()");
		 
		 return new MuseNetworkBinder();
	 }
	 
	 @Override
	 public void onRebind(final Intent intent) {
		 Log.i(TAG,"onRebind()");
	 }
	 
	 @Override
	 public boolean onUnbind(final Intent intent) {
		 Log.i(TAG,"onUnbind()");
	     // Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
	     return true;
	 }
	 
	 /**
	  * Reads every setting into fields. Defaults are port "8021", DI notifications and sound on,
	  * TI notifications and sound off, screen wake on for DI and off for TI, auto-off of DI on,
	  * and the connection kept.
	  */
	 private void read_conf()
	 {
		 SharedPreferences settings=getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		 				
		 m_nUse=settings.getInt(SHARED_MSG_USE, 0);
		 m_strMuseName=settings.getString(SHARED_MSG_NAME, "");
		 m_strMuseNameIP=settings.getString(SHARED_MSG_NAME_IP, "");
		 m_strMuseNamePort=settings.getString(SHARED_MSG_NAME_PORT, "8021");
		 m_strMuseNamePassword=settings.getString(SHARED_MSG_NAME_PASSWORD, "");
		 m_strIP=settings.getString(SHARED_MSG_IP, "");
		 m_strPort=settings.getString(SHARED_MSG_PORT, "8021");
		 m_strPassword=settings.getString(SHARED_MSG_PASSWORD, "");
		 m_strHID=settings.getString(SHARED_MSG_HID, "");
		 m_strHNAME=settings.getString(SHARED_MSG_HNAME, "");
		 m_strHPW=settings.getString(SHARED_MSG_HPW, "");
		 m_nDI=settings.getInt(SHARED_MSG_DI, 0);
		 m_nDO=settings.getInt(SHARED_MSG_DO, 0);
		 m_nTI=settings.getInt(SHARED_MSG_TI, 0);
		 m_nTO=settings.getInt(SHARED_MSG_TO, 0);
		 m_strNameMapping_DI=settings.getString(SHARED_MSG_NAME_MAPPING_DI, "");
		 m_strNameMapping_DO=settings.getString(SHARED_MSG_NAME_MAPPING_DO, "");
		 m_strNameMapping_TI=settings.getString(SHARED_MSG_NAME_MAPPING_TI, "");
		 m_strNameMapping_TO=settings.getString(SHARED_MSG_NAME_MAPPING_TO, "");
		 // The notify flags are stored as ints 1/0 and turned into booleans here. The sound
		 // settings stay as ints for playAlarm.
		 m_bSBN_DI=settings.getInt(SHARED_SETTING_SBN_DI, 1)==1;
		 m_bSBN_TI=settings.getInt(SHARED_SETTING_SBN_TI, 0)==1;
		 m_nSound_DI=settings.getInt(SHARED_SETTING_SOUND_DI, 1);
		 m_nSound_TI=settings.getInt(SHARED_SETTING_SOUND_TI, 0);
		 m_bTurnOnScreen_DI=settings.getBoolean(SHARED_SETTING_TURNON_SCREEN_DI, true);
		 m_bTurnOnScreen_TI=settings.getBoolean(SHARED_SETTING_TURNON_SCREEN_TI, false);
		 
		 m_bTurnOffDiAutomatically=settings.getBoolean(SHARED_SETTING_TURNOFF_DI_AUTO, true);
		 m_bShowConnectionIcon=settings.getBoolean(SHARED_SETTING_SHOW_CONNECTION_ICON, false);
		 m_bRetainConnection=settings.getBoolean(SHARED_SETTING_RETAIN_CONNECTION, true);		 
		 
		 // The MRS address falls back to values in the app resources when it is not saved.
		 m_strMRSIP=settings.getString(SHARED_SETTING_MRS_IP, getString(R.string.sysMRSServerIP));
		 m_strMRSPort=settings.getString(SHARED_SETTING_MRS_PORT, getString(R.string.sysMRSServerPort));
	 }
	 
	 /**
	  * Cancels any previous timer and schedules a single task on a new Timer. That task calls
	  * schedule_job again when it finishes, so the cycle goes on until timer1 is cancelled. The
	  * branch is chosen from m_bLogin each time it is re-armed.
	  */
	 public void schedule_job()
	 {
		TimerTask timerTask1;
		
		// The task that calls this is itself running on timer1. Cancelling here stops further
		// scheduling on that Timer but lets the running task finish.
		if(timer1!=null)
		{
			timer1.cancel();
		}
		 
		timer1=new Timer();

		// While logged in, the task runs every 5 s. While logged out, it tries to reconnect every
		// 10 s.
		if(m_bLogin)
		{
			timerTask1=new TimerTask()
			{
				 @Override
				 public void run()
				 {
					//send heartbeat message to MuseClientActivity for it to update status
					if(m_bLogin)
					{
							
						 intent1.putExtra("MNS_P1", "heartbeat");
						 intent1.putExtra("MNS_P2", "");
						 intent1.putExtra("MNS_P3", m_strShowName);
						 sendBroadcast(intent1);
					}else{
						Log.i(TAG,m_sdfLogTime.format(new Date())+" Timer - don't send heartbeat to MuseClientActivity (not login)");
					}
					
					// Counter trace: a DI that was just turned on is 0, goes to 1 after one
					// heartbeat, then to 2, which broadcasts off if auto-off is enabled and sets
					// it back to 0. A DI left at -1 reaches 2 after three heartbeats.
					for(int i1=0;i1<m_nDI;i1++)
					{
						m_nDiOnSec[i1]+=1;									
						if(m_nDiOnSec[i1]>=2) //DI has been on for two heartbeats
						{										
							if(m_bTurnOffDiAutomatically)
							{
								intent1.putExtra("MNS_P1", "imgDI"+(i1+1)+"_off");
								sendBroadcast(intent1);
							}									
	            	
							m_nDiOnSec[i1]=0;
						}
					}
					
					// Re-arms the cycle. Going through schedule_job lets a change in m_bLogin
					// switch between heartbeat and reconnect mode.
					schedule_job();										
				 }// Timer1 run()				
			};
			
			timer1.schedule(timerTask1, INTERVAL_HEARTBEAT);
		}else
		{
			timerTask1=new TimerTask()
			{
				@Override
		        public void run()
				{
					// Login may have succeeded since this task was scheduled. In that case nothing
					// is attempted, and the call below switches to heartbeat mode.
					if(!m_bLogin)
					{
						Log.i(TAG,m_sdfLogTime.format(new Date())+" Timer - reconnect");
						connect_muse(3);
					}					
					
						schedule_job();								
									
				}// Timer1 run()					
			};
			
			// The reconnect calls connect_muse(3). It does nothing while m_bConnecting is set.
			timer1.schedule(timerTask1, INTERVAL_RECONNECT);
		}
		 		 
	}
	
	/**
	 * Any pending screen-off is cancelled, so the screen stays on for 30 s after the most recent
	 * wake-up.
	 */
	public void schedule_turn_off_screen()
	{
		Log.i(TAG,"schedule_turn_off_screen()");
		
		final TimerTask tt1; 
		
		if(timer2!=null)
		{
			timer2.cancel();
		}
		 		 
		timer2=new Timer();
		
		tt1=new TimerTask()
			{	
				@Override
		        public void run()
				{
					Log.i(TAG,"schedule_turn_off_screen - run()");
										
					turnOffScreen();
				}// TimerTask run()					
			};
		
		timer2.schedule(tt1, INTERVAL_TURN_OFF_SCREEN);
		 		 
	}	
	
	/**
	 * Puts the service in the foreground with an ongoing notification. The state is -1 for the
	 * started icon, 0 for disconnected and 1 for connected. Tapping it opens the MuseClient
	 * activity, reusing it if it is already on top.
	 */
	private void setConnectionIcon(int v_nState)
	{
		try{
			Notification n1=null;
			
			// Any other state leaves n1 null. The exception at the next line is then caught and
			// printed, and the notification is not changed.
			if(v_nState==-1)
				n1=new Notification(R.drawable.ic_connected_unselected, getString(R.string.app_name),System.currentTimeMillis());
			else if(v_nState==0)
				n1=new Notification(R.drawable.ic_disconnected_unselected, getString(R.string.app_name),System.currentTimeMillis());
			else if(v_nState==1)
				n1=new Notification(R.drawable.ic_connected_selected, getString(R.string.app_name),System.currentTimeMillis());
			
			// FLAG_NO_CLEAR keeps the user from swiping the status entry away.
			n1.flags |= Notification.FLAG_NO_CLEAR;						
			
			Intent ni1 = new Intent(this, MuseClient.class);	        	
			ni1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ni1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
        	PendingIntent pi1 =PendingIntent.getActivity(this, 0, ni1,0);
    	        	
        	// The legacy Notification constructor supplies the icon. recoverBuilder then adds the
        	// title, the state text and the tap action.
        	if(v_nState==-1)
        		n1=Notification.Builder.recoverBuilder(this, n1).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.msgNotfiication_Button_Started)).setContentIntent(pi1).build();
        	else if(v_nState==0)
        		n1=Notification.Builder.recoverBuilder(this, n1).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.msgNotfiication_Button_Disconnected)).setContentIntent(pi1).build();
        	else if(v_nState==1)
        		n1=Notification.Builder.recoverBuilder(this, n1).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.msgNotfiication_Button_Connected)).setContentIntent(pi1).build();
        	
        	// The notification id passed to startForeground depends on the show-connection-icon
        	// setting: 2 when it is enabled, 0 otherwise.
        	if(m_bShowConnectionIcon)
        		startForeground(2, n1);
        	else
        		startForeground(0, n1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}//setConnectionIcon()
	
	/**
	 * Posts a dismissible event notification. All events share notification id 1, so each one
	 * replaces the previous. The running total kept in preferences is shown as the badge number.
	 */
	public void showNotificationIcon(final String v_strTitle, final String v_strMessage, final int v_nOption)
	{
		NotificationManager nm1 =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences settings=getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		// The counter is persisted and only grows here. After the first event the badge shows 2, 3
		// and so on.
		int nNotification=settings.getInt(SHARED_MSG_NUM_NOTIFICATION, 0);
		
		nNotification++;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARED_MSG_NUM_NOTIFICATION, nNotification);
		editor.commit();
		    	        
    	Notification n1 = new Notification(R.drawable.ic_muse_running_selected, v_strTitle, System.currentTimeMillis());
        n1.flags |= Notification.FLAG_AUTO_CANCEL;
        
        if(nNotification>1)
        	n1.number=nNotification;
        
        Log.i(TAG,m_sdfLogTime.format(new Date())+" notification sent");
        
        Intent ni1 = new Intent(this, MuseClient.class);	        	
		ni1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ni1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	
		PendingIntent pi1 =PendingIntent.getActivity(this, 0, ni1,0);                	        	
        n1=Notification.Builder.recoverBuilder(this, n1).setContentTitle(v_strTitle).setContentText(v_strMessage).setContentIntent(pi1).build();           	        	
        nm1.notify(1, n1);
	}
	
	/**
	 * Returns the text between the first opening tag and the first closing tag of the field, or ""
	 * if either is missing or the close comes first. For example, ("<a><b>x</b></a>", "b") gives
	 * nStart 3 and nEnd 7, so substring(6, 7) is "x".
	 */
	private String getXmlValue(final String v_strIn, final String v_strFieldName)
	{
		String strResult="";
		int nStart=0,nEnd=0;
		
		nStart=v_strIn.indexOf("<"+v_strFieldName+">");
		nEnd=v_strIn.indexOf("</"+v_strFieldName+">");
		
		if(nStart==-1||nEnd==-1||nStart>nEnd)
			strResult="";
		else
			strResult=v_strIn.substring(("<"+v_strFieldName+">").length()+nStart, nEnd);		
		
		return strResult;
	}
	
	/**
	 * Shared by every player made in playAlarm, so overlapping alarms each free their own player.
	 */
	private MediaPlayer.OnCompletionListener m_lsnrRelease=new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mp)
		{
			mp.release();	//each alarm's player is released when its sound ends
		}
	};
	
	/**
	 * Sound setting 1 plays the alarm tone and 2 plays the mild tone. Any other value, such as the
	 * TI default 0, plays nothing.
	 */
	private void playAlarm(final int v_nSound)
	{
		try{
			if(v_nSound==1)
			{
				MediaPlayer mp=MediaPlayer.create(MuseNetworkService1.this, R.raw.alarm);
				mp.setOnCompletionListener(m_lsnrRelease);
				mp.start();
					
			}else if(v_nSound==2)
			{
				MediaPlayer mp=MediaPlayer.create(MuseNetworkService1.this, R.raw.mild);
				mp.setOnCompletionListener(m_lsnrRelease);
				mp.start();
			}			
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-acquires the lock even if it is already held. This makes a repeated event wake the screen
	 * again, and schedule_turn_off_screen restarts the 30 s countdown.
	 */
	private void turnOnScreen()
	{
		Log.i(TAG,"turnOnScreen()");
		
		if(m_wl!=null)
		{
			Log.i(TAG,"turnOnScreen(), m_wl.isHeld()="+m_wl.isHeld());
			
			if(m_wl.isHeld())
				m_wl.release();
			Log.i(TAG,"turnOnScreen(), m_wl.isHeld()="+m_wl.isHeld());
			
			m_wl.acquire();
			Log.i(TAG,"turnOnScreen()-2");
		}
		
		schedule_turn_off_screen();
	}

	/**
	 * Run on timer2's thread 30 s after the last turnOnScreen.
	 */
	private void turnOffScreen()
	{
		Log.i(TAG,"turnOffScreen()");
		
		if(m_wl!=null)
		{
			Log.i(TAG,"turnOffScreen(), m_wl.isHeld()="+m_wl.isHeld());
			if(m_wl.isHeld())
				m_wl.release();
			
			Log.i(TAG,"turnOffScreen()-2");
		}
	}
	
	public boolean isLogin()		
	{
		return m_bLogin;
	}
	public boolean isConnecting()
	{
		return m_bConnecting;
	}
	/**
	 * The mapping is a "|"-separated list indexed from 0. For example, "Door||Window" gives "Door"
	 * for 0, "" for 1 and "Window" for 2. An empty entry or an index past the end returns "", and
	 * callers then use a numbered default name.
	 */
	private String getMappingName_DI(final int v_nA)
	{
		String strResult="";
		// String.split drops trailing empty entries, so "A|B|" has only two entries.
		String[] arrayTmp=m_strNameMapping_DI.split("\\|");
		
		if(arrayTmp.length>=v_nA+1)
		{
			if(arrayTmp[v_nA]!=null&&!arrayTmp[v_nA].equals(""))
				strResult=arrayTmp[v_nA];			
		}
		
		return strResult;
	}
	/**
	 * Same lookup as getMappingName_DI, using the TI name list.
	 */
	private String getMappingName_TI(final int v_nA)
	{
		String strResult="";
		String[] arrayTmp=m_strNameMapping_TI.split("\\|");
		
		if(arrayTmp.length>=v_nA+1)
		{
			if(arrayTmp[v_nA]!=null&&!arrayTmp[v_nA].equals(""))
				strResult=arrayTmp[v_nA];			
		}
		
		return strResult;
	}
	/**
	 * Starts a connection and login, or re-announces an existing login. v_nSource only appears in
	 * the log. Progress and failure are reported through the general_connecting_* and lblWelcome_*
	 * broadcasts, and the login result itself arrives later in ProcessMessage.
	 */
	public void connect_muse(int v_nSource)
	{
		Log.i(TAG,m_sdfLogTime.format(new Date())+" connect_muse() ..enter, source="+v_nSource+", m_bConnecting="+m_bConnecting+", m_bLogin="+m_bLogin);
		
		// Stops a second attempt while one is in progress.
		if(m_bConnecting)
		{
			Log.i(TAG,"connect_muse() ..already in connecting process, return.");
			return;
		}
		
		// When already logged in, the app is told OK again and a fresh status query is sent. The
		// TI timestamps are reset first, so the reply is treated as new TI data.
		if(m_bLogin)
    	{
    		Log.i(TAG,"already login, just return OK.");
    		
    		intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_OK");
    		intent1.putExtra("MNS_P3", m_strShowName);
    		sendBroadcast(intent1);
    		
    		//send DI/TI status query
			for(int i2=0;i2<30;i2++)
			{
				m_strTILastUpdate[i2]="20001231125959";
			}
			
    		final String strMsg="<UniMSG><QueryDITI></QueryDITI></UniMSG>";    		    		
            
            Log.i(TAG,"send: "+strMsg);
            
            final byte[] aByteMsg = strMsg.getBytes();
            
            networktask1.SendMessage(aByteMsg);
            
            m_strShowName_Last=m_strShowName;
            
            setConnectionIcon(1);
    		return;
    	}
		
		m_bConnecting=true;
		intent1.putExtra("MNS_P1", "general_connecting_start");
		sendBroadcast(intent1);
		
		 // The old task's socket is closed before cancel, so its blocked read ends. A fresh task
		 // then gets fresh socket state.
		 if(networktask1!=null) //assure that only 1 networktask instance
		 {
			networktask1.disconnect();
			networktask1.cancel(true);
			Log.d(TAG,"networktask1 set to null");			 
		 }
		 
		 networktask1=new NetworkTask();        	  
		 networktask1.execute();
		
		String strLoginMsg="";
    	byte[] aByteLoginMsg;
		
    	// Mode 0 and mode 1 log in as account "user" with the saved password. Mode 2 uses
    	// "hid:hname" with the HID in lower case, and only when an HID is set. Any other mode, or
    	// an empty HID, leaves the message empty.
    	if(m_nUse==0)
    	{
    		strLoginMsg=String.format(UNIMSG_LOGIN,"user",m_strMuseNamePassword);
    	}else if(m_nUse==1)
    	{
    		strLoginMsg=String.format(UNIMSG_LOGIN,"user",m_strPassword);
    	}else if(m_nUse==2)
    	{    		
    		if(!m_strHID.equals(""))
    			strLoginMsg=String.format(UNIMSG_LOGIN, m_strHID.toLowerCase()+":"+m_strHNAME, m_strHPW);
    	}
    	
    	// With no login message there is nothing to send, so the app is told the attempt stopped
    	// and failed. The new task still connects.
    	if(strLoginMsg.equals(""))
    	{
    		intent1.putExtra("MNS_P1", "general_connecting_stop");
 			sendBroadcast(intent1);
 			
    		intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_NG");
    		sendBroadcast(intent1);
    	}else
    	{    	
    		Log.i("TAG","to send login message : "+m_strShowName);
    	
    		aByteLoginMsg = strLoginMsg.getBytes();
		
    		new Thread() { public void run() {	//SendMessage waits up to 3 s for the socket: not on the main thread
    		try{
    		
    			Log.i("TAG","to send login message");    	
    		
    			if(networktask1.SendMessage(aByteLoginMsg))
    			{
    				Log.i("TAG","OK - sent login message");
    			}else{
    				Log.i("TAG","NG - sent login message");
				
    				intent1.putExtra("MNS_P1", "general_connecting_stop");
    				sendBroadcast(intent1);
    			
    				intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_NG");
    				sendBroadcast(intent1);       		
    			}
    		}catch(Exception e){
    			Log.d(TAG,"connect_muse() - can not send message to MRS");
    			e.printStackTrace();
    			
    			intent1.putExtra("MNS_P1", "general_connecting_stop");
    			sendBroadcast(intent1);
    			
    			intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_NG");
    			sendBroadcast(intent1);
    		}    		
    		}}.start();
    	}
    	      	
    	// Runs as soon as the login thread is started, not when the reply arrives. ProcessMessage
    	// also clears the flag when the reply comes.
    	m_bConnecting=false;
	}
	
	/**
	 * Only a logged-in session is torn down. Cancelling timer1 here also stops any reconnect cycle
	 * until schedule_job runs again. The UI-disable broadcast is sent in every case.
	 */
	public void disconnect_muse()
	{
		if(m_bLogin)
		{
			networktask1.disconnect();
			networktask1.cancel(true);
			m_bLogin=false;
			if(timer1!=null)
			{
				timer1.cancel();
				timer1=null;
			}
			
			Log.i(TAG,m_sdfLogTime.format(new Date())+" Disconnected");
		
			intent1.putExtra("MNS_P1", "lblWelcome_msgDisconnectToMuse");
			sendBroadcast(intent1);
		}
		
		intent1.putExtra("MNS_P1", "general_disable_UI");
		sendBroadcast(intent1);
	}
	
	 /**
	  * Handles one complete message. Before login, the message is taken as the login reply. After
	  * login, it is either an alarm event or a reply to a status query. Returns false when a login
	  * is rejected or an alarm cannot be used.
	  */
	 private boolean ProcessMessage(final String v_strIn)
	 {
		 String strUniMsg="";
		 
		 Log.i(TAG,m_sdfLogTime.format(new Date())+" ProcessMessage(), v_strIn="+v_strIn);
		
		 // Only the text inside the first UniMSG element is examined, so leading declarations are
		 // ignored.
		 strUniMsg=getXmlValue(v_strIn,"UniMSG");
		 
		 if(!m_bLogin)
		 {
			intent1.putExtra("MNS_P1", "general_connecting_stop");
 			sendBroadcast(intent1);
 			
 			m_bConnecting=false;
 			
 			// Login succeeds only if the reply contains exactly "<Result>OK</Result>".
 			m_bLogin=strUniMsg.contains("<Result>OK</Result>");
 			
 			String strCOMPortStatus=getXmlValue(strUniMsg, "COMPortStatus");
 			// The COM port status is checked case-insensitively for "offline" and for exactly
 			// "NG". An OK login with either status is still treated as failed, and the connection
 			// is dropped.
 			boolean bMuseIsOffline=strCOMPortStatus.toLowerCase().contains("offline");
 			boolean bCOMPortIsNG=strCOMPortStatus.toUpperCase().equals("NG");
 			
 			if(!m_bLogin)
 			{
 				networktask1.disconnect();
 				networktask1.cancel(true);
 	    		
 	    		intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_NG");
 	    		sendBroadcast(intent1);
 	    		Log.e(TAG,"Login NG");
 	    		return false;
 			}else if(bMuseIsOffline)
 			{
 				Log.i(TAG,"nLogin OK, but Muse is OFFLINE");
 				networktask1.disconnect();
 				networktask1.cancel(true);
	    			
	    		intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_OFFLINE");
	    		intent1.putExtra("MNS_P2", strUniMsg);
	    		intent1.putExtra("MNS_P3", m_strShowName);
	    		sendBroadcast(intent1);
	    		
	    		m_bLogin=false;
 	    		return false;
 			}else if(bCOMPortIsNG)
		
 			{
 				Log.i(TAG,"Login OK, but COM Port is NG");
	    			
    			intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_COMNG");
    			intent1.putExtra("MNS_P2", strUniMsg);
    			intent1.putExtra("MNS_P3", m_strShowName);
    			sendBroadcast(intent1);
    			
    			m_bLogin=false;
    			
    			networktask1.disconnect();
 				networktask1.cancel(true);
    			
	    		return false;
 			}else
 			{
 				Log.i(TAG,"Login OK");
 				
	    		intent1.putExtra("MNS_P1", "lblWelcome_msgConnectToMuse_OK");
	    		intent1.putExtra("MNS_P2", strUniMsg);
    			intent1.putExtra("MNS_P3", m_strShowName);
	    		sendBroadcast(intent1);	    		
	    		
	    		setConnectionIcon(1);
	    		
	    		// Every DI counter restarts at -1 after a successful login, whatever state the
	    		// inputs were in before.
	    		for(int i2=0;i2<30;i2++)
	    		{
	    			m_nDiOnSec[i2]=-1;
	    		}
	    		
	    		// A first login, or a login to a different endpoint than last time, clears the
	    		// caches and sets m_bDifferentConnection. The next query reply then fills the
	    		// caches without sounds or notifications.
	    		if(m_strShowName_Last.equals("")||!m_strShowName_Last.equals(m_strShowName))
	    		{
		    		m_bDifferentConnection=true;
		    		
		    		//reset all
					for(int i2=0;i2<30;i2++)
					{
						m_nDILastValue[i2]=-1;
						m_strDILastUpdate[i2]="20001231125959";
						m_strTILastValue[i2]="";
						m_strTILastUpdate[i2]="20001231125959";
					}
	    		}
	    		
	    		//send DI/TI status query
	    		
	    		final String strMsg="<UniMSG><QueryDITI></QueryDITI></UniMSG>";   		    		
                
                Log.i(TAG,"send: "+strMsg);
                
                final byte[] aByteMsg = strMsg.getBytes();
                
                // The reply to this query arrives as a later message and is handled by the
                // QueryDITI branch below.
                networktask1.SendMessage(aByteMsg);
	                
                m_strShowName_Last=m_strShowName;
                
 				return true;
 			}

		 }else //if(!m_bLogin)
		 {			 
			 //response from server
 			
 		 	//Alarm example: <UniMSG><AlarmSource>SCU</AlarmSource><TagID></TagID><TagName></TagName><Type></Type><Description>[STD]|T=DI|C=W|A=1|L=1|DA=0</Description><Time>2010-11-17 22:25:25</Time><Value></Value></UniMSG> 			
			if(!strUniMsg.equals("")&&strUniMsg.contains("<AlarmSource>"))
			{			
				//Magellan/Muse send alarm to the phone
				
				String strDescription=getXmlValue(strUniMsg, "Description");
				// An alarm description must split into exactly six "|" parts. For
				// "[STD]|T=DI|C=W|A=1|L=1|DA=0" that gives T "DI", A "1" and D "0", so DI index 1
				// is shown as imgDI2.
				String strTime_msg=getXmlValue(strUniMsg, "Time");
				String[] arrayTmp=strDescription.split("\\|");
				String strT="",strC="",strA="",strLen="",strD="";
				
				if(arrayTmp.length!=6)
				{
					return false;
				}				
							
				strT=arrayTmp[1].split("=")[1];
				strC=arrayTmp[2].split("=")[1];
				strA=arrayTmp[3].split("=")[1];
				strLen=arrayTmp[4].split("=")[1];
				strD=arrayTmp[5].split("=")[1];
				
				Log.i(TAG,"T="+strT+", A="+strA+", D="+strD);
				
				// A is a 0-based input index. It is checked against the 30 cache slots for both DI
				// and TI.
				int nA=Integer.parseInt(strA);
				
				if(nA<0||nA>=m_nDiOnSec.length)
				{
					Log.e(TAG,"Alarm index out of range, A="+strA);
					return false;
				}
				
				// DI with D "0" turns the icon off. D "1" turns it on, starts the auto-off count,
				// plays the DI sound, and depending on settings notifies and wakes the screen.
				// Other D values only update the cache.
				if(strT.equals("DI"))
				{
					if(strD.equals("0"))
					{							
		            	//turn off
						m_nDiOnSec[nA]=-1;
						intent1.putExtra("MNS_P1", "imgDI"+(nA+1)+"_off");
    					sendBroadcast(intent1);						
					}else if(strD.equals("1"))
					{
		            	//turn on
						m_nDiOnSec[nA]=0;
		            	
		            	intent1.putExtra("MNS_P1", "imgDI"+(nA+1)+"_on");
	            		sendBroadcast(intent1);
	            		
	            		playAlarm(m_nSound_DI);
	            		
	            		if(m_bSBN_DI)
						{
							String strName=getMappingName_DI(nA);
							if(strName.equals(""))
								strName=getString(R.string.msgNotfiication_Triggered_Title1)+(nA+1);
							else
								strName+="("+getString(R.string.msgNotfiication_Triggered_Title1)+(nA+1)+")";
							
							showNotificationIcon(strName+" "+getString(R.string.msgNotfiication_Triggered_Title2),getString(R.string.msgNotfiication_Triggered_Text2)+" "+strTime_msg,2);
						}   		                    		
		                    		
	                    if(m_bTurnOnScreen_DI)
	            			turnOnScreen();	                    		
					}
					
					// The time "2010-11-17 22:25:25" becomes "20101117222525" by dropping the
					// separators, matching the form of the LastUpdate fields in query replies.
					m_nDILastValue[nA]=Integer.parseInt(strD);
					m_strDILastUpdate[nA]=strTime_msg.substring(0,4)+strTime_msg.substring(5,7)+strTime_msg.substring(8,10)+strTime_msg.substring(11,13)+strTime_msg.substring(14,16)+strTime_msg.substring(17,19);
				}else if(strT.equals("TI"))
				{
						// TI events are passed on with the 0-based index and the raw value. Every
						// TI event plays the TI sound.
						intent1.putExtra("MNS_P1", "TI_update");
						intent1.putExtra("MNS_P2", strA);
						intent1.putExtra("MNS_P3", strD);
						sendBroadcast(intent1);
						
						playAlarm(m_nSound_TI);
						
						if(m_bSBN_TI)
						{
							String strName=getMappingName_TI(nA);
							if(strName.equals(""))
								strName=getString(R.string.msgNotfiication_Updated_Title1)+(nA+1);
							else
								strName+="("+getString(R.string.msgNotfiication_Updated_Title1)+(nA+1)+")";
							
							showNotificationIcon(strName+": "+strD,getString(R.string.msgNotfiication_Updated_Text2)+" "+strTime_msg,2);
						}   		                    		
		                    		
	                    if(m_bTurnOnScreen_TI)
	            			turnOnScreen();
	                    
	                    m_strTILastValue[nA]=strD;
	                    m_strTILastUpdate[nA]=strTime_msg.substring(0,4)+strTime_msg.substring(5,7)+strTime_msg.substring(8,10)+strTime_msg.substring(11,13)+strTime_msg.substring(14,16)+strTime_msg.substring(17,19);
				}
				
				// Only logs the cached values.
				String tmp1="";
				for(int i2=0;i2<m_nDI;i2++)
						tmp1+="DI"+(i2+1)+"="+m_nDILastValue[i2]+(m_strDILastUpdate[i2].equals("20001231125959")?"(null)":"("+m_strDILastUpdate[i2]+")")+", ";
				Log.i(TAG,"Cached DI value: "+tmp1);
				
				tmp1="";
				for(int i2=0;i2<m_nTI;i2++)
						tmp1+="TI"+(i2+1)+"="+m_strTILastValue[i2]+(m_strTILastUpdate[i2].equals("20001231125959")?"(null)":"("+m_strTILastUpdate[i2]+")")+", ";
				Log.i(TAG,"Cached TI value: "+tmp1);
				
		    }else if(!strUniMsg.equals("")&&strUniMsg.contains("<QueryDITI>"))//Set some value, turned on/turned off alert
			{
		    	//Magellan feedback the TI/DI status
		    	boolean bPlayAlarmSoundDI=false;
		    	boolean bPlayAlarmSoundTI=false;
		    	
					// For each configured input, the reply holds DIn/TIn (1-based) and
					// LastUpdateDIn/LastUpdateTIn as 14-digit timestamps. An input missing from
					// the reply is skipped.
					Log.i(TAG,"m_nDI="+m_nDI+", m_bDifferentConnection="+m_bDifferentConnection);
					
					//DI
					for(int i1=0;i1<m_nDI;i1++)
					{
						String strValue=getXmlValue(strUniMsg, "DI"+(i1+1));
						
						Log.i(TAG,"DI"+(i1+1)+"="+strValue);
						if(!strValue.equals(""))			//Muse is feeding DI/TI value, we will compare it with local value
						{												
							String strLastUpdate=getXmlValue(strUniMsg, "LastUpdateDI"+(i1+1));
							
							// Rebuilds "yyyy-MM-dd HH:mm:ss" from the 14-digit stamp for the
							// notification text. For example, "20101117222525" becomes "2010-11-17
							// 22:25:25".
							String strTime_msg=strLastUpdate.substring(0,4)+"-"+strLastUpdate.substring(4,6)+"-"+
	        								strLastUpdate.substring(6,8)+" "+strLastUpdate.substring(8,10)+":"+
	        									strLastUpdate.substring(10,12)+":"+ strLastUpdate.substring(12,14);
							
							//compare timestamp
							Log.i(TAG,"LastUpdate in smart phone="+m_strDILastUpdate[i1]+", in MRS="+strLastUpdate);
							// Fixed-width digit strings compare in time order, so a stamp that
							// sorts later than the cached one counts as a change. Equal or older
							// stamps only refresh the cache.
							if(strLastUpdate.compareTo(m_strDILastUpdate[i1])>0) //value has changed
							{							
								Log.i(TAG,"NED value has changed");
								String strName=getMappingName_DI(i1);
								if(strName.equals(""))
									strName=getString(R.string.msgNotfiication_Triggered_Title1)+(i1+1);
								else
									strName+="("+getString(R.string.msgNotfiication_Triggered_Title1)+(i1+1)+")";
								
								if(strValue.equals("0")) //turn off
				            	{										
			                    	//turn off
									m_nDiOnSec[i1]=-1;
		            	
                					intent1.putExtra("MNS_P1", "imgDI"+(i1+1)+"_off");
                					sendBroadcast(intent1);
			                    	
									// On the first reply after a new connection, the icons are
									// updated but no sound, notification or wake-up is produced.
									if(m_bDifferentConnection)
									{
										//if it is first initialization, DON'T PROCESS MRS FEEDBACK
										bPlayAlarmSoundDI=false;	//DON'T play alarm sound when this is first initialization
									}else{												
										bPlayAlarmSoundDI=true;

										if(m_bSBN_DI)
										{
											showNotificationIcon(strName+" "+getString(R.string.msgNotfiication_Changed_Title2),getString(R.string.msgNotfiication_Changed_Text2b),2);
										}
									}
			                    	
				            	}else if(strValue.equals("1"))//turn on
				            	{
			                    	//turn on
				            		m_nDiOnSec[i1]=0;
				            		
				            		intent1.putExtra("MNS_P1", "imgDI"+(i1+1)+"_on");
		                    		sendBroadcast(intent1);
		                    		
									if(m_bDifferentConnection)
									{
										//if it is first initialization, DON'T PROCESS MRS FEEDBACK
										bPlayAlarmSoundDI=false;
									}else{
										bPlayAlarmSoundDI=true;

										if(m_bSBN_DI)
										{
											showNotificationIcon(strName+" "+getString(R.string.msgNotfiication_Changed_Title2),getString(R.string.msgNotfiication_Changed_Text2a)+" "+strTime_msg,2);
										}
										
										if(m_bTurnOnScreen_DI)
			            					turnOnScreen();
									}
				            	}										
							} //if(value!=local value)
							
							// The cache is updated for every reported input, changed or not.
							m_nDILastValue[i1]=Integer.parseInt(strValue);							
							m_strDILastUpdate[i1]=strLastUpdate;
						}
					}
					
					//TI
					for(int i1=0;i1<m_nTI;i1++)
					{
						String strValue=getXmlValue(strUniMsg, "TI"+(i1+1));
						
						Log.i(TAG,"TI"+(i1+1)+"="+strValue);
						if(!strValue.equals(""))			//Muse is feeding DI/TI value, we will compare it with local value
						{												
							String strLastUpdate=getXmlValue(strUniMsg, "LastUpdateTI"+(i1+1));
							
							String strTime_msg=strLastUpdate.substring(0,4)+"-"+strLastUpdate.substring(4,6)+"-"+
	        								strLastUpdate.substring(6,8)+" "+strLastUpdate.substring(8,10)+":"+
	        									strLastUpdate.substring(10,12)+":"+ strLastUpdate.substring(12,14);
							
							//compare timestamp
							Log.i(TAG,"LastUpdate in smart phone="+m_strTILastUpdate[i1]+", in MRS="+strLastUpdate);
							if(strLastUpdate.compareTo(m_strTILastUpdate[i1])>0) //value has changed
							{							
								Log.i(TAG,"NEW value has changed");
								
								String strName=getMappingName_TI(i1);
								if(strName.equals(""))
									strName=getString(R.string.msgNotfiication_Updated_Title1)+(i1+1);
								else
									strName+="("+getString(R.string.msgNotfiication_Updated_Title1)+(i1+1)+")";
								
								intent1.putExtra("MNS_P1", "TI_update");
								// Sends the 0-based index, the same base the alarm path uses.
								intent1.putExtra("MNS_P2", i1+"");
								intent1.putExtra("MNS_P3", strValue);
								sendBroadcast(intent1);
								
								if(m_bDifferentConnection)
								{
									//if it is first initialization, DON'T PROCESS MRS FEEDBACK, NO NOTIFICATION UPDATE
									bPlayAlarmSoundTI=false;
								}else{
									bPlayAlarmSoundTI=true;

									if(m_bSBN_TI)
									{
										showNotificationIcon(strName+" "+getString(R.string.msgNotfiication_Updated_Title1),getString(R.string.msgNotfiication_Updated_Text2)+" "+strTime_msg,2);
									}
									
									if(m_bTurnOnScreen_TI)
		            					turnOnScreen();
								}
							} //if(value!=local value)
							
							m_strTILastValue[i1]=strValue;							
							m_strTILastUpdate[i1]=strLastUpdate;
						}
					}
					
					// At most one sound plays per reply, and a DI change takes precedence over a
					// TI change.
					if(bPlayAlarmSoundDI)
						playAlarm(m_nSound_DI);
					else if(bPlayAlarmSoundTI)
						playAlarm(m_nSound_TI);
					
					String tmp1="";
					for(int i2=0;i2<m_nDI;i2++)
							tmp1+="DI"+(i2+1)+"="+m_nDILastValue[i2]+(m_strDILastUpdate[i2].equals("20001231125959")?"(null)":"("+m_strDILastUpdate[i2]+")")+", ";
					Log.i(TAG,"MRS cached DI value: "+tmp1);
					
					tmp1="";
					for(int i2=0;i2<m_nTI;i2++)
							tmp1+="TI"+(i2+1)+"="+m_strTILastValue[i2]+"("+(m_strTILastUpdate[i2].equals("20001231125959")?"(null)":"("+m_strTILastUpdate[i2]+")")+", ";
					Log.i(TAG,"MRS cached TI value: "+tmp1);
					
					Log.i(TAG,"TI1=["+m_strTILastValue[0]+"]");
					Log.i(TAG,"");
					Log.i(TAG,"LastUpdate="+m_strTILastUpdate[0]);
				
				// From here on, changes in later query replies produce sounds and notifications.
				m_bDifferentConnection=false;				
		 	}
		 }//if(!m_bLogin)
		 
		return true;
	}
		 
	 /**
	  * Sends a text output value for port v_nPort only when logged in, and returns "" otherwise.
	  * For port 2 and text "25" the description is "[STD]|T=TO|C=W|A=2|L=2|DA=25", where L is the
	  * text length.
	  */
	 public String sendTO(final int v_nPort, final String v_strIn)
	 {
		 final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		 String strTime=sdf.format(new java.util.Date());
		 String strMsg="";
		 
		if(m_bLogin)
    	{
			// Tag, name, type and value are left empty. Only the description and the current local
			// time are filled.
			strMsg=String.format(UNIMSG_EME,
        			"Muse Client APP",
        			 "",
        			 "",        			 
        			 "",
        			 "[STD]|T=TO|C=W|A="+Integer.toString(v_nPort)+"|L="+v_strIn.length()+"|DA="+v_strIn,         			 	        			 
        			 strTime,
        			 "");
						
        	Log.i(TAG,"SendTO(),"+strMsg);
        	
        	final byte[] aByteMsg = strMsg.getBytes();
        	
        	networktask1.SendMessage(aByteMsg);            	    		
    	}
		 
		return strMsg;
	 }
	 
	 /**
	  * Sends a digital output command when logged in: DA=1 for on and DA=0 for off, always with
	  * L=1. Returns the message sent, or "" when not logged in.
	  */
	 public String sendDO(final int v_nPort, final boolean v_bOn)
	 {
		 final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		 String strTime=sdf.format(new java.util.Date());
		 String strMsg="";
		 
		 Log.e(TAG, "sendDO - v_nPort="+v_nPort+", v_bOn="+v_bOn);
		 
		if(m_bLogin)
    	{
			if(v_bOn)
				strMsg=String.format(UNIMSG_EME,
        			"Muse Client APP",
        			 "",
        			 "",        			 
        			 "",
        			 "[STD]|T=DO|C=W|A="+Integer.toString(v_nPort)+"|L=1|DA=1",         			 	        			 
        			 strTime,
        			 "");
			else
				strMsg=String.format(UNIMSG_EME,
	        			"Muse Client APP",
	        			 "",
	        			 "",        			 
	        			 "",
	        			 "[STD]|T=DO|C=W|A="+Integer.toString(v_nPort)+"|L=1|DA=0",         			 	        			 
	        			 strTime,
	        			 "");
			
        	Log.i(TAG,"SendDO, "+strMsg);
        	
        	final byte[] aByteMsg = strMsg.getBytes();
        	
        	if(networktask1==null)
        	{
        		Log.e(TAG,"networktask1=null");
        	}
        	networktask1.SendMessage(aByteMsg);
	    }
		Log.e(TAG, "sendDO - done");
		return strMsg;
	 }
	 
	 /**
	  * Binder for clients in the same process. getService returns the running service, so callers
	  * can use connect_muse, sendDO and the other public methods directly.
	  */
	 class MuseNetworkBinder extends Binder {
		  MuseNetworkService1 getService() {
			    return MuseNetworkService1.this;
			  }
	 }
}
