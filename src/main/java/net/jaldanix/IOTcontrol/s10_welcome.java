/*
 * A launcher-style welcome screen that decides whether to skip straight past itself or show login,
 * register and bypass buttons. onCreate reads the "Action" extra and the UsageCount and
 * LastActivity values in the MuseClient_Pref file to reset stored credentials or forward a
 * returning user. onResume records this screen as LastActivity and stores the device's current
 * IPv4 address in the shared credential store. Button clicks check connectivity through
 * checkNetwork before moving to the login or Google sign-in screens. The class also holds helpers
 * for calling Google user-info and profile endpoints, building error JSON and finding local IPv4
 * addresses.
 */
package net.jaldanix.IOTcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Pattern;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class s10_welcome extends Activity {
	public String TAG = s10_welcome.class.getSimpleName();
	WebView webview;
	static final int HTTP_RESPONSE_503 = 503;
	/**
	 * -1 means no orientation has been locked yet; onConfigurationChanged replaces it once with a
	 * fixed ActivityInfo orientation constant.
	 */
	private int m_nOrientation=-1;
	/**
	 * Named preferences file holding UsageCount, LastActivity and the HERMESID/HERMESPWD pair,
	 * kept apart from the default preferences that back the credential store.
	 */
	private String SETTING_PREF = "MuseClient_Pref";
	private String m_strAction = "";
	private String m_strGoogleAccount = "";
	 Context mContext;    
	/**
	 * Static reference to the most recently created instance, reassigned on every onCreate.
	 */
	static Activity g_ps10_welcome;
	private Tracker m_tracker=null;
	 private double m_dSampleRate=100.0;
	private SharedPreferences prefs;
	private TextView m_lblMsg;
	private Button m_butLoginHermesDDS,m_butRegisterHermesDDS,m_butBypass;
	private Person profile;  
	/**
	 * Written only by checkNetwork as "na", "WiFi" or "3G" and read right after each call in the
	 * click listener.
	 */
	private String m_strNetworkType;
	/**
	 * Created lazily on the first GetWifiIP call and reused afterwards.
	 */
	private WifiManager m_pWifiManager=null;
	/**
	 * Runs tracking and routing before any view wiring, and wires the buttons only after the
	 * routing step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s10_welcome);
		g_ps10_welcome = this;
		Log.i(TAG, "onCreate()");
		
		
		Intent myIntent = getIntent(); // gets the previously created intent
		Uri mydata = myIntent.getData();

		// Get an Analytics tracker
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getInstance().activityStart(s10_welcome.this);
		m_tracker = EasyTracker.getTracker();
		m_tracker.setSampleRate(m_dSampleRate);
		
		 // A utm_source parameter takes priority: the campaign is set from the URI path, and the
		 // referrer parameter is consulted only when utm_source is absent.
		 if (mydata != null)   
	        {   
	                 String tracking = mydata.getQueryParameter("utm_source");   
	                   
	                 if (tracking != null)   
	                 {   
	                         EasyTracker.getTracker().setCampaign(mydata.getPath());   
	                 }  
	                 else
	                 {
	                	 String referrer = mydata.getQueryParameter("referrer");   
	                	 if (referrer!=null)
	                	{ 
	                		 EasyTracker.getTracker().setReferrer(referrer);
	                	 }
	                 }
	        }
		 
		// Default preferences back SharedPreferencesCredentialStore, while usage data lives in the
		// separate MuseClient_Pref file.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferencesCredentialStore m_SharedPreferencesCredentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
        
		Bundle extras = getIntent().getExtras();
		// Missing extras or a missing key both yield "", so the Reset check below never sees null.
		m_strAction = extras == null ? "" : extras.getString("Action", "");
		// 讀UsageCount
		SharedPreferences share = getSharedPreferences(SETTING_PREF, 0);
		int nUsageCount = share.getInt("UsageCount", 0); // 讀使用次數
		 		
		 
		
		// Defaults to "MuseClientActivity" when nothing has been stored. Because onResume writes
		// "s10_welcome", a user whose last screen was this one is sent to MuseClient.
		String strLastActivity = share.getString("LastActivity", "MuseClientActivity");
		Log.i("", "strLastActivity=" + strLastActivity);
		Log.i("S10", "檢查m_strAction=" + m_strAction);
		// Reset takes precedence over the usage count, and it also sets UsageCount back to 0, so
		// the next launch is treated as a first visit.
		if (m_strAction.equals("Reset")) {
			// 清除AccountInfo
			Log.i("", "s10=Reset");
			m_SharedPreferencesCredentialStore.clearAccountInfo();
			SharedPreferences settings = getSharedPreferences(SETTING_PREF, 0);
			settings.edit().putString("HERMESID", "").putString("HERMESPWD", "").putInt("UsageCount", 0).commit();
		} else if (nUsageCount > 0) {
			Log.i("", "s10=Revisit");
			// Only "MainActivity" routes to device selection; every other stored value, including
			// the default, routes to MuseClient, both with Action "Revisit".
			if (strLastActivity.equals("MainActivity")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Action", "Revisit");
				intent.putExtras(bundle);
				intent.setClass(this, s80_choose_device.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Action", "Revisit");
				intent.putExtras(bundle);
				intent.setClass(this, MuseClient.class);
				startActivity(intent);
			}
			// finish() does not return, so the view and listener setup below still runs on this
			// instance.
			finish();
		} else {
			Log.i("", "s10=(other)");
		}
		m_lblMsg = (TextView) findViewById(R.id.lblMsg);
		
		m_butLoginHermesDDS = (Button) findViewById(R.id.butLoginHermesDDS);
		m_butLoginHermesDDS.setOnClickListener(ButtonClickListener);
		
		m_butRegisterHermesDDS = (Button) findViewById(R.id.butRegisterHermesDDS);
		m_butRegisterHermesDDS.setOnClickListener(ButtonClickListener);
		
		m_butBypass= (Button) findViewById(R.id.butBypass);
		m_butBypass.setOnClickListener(ButtonClickListener);
		
		mContext = getApplicationContext();   
		
		m_strGoogleAccount = m_SharedPreferencesCredentialStore.getGoogleEmail();
		Log.i(TAG, "m_strGoogleAccount="+m_strGoogleAccount);
		// An empty stored email triggers a scan of device accounts. The first account whose name
		// matches the email pattern and whose type is "com.google" is used, and the value stays ""
		// if none match.
		if  (m_strGoogleAccount.equals("")){
		// Fall back to the first Google account on the device
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		        for (Account account : accounts) {
		            if (emailPattern.matcher(account.name).matches() && account.type.equals("com.google")) {
		            	m_strGoogleAccount = account.name;
		                break;
		            }
		        }
		}
		
		Log.i(TAG, "m_strGoogleAccount="+m_strGoogleAccount);
		    // Lifts all StrictMode thread checks, so blocking network calls like those in
		    // fetchGoogleEmail can run on the main thread.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
		    
	}

	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	public void onResume() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, 0);
		settings.edit().putString("LastActivity", "s10_welcome").commit();
		
		SharedPreferencesCredentialStore m_SharedPreferencesCredentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		 String szWifiIP = GetWifiIP();
		 if ( szWifiIP.compareTo("")!=0 && szWifiIP.compareTo("0.0.0.0")!=0 ){
              m_SharedPreferencesCredentialStore.setclientIp(szWifiIP);
			  }
		 String szEthernetIP = GetEthenetIP();
		 if ( szEthernetIP.compareTo("")!=0 && szEthernetIP.compareTo("0.0.0.0")!=0 ){
			 if ( !szEthernetIP.equalsIgnoreCase(szWifiIP) ){
				 m_SharedPreferencesCredentialStore.setclientIp(szEthernetIP);
			 }
			 
		 }

		super.onResume();
		Log.i(TAG, "onResume");
	}
	
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		 
	}

	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	
	}

	public void onRestart() {
		super.onRestart();
		Log.i(TAG, "onReStart");
	}

	public void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "onDestroy");
	}
	
	
  
  //檢查Network通不通   
  private void checkNetwork()    
  {    
          // Only an active, connected network counts. Wi-Fi is labelled "WiFi" and every other
          // connected type, mobile or not, is labelled "3G".
          ConnectivityManager cm = (ConnectivityManager)    
          getSystemService(Context.CONNECTIVITY_SERVICE);    
          
          NetworkInfo info = cm.getActiveNetworkInfo();    
          if ( info==null || (  !info.isConnected() ) )   
          {    
              m_strNetworkType="na";    
          }    
          else if(info.getType() == ConnectivityManager.TYPE_WIFI)    
          {    
                  m_strNetworkType="WiFi";    
                  
          }else    
          {    
                  m_strNetworkType="3G";    
          } 
       
  }  

	
  /**
   * Rebuilds an authorized Google+ client from the access and refresh tokens held in the
   * credential store and fetches the signed-in user's Person into profile. Any failure, including
   * no stored tokens, is printed and leaves profile unchanged.
   */
  private void retrieveProfile() {
	    try {
	    	
	      JsonFactory jsonFactory = new JacksonFactory();
	      HttpTransport transport = new NetHttpTransport();
	      SharedPreferencesCredentialStore m_SharedPreferencesCredentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
	      AccessTokenResponse m_AccessTokenResponse = m_SharedPreferencesCredentialStore.read();
	      GoogleAccessProtectedResource m_GoogleAccessProtectedResource = new GoogleAccessProtectedResource(m_AccessTokenResponse.accessToken, transport,
            jsonFactory, "YOUR_CLIENT_ID.apps.googleusercontent.com", "", m_AccessTokenResponse.refreshToken);
	      
	      Plus.Builder b = Plus.builder(transport, jsonFactory);
	      b.setApplicationName("eLookMobileViewer/1.2");
	      b.setHttpRequestInitializer(m_GoogleAccessProtectedResource);
	      Plus plus = b.build();
 	      profile = plus.people().get("me").execute();
	      
	    } catch (Exception ex) {
	      ex.printStackTrace();
	      
	    }
	  }
 
 
/**
 * Synchronously calls the OAuth2 userinfo endpoint with the given token and stores the returned
 * email and verified flag in the credential store. A non-200 status does nothing. The JSON built
 * by genError in the error paths is not kept.
 */
private void fetchGoogleEmail(String token)
{
	 HttpResponse response;
     HttpEntity entity;
     String jsonstr = "";
     InputStream instream=null;
     JSONObject jsongetEmail;
     String gpUrl ="https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token="+token;
   
     
     SharedPreferencesCredentialStore m_SharedPreferencesCredentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
     HttpClient httpClient = new DefaultHttpClient();
     HttpGet httpGet = new HttpGet(gpUrl);

     try {
    	  
          response = httpClient.execute(httpGet);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
       	  
               entity = response.getEntity();

               if (entity != null) {
                    instream = entity.getContent();
                    jsonstr = s10_welcome.convertStreamToString(instream);
                    Log.e("jsonstr======", "" + jsonstr);
                    instream.close();

                    try {
                    	jsongetEmail = new JSONObject(jsonstr);
                        
                          // The email is saved before verified_email is read, so a response
                          // missing verified_email still stores the email (the JSONException is
                          // caught below).
                          m_SharedPreferencesCredentialStore.setGoogleEmail(jsongetEmail.getString("email"));
                          // Only the exact strings "true" and "false" change the stored verified
                          // flag; any other value leaves it as it was.
                          if (jsongetEmail.getString("verified_email").equals("true")){
                        	  m_SharedPreferencesCredentialStore.setVerified(true);
                          }
                          else if (jsongetEmail.getString("verified_email").equals("false")){
                        	  m_SharedPreferencesCredentialStore.setVerified(false);
                          }
                          
                          
                    } catch (JSONException e) {
                          e.printStackTrace();
                    }

               } else {
            	   	genError(response.getStatusLine().getStatusCode(),response.getStatusLine().toString());
                   
               }
          }

     } catch (ClientProtocolException e) {
          // Each failure type is mapped to a 503-coded error object. genError can itself throw
          // JSONException, which is why every call is wrapped again.
          try {
        	  genError(HTTP_RESPONSE_503,"Exception: ClientProtocolException");
          } catch (JSONException e1) {
               e1.printStackTrace();
          }
     } catch (IOException e) {
          try {
        	  genError(HTTP_RESPONSE_503,"Exception:IOException");
          } catch (JSONException e1) {
               e1.printStackTrace();
          }
     } catch (JSONException e) {
          try {
        	  genError(HTTP_RESPONSE_503,"Exception:JSONException");
          } catch (JSONException e1) {
               e1.printStackTrace();
          }
     } catch (Exception e) {
          try {
        	  genError(HTTP_RESPONSE_503, "Exception: Exception " + e.toString());
          } catch (JSONException e1) {
               e1.printStackTrace();
          }
     } finally {
          // Aborting in finally releases the connection whether the request succeeded, returned
          // non-200 or threw.
          httpGet.abort();
     }
}

