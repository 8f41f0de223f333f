/*
 * Shows the signed-in member's pending invitations from a SOAP web service and lets the user
 * accept or refuse each one. onCreate reads the stored ID from shared preferences and loads the
 * list only when a network is up and the ID is non-empty; the refresh button repeats those checks.
 * Every web call goes through webServiceRequest on a background thread, and its result bundle is
 * applied on the UI thread. The accept and refuse listeners pass the chosen roleOid to
 * webServiceRequest through the shared m_selectItem field, set and used under a lock on the
 * activity.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class s90_accept_friend extends Activity{

	/**
	 * -1 means no orientation has been chosen yet; the first configuration change stores one
	 * ActivityInfo constant and every later change reapplies it.
	 */
	private int m_nOrientation = -1;

	private Button m_butBack1, m_butBack2, m_butRefresh;

	private ListView inviteListView;

	/**
	 * Rows shown by the adapter; each search rebuilds it on the UI thread, and the accept and
	 * refuse listeners scan it to find the clicked row's item.
	 */
	private List<InviteItem> inviteMemberList = new ArrayList<InviteItem>();
	
	/**
	 * Stored ID read in onCreate; when it is empty no search is run, and refresh shows the
	 * nothing-to-accept dialog instead.
	 */
	private String m_strHermesID = "";
	/**
	 * Set by checkNetwork to "na", "WiFi" or "3G"; "na" stops any search.
	 */
	private String m_strNetworkType = "na";
	private SharedPreferences m_share;
	/**
	 * roleOid sent by accept and refuse requests; it is written and read inside one block locked
	 * on the activity, so one thread's value is not replaced before its request is built.
	 */
	private String m_selectItem;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Chooses the opposite of the current orientation once: landscape stores portrait and
		// portrait stores landscape; any other value leaves -1, which equals
		// SCREEN_ORIENTATION_UNSPECIFIED.
		if (m_nOrientation == -1) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} 
		this.setRequestedOrientation(m_nOrientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s90_accept_friend);

		// Permits all operations under this thread's StrictMode policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		m_share = getSharedPreferences("MuseClient_Pref", 0);
		m_strHermesID = m_share.getString("HERMESID", "");
		
		// get resources
		m_butBack1 = (Button) findViewById(R.id.butBack1);
		m_butBack1.setOnClickListener(ButtonClickListener);
		m_butBack2 = (Button) findViewById(R.id.butBack2);
		m_butBack2.setOnClickListener(ButtonClickListener);
		m_butRefresh = (Button) findViewById(R.id.butRefresh);
		m_butRefresh.setOnClickListener(ButtonClickListener);
		inviteListView = (ListView)findViewById(R.id.listHermesDDS);
		inviteListView.setDividerHeight(0);

		// The first load runs only when a connection exists and an ID is stored; otherwise the
		// list stays empty until refresh.
		checkNetwork();
		if(!m_strNetworkType.equals("na"))
		{			
			if(!m_strHermesID.equals(""))
			{
			search_invitation_list();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Fetches invitations off the UI thread and rebuilds the list on it; each call installs a new
	 * adapter wired to the shared accept and refuse listeners.
	 */
	private void search_invitation_list(){
		
		final WebServicesApi api = new WebServicesApi(this, "Member_Invite_List");		
		
		new Thread() {
			public void run() {
				final Bundle bundle = webServiceRequest(api);
				runOnUiThread(new Runnable() {
					public void run() {
						int memberCount  = bundle.getInt("memberCount");
		
        				Log.d("", "errorCode ? "+ bundle.getString("errorCode"));
        
        				// Result codes containing "I" count as success; any other code, such as
        				// "E00004" from a failed call, forces the count to 0 so the list is
        				// cleared.
        				memberCount = (bundle.getString("errorCode").indexOf("I")!=-1)?memberCount:0;

						inviteMemberList.clear();
		
						for(int k=0; k<memberCount; k++)
						{			
							// Each member is a nested bundle keyed "member0", "member1" and so on
							// up to memberCount-1; oid must parse as an integer or Integer.valueOf
							// throws.
							Bundle data = bundle.getBundle("member"+String.valueOf(k));	
			
							Log.d("", data.getString("oid"));
							Log.d("", data.getString("roleId"));
							Log.d("", data.getString("nickName"));
			
							InviteItem invite = new InviteItem(data.getString("nickName") ,data.getString("roleId"),
									Integer.valueOf(data.getString("oid")));
							inviteMemberList.add(invite);
						}

						InviteList_Adapter inviteAdapter = new InviteList_Adapter(s90_accept_friend.this, R.layout.item_invite, inviteMemberList, acceptListener,refuseListener); 
						inviteListView.setAdapter(inviteAdapter);
					}
				});
			}
		}.start();
	}
	/**
	 * Builds and sends one SOAP call named after the API, blocking the calling thread, and returns
	 * the parsed bundle, or a bundle holding only errorCode "E00004" when no usable body came
	 * back.
	 */
	private Bundle webServiceRequest(WebServicesApi webServiceApi)
	{
		Bundle bundle = new Bundle();
		String webMethName = webServiceApi.getAPIName();
		String namespace = "http://ap.service.example";
		
		SoapObject request = new SoapObject(namespace, webMethName);		
		
		// The list call sends no parameters; accept and refuse both send roleOid taken from
		// m_selectItem, so callers must set that field first.
		if (webServiceApi.getAPIName().equals("Member_Invite_List")) {
						
			request.addProperty(webServiceApi.setProperty(null));
		}
		else if (webServiceApi.getAPIName().equals("Member_Invite_Accept")) {
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("roleOid", m_selectItem);
					
			request.addProperty(webServiceApi.setProperty(parameters));
		}
		else if (webServiceApi.getAPIName().equals("Member_Invite_Refuse")) {
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("roleOid", m_selectItem);
					
			request.addProperty(webServiceApi.setProperty(parameters));
		}
		// SOAP 1.1 envelope with .NET-style encoding, implicit types and no extra type adornments.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);		
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE("http://ap.service.example/Service_Process.asmx");

		try {			
			Log.i("s90","檢查 api.NAMESPACE ="+namespace+"/"+webServiceApi.getAPIName());
			// The SOAP action is the namespace and the method name joined by a slash.
			String SOAP_ACTION = namespace + "/" + webServiceApi.getAPIName();
			androidHttpTransport.call(SOAP_ACTION, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// A fault body or a missing body is not a SoapObject, so it also yields E00004.
		SoapObject result = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		Log.i("","WebServices result=" + result);
		if (result == null) {
			bundle.putString("errorCode", "E00004");
		} else {
			bundle = webServiceApi.parseFromSOAP(webServiceApi.getAPIName(),
					result);
		}
		
		return bundle;
	}
	
	
	private OnClickListener ButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			
			// Both back buttons close the activity; refresh rechecks the network and reports why
			// it cannot search before it searches.
			if (v == m_butBack1 || v == m_butBack2) {
				finish();
			}else if (v == m_butRefresh) {
				
				checkNetwork();
				if(m_strNetworkType.equals("na"))
				{
					showAlertDialog(getString(R.string.lblNetworkIsNATitle), getString(R.string.lblNetworkIsNAMessage));
				}
				else if(m_strHermesID.equals("")){
					showAlertDialog(getString(R.string.lblTitleNothingToAccept), getString(R.string.lblMessageNothingToAccept));
				}
				else {
					
					
				search_invitation_list();
				
				}
			}			
			
		}//onClick
	};//ButtonClickListener
	
	private OnClickListener acceptListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
                // Each button's tag is expected to hold its row holder; the row's email text
                // selects the matching items in inviteMemberList, and each match sends its own
                // accept request.
                InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder) v.getTag();
                TextView txtName = holder.name;
                TextView txtEmail = holder.email;
                Button buttonAccept = holder.accept;
                Button buttonRefuse = holder.refuse;
        		

                for (InviteItem friendData : inviteMemberList) {
								
                    if (holder.email.getText().equals(friendData.getEmail())) {
                    	
						
						new Thread() {
							public void run() {
								final Bundle bundle;
								// Setting m_selectItem and sending the request under one lock
								// keeps concurrent accept or refuse threads from mixing up roleOid
								// values; the lock is held for the whole network call.
								synchronized (s90_accept_friend.this) {
            						m_selectItem = String.valueOf(friendData.getID());
            						WebServicesApi api = new WebServicesApi(s90_accept_friend.this, "Member_Invite_Accept");
            						bundle = webServiceRequest(api);
								}
								runOnUiThread(new Runnable() {
									public void run() {
						
										// Success (a code containing "I") greys the row and
										// disables both buttons so the invitation cannot be
										// answered twice; any other code shows the mapped error
										// text.
										if( bundle.getString("errorCode").lastIndexOf("I") != -1){
											txtName.setTextColor(getResources().getColor(android.R.color.darker_gray));
	                        				txtEmail.setTextColor(getResources().getColor(android.R.color.darker_gray));
	                        				buttonAccept.setEnabled(false);
	                        				buttonRefuse.setEnabled(false);
	                        				Toast.makeText(s90_accept_friend.this, getString(R.string.lblMsg_Accepted), Toast.LENGTH_SHORT).show();
										}
										else
										{
							
											new AlertDialog.Builder(s90_accept_friend.this).setTitle(getString(R.string.app_name))
											.setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this,bundle.getString("errorCode")))
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setPositiveButton(getString(android.R.string.ok), null).show();
							
										}	
									}
								});
							}
						}.start();
                    }
                }
            }
    };//acceptListener 
    
    private OnClickListener refuseListener = new OnClickListener() {
    	
        @Override
        public void onClick(View v) {
        	
                // Same lookup and flow as acceptListener, but sends Member_Invite_Refuse and shows
                // the refused message on success.
                InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder) v.getTag();
                TextView txtName = holder.name;
                TextView txtEmail = holder.email;
                Button buttonAccept = holder.accept;
                Button buttonRefuse = holder.refuse;
        		


                for (InviteItem friendData : inviteMemberList) {
								
                    if (holder.email.getText().equals(friendData.getEmail())) {
                    	
						
						new Thread() {
							public void run() {
								final Bundle bundle;
								synchronized (s90_accept_friend.this) {
            						m_selectItem = String.valueOf(friendData.getID());
            						WebServicesApi api = new WebServicesApi(s90_accept_friend.this, "Member_Invite_Refuse");
            						bundle = webServiceRequest(api);
								}
								runOnUiThread(new Runnable() {
									public void run() {

						
										if( bundle.getString("errorCode").lastIndexOf("I") != -1){
											txtName.setTextColor(getResources().getColor(android.R.color.darker_gray));
	                        				txtEmail.setTextColor(getResources().getColor(android.R.color.darker_gray));
	                        				buttonAccept.setEnabled(false);
	                        				buttonRefuse.setEnabled(false);
	                        				Toast.makeText(s90_accept_friend.this, getString(R.string.lblMsg_Refused), Toast.LENGTH_SHORT).show();
										}
										else
										{
							
											new AlertDialog.Builder(s90_accept_friend.this).setTitle(getString(R.string.app_name))
											.setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this,bundle.getString("errorCode")))
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setPositiveButton(getString(android.R.string.ok), null).show();
							
										}	
									}
								});
							}
						}.start();
                    }
                }
            }
    }; //refuseListener 

	/**
	 * Any connected network other than WiFi, not only a mobile one, is recorded as "3G"; no active
	 * network or no connection gives "na".
	 */
	private void checkNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		
		if (networkInfo == null || !networkInfo.isConnected()) {
			m_strNetworkType = "na";
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			m_strNetworkType = "WiFi";	
		} else {
			m_strNetworkType = "3G";								
		}
	}		
	
	/**
	 * Shared warning dialog whose fixed "OK" button only dismisses it.
	 */
	private void showAlertDialog(String Title, String message){
		new AlertDialog.Builder(s90_accept_friend.this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("OK",null)
		.show();		
	}	
};//Activity