/**
 * Builds an {error:{code,message}} object by string concatenation. For example, 503 and
 * "Exception:IOException" give code "503" and that message. A message containing a double quote
 * can break parsing and throw JSONException.
 */
public static JSONObject genError(Integer code, String message) throws JSONException
 {
  
   String msg = "{error: {code: \"" + code.toString() + "\", message: \"" + message
   + "\"}}";
   return new JSONObject(msg);
 }


/**
 * Reads the whole stream line by line and closes it in all cases. On an IOException it returns
 * whatever was read before the failure.
 */
public static String convertStreamToString(InputStream is) {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();
	 String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // readLine strips line endings, so "\n" is appended to every line, including the
	            // last. The input "a\r\nb" comes back as "a\nb\n".
	            sb.append(line + "\n");
	        }
	        } catch (IOException e) {
	        e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	                } catch (IOException e) {
	                e.printStackTrace();
	                }
	            }
	return sb.toString();
	}

 /**
  * Opens the register screen with the given Google email, an empty HermesDDSID and Action
  * "Register_Account".
  */
 private void dispatchAccount(String email)
 {
	 Bundle bundle = new Bundle();
	   Intent intent;
	   intent = new Intent();
		intent.setClass(s10_welcome.this, s50_register_hermesdds.class);
		bundle.putString("Action", "Register_Account");
		bundle.putString("HermesDDSID", "");
		bundle.putString("GoogleMail", email);
		intent.putExtras(bundle);
		startActivity(intent);
 }
 
 
 //AlertDialog 
 private void showAlertDialog(String Title,String message)
 {
	 // A null listener on OK just dismisses the dialog.
	 new AlertDialog.Builder(this)
	   .setTitle(Title)
	   .setMessage(message)
	   .setIcon(android.R.drawable.ic_dialog_alert)      
	   .setPositiveButton("OK", null) 
	   .show();
 }
 
 
 /**
  * One listener serves all three buttons and tells them apart by comparing the clicked view with
  * the stored button references.
  */
 private View.OnClickListener ButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			// The login and register paths refresh m_strNetworkType first and show the no-network
			// dialog instead of navigating when it is "na".
			if (v == m_butLoginHermesDDS) {
				checkNetwork();
				if ( m_strNetworkType.equals("na") ) {
				      showAlertDialog(getString(R.string.lblNetworkIsNATitle),getString(R.string.lblNetworkIsNAMessage));
			    }
			    else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Action", "");
					// The Google account found in onCreate is passed as the HermesDDSID, and it
					// may be "".
					bundle.putString("HermesDDSID", m_strGoogleAccount);
					intent.putExtras(bundle);
					intent.setClass(s10_welcome.this, s20_login_hermesdds.class);
					startActivity(intent);	
			  }
			} else if (v == m_butRegisterHermesDDS) {
				checkNetwork();
				if ( m_strNetworkType.equals("na") ) {
				      showAlertDialog(getString(R.string.lblNetworkIsNATitle),getString(R.string.lblNetworkIsNAMessage));
			    }
			    else {
					startActivity(new Intent(s10_welcome.this, s30_google_login.class));
			    }
			} else if (v == m_butBypass) {
				
				// Bypass needs no network. It clears stored account info and opens device
				// selection with Action "JustInstalled" and empty credentials.
				SharedPreferencesCredentialStore m_SharedPreferencesCredentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
				 m_SharedPreferencesCredentialStore.clearAccountInfo();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Action", "JustInstalled");
				bundle.putString("HermesDDSID", "");
			    bundle.putString("HermesDDSPWD", "");
				intent.putExtras(bundle);
				intent.setClass(s10_welcome.this, s80_choose_device.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from device selection
				// does not return here.
				finish();
			}
			
		}
	};
	
	/**
	 * Only the first configuration change picks a lock. Later changes reapply the same value, so
	 * the orientation stays fixed from then on.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);

	    // On the first change, lock to the orientation opposite the new one
	    if(m_nOrientation == -1) {
		// The lock is the opposite of the orientation just reached: arriving in landscape locks to
		// portrait. If the first change is neither, m_nOrientation stays -1
		// (SCREEN_ORIENTATION_UNSPECIFIED) and the next change tries again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		else if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
		    m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	    }

	    setRequestedOrientation(m_nOrientation);
	}
	
	
	
	
	/**
	 * Formats the Wi-Fi IPv4 address and falls back to scanning interfaces when Wi-Fi reports
	 * none.
	 */
	private String GetWifiIP()
	{
		if ( m_pWifiManager==null ){
			m_pWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		}
	    WifiInfo mwifiInfo = m_pWifiManager.getConnectionInfo();
	    int nIPAddress = mwifiInfo.getIpAddress();
	    
	    // The address is stored with its lowest byte first
	    String szIP = String.format("%d.%d.%d.%d",(nIPAddress & 0xff), (nIPAddress >> 8 & 0xff),(nIPAddress >> 16 & 0xff), (nIPAddress >> 24 & 0xff) );
	    // A zero address means Wi-Fi has no address, so the first non-loopback IPv4 address from
	    // any interface is used instead.
	    if ( szIP.compareTo("0.0.0.0")==0 ){
	    	szIP = getLocalIpV4Address();
	    }
		return szIP;
	
		
	}
	
	 /**
	  * Returns the first non-loopback IPv4 address found across all interfaces, "" when there is
	  * none, and a fixed error text if the interfaces cannot be listed.
	  */
	 private String GetEthenetIP() {
	        String errorText = "ERROR Obtaining IP";
	        
	        try {
	                Enumeration<NetworkInterface> en;
	                en = NetworkInterface.getNetworkInterfaces();
	                
	                
	                while (en.hasMoreElements()) {
	                        NetworkInterface intf = en.nextElement();
	                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                                InetAddress inetAddress = enumIpAddr.nextElement();
	                                // The IPv4 check is applied to the textual form, so IPv6
	                                // addresses are skipped and the scan continues.
	                                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                                	return inetAddress.getHostAddress();
	                                }
	                        }
	                }
	        }
	        catch (SocketException e) {
	                return errorText;
	        }
	        return "";
	}
	
	
	
	/**
	 * Get IPv4 address from first non-localhost interface
	 * @return  address or "0.0.0.0"
	 */
	public String getLocalIpV4Address( ) {
	    try {
	        ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            ArrayList<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress();
	                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                        if (isIPv4)
	                            return sAddr;
	                  
	                }
	            }
	        }
	    } catch (SocketException ex) { 
	        ex.printStackTrace();
	    }
	    // Reached when no interface has a non-loopback IPv4 address or when listing the interfaces
	    // failed.
	    return "0.0.0.0";
	}
	
	
	
}
