/*
 * Signs a user in against the SOAP web service. The ID field is prefilled with an email from the
 * launching intent or, failing that, with a Google account found on the device. Pressing the auth
 * button stores the ID in the shared-preference credential store. A background thread then sends a
 * Member_Device_List call carrying the MD5 of the typed password, and the reply's errorCode is
 * handled back on the UI thread. On I00014 the password is stored, s80_choose_device starts with
 * the ID and password as extras, and this screen closes; any other code is shown as a red message.
 */
package net.jaldanix.IOTcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.jaldanix.SDK.libUniMD5;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class s20_login_hermesdds extends Activity {
	private TextView txtErrorMessage;
	private EditText m_txtHermesDDSID;
    private EditText m_txtHermesDDSPwd;
	private RelativeLayout m_layoutBaseLayout;
	private Button m_butBypass;
	private Button m_butUseHermesDDSAuth;
	private String m_strAction;
	private String m_strHermesDDSID;
	private libUniMD5 m_pMD5;
	private String m_strGoogleMail;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other
	 * screens can reach this activity.
	 */
	static Activity g_ps20_login_hermesdds;
    /**
     * Orientation to lock to; -1 means none has been chosen yet, and onConfigurationChanged fills
     * it on its first call.
     */
    private int m_nOrientation = -1;
    private SharedPreferences		prefs;

    private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (v==m_butUseHermesDDSAuth)
    		{
    			// Only an exactly empty ID is rejected here; spaces count as input, and when the
    			// ID is empty no request is sent.
    			if (m_txtHermesDDSID.getText().toString().equalsIgnoreCase(""))
    			{
    				txtErrorMessage.setVisibility(TextView.VISIBLE);
    				txtErrorMessage.setTextColor(Color.RED);
    				txtErrorMessage.setText(getString(R.string.lblHermesIDblank));
    			}
    			else
    			{
    		    	SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
    		    	// The ID is captured at click time for the extras, while the password field is
    		    	// read again when the reply arrives.
    		    	String form_hermes_id=m_txtHermesDDSID.getText().toString();
    		    	creds.setAccount(m_txtHermesDDSID.getText().toString());
    		    	creds.setNickName(m_txtHermesDDSPwd.getText().toString());
    				final WebServicesApi apiMember_Device_List = new WebServicesApi(s20_login_hermesdds.this, "Member_Device_List");
    				// The SOAP call blocks, so it runs off the UI thread; every view update after
    				// it goes through runOnUiThread.
    				new Thread() {
    					public void run() {
    						final Bundle bundle = webServiceRequest(apiMember_Device_List);
    						runOnUiThread(new Runnable() {
    							public void run() {
    								Log.i("", "bundle.getString(\"errorCode\")="+bundle.getString("errorCode"));
    								// Only I00014 leads on; any other code, including E00004 from
    								// webServiceRequest when no usable reply came back, is turned
    								// into text by ErrorMapping.
    								if (bundle.getString("errorCode").equals("I00014"))
    								{
    			    					// The password reaches the credential store only after the
    			    					// server replied with I00014; the account was already
    			    					// stored before the call.
    			    					creds.setPassword(m_txtHermesDDSPwd.getText().toString());
	    								Intent intent = new Intent();
	    								intent.setClass(s20_login_hermesdds.this, s80_choose_device.class);
	    								Bundle extras = new Bundle();
	    								// The extras hand over the action tag JustInstalled
	    								// together with the ID and the plain password.
	    								extras.putString("Action", "JustInstalled");
	    								extras.putString("HermesDDSID", form_hermes_id);
	    								extras.putString("HermesDDSPWD", m_txtHermesDDSPwd.getText().toString());
	    								intent.putExtras(extras);
	    								startActivity(intent);
	    								// The welcome screen is closed only if it is still alive;
	    								// this activity finishes in either case, since the next
	    								// line is not under the if.
	    								if (s10_welcome.g_ps10_welcome!=null)
	    									s10_welcome.g_ps10_welcome.finish();
	    									s20_login_hermesdds.this.finish();
    								}
    								else
    								{
    									txtErrorMessage.setVisibility(TextView.VISIBLE);
    									txtErrorMessage.setTextColor(Color.RED);
    									txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s20_login_hermesdds.this, bundle.getString("errorCode")));
    								}
    							}
    						});
    					}
    				}.start();
    			}
    		}
    	}
    };
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s20_login_hermesdds);
		
		m_pMD5=new libUniMD5();
		g_ps20_login_hermesdds=this;
		
		Bundle bundle = getIntent().getExtras();
		
		// Each extra defaults to an empty string, both when the intent carries no bundle and when
		// a key is absent, so these fields are never null at this point.
		m_strAction = (bundle==null?"":bundle.getString("Action", ""));
		m_strHermesDDSID = (bundle==null?"":bundle.getString("HermesDDSID", ""));
		m_strGoogleMail= (bundle==null?"":bundle.getString("GoogleMail", ""));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_txtHermesDDSID = (EditText) findViewById(R.id.txtHermesDDSID);
		m_txtHermesDDSPwd = (EditText) findViewById(R.id.txtHermesDDSPwd);
		m_layoutBaseLayout = (RelativeLayout)findViewById (R.id.layoutBaseLayout);
		// Touching the background hides the soft keyboard for both fields; returning true consumes
		// the touch.
		m_layoutBaseLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch (View v, MotionEvent m) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_txtHermesDDSID.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(m_txtHermesDDSPwd.getWindowToken(), 0);
		        return true;
		    }
		});
		
		m_butUseHermesDDSAuth = (Button) findViewById(R.id.butUseHermesDDSAuth);
		m_butUseHermesDDSAuth.setOnClickListener(ButtonClickListener);
		
		
        // Without a mail from the caller, the first account of type com.google whose name matches
        // the email pattern is used; if none matches, the ID field is set to an empty string.
        if (m_strGoogleMail==null || m_strGoogleMail.equals("")){
        	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    if (account.type.equals("com.google")){
                    	m_strGoogleMail=account.name;
                    	break;
                    }
                }
            }
        }
        
        m_txtHermesDDSID.setText(m_strGoogleMail);
        
        // The error label starts hidden and becomes visible only after an empty-ID click or a
        // reply other than I00014.
        txtErrorMessage=(TextView) findViewById(R.id.lblErrorMessage);
        txtErrorMessage.setVisibility(TextView.GONE);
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
	    // Cleared only if it still points at this instance, so a newer instance that already
	    // replaced the handle keeps it.
	    if (g_ps20_login_hermesdds == this)
	    	g_ps20_login_hermesdds = null;
	}

	/**
	 * Called on the worker thread: builds a SOAP request named after the API, posts it to the asmx
	 * endpoint and turns the reply into a bundle via parseFromSOAP. Network and XML errors are
	 * only logged and fall through to the null check below.
	 */
	private Bundle webServiceRequest(WebServicesApi api){
    	String METHOD_NAME=api.getAPIName();
    	SoapObject request = new SoapObject("http://ap.iotservice.example",METHOD_NAME);

        Bundle bundle=new Bundle();
        
        if (api.getAPIName().equals("Member_Device_List"))
        {
        	HashMap<String, String> Property=new HashMap<String, String>();
        	// Only the MD5 of the password goes into the request; the plain text stays in the
        	// field.
        	Property.put("password", m_pMD5.EncodeMD5(m_txtHermesDDSPwd.getText().toString()));
        	request.addProperty(api.setProperty(Property));
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Serialization is set for a .NET asmx service: dotNet mode, implicit types and no type
        // adornments.
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
		
        HttpTransportSE androidHttpTransport = new HttpTransportSE("http://ap.iotservice.example/Service_Process.asmx");
		
    	try {
    		// The SOAPAction is the namespace, a slash and the method name, for example the
    		// namespace followed by /Member_Device_List.
    		androidHttpTransport.call("http://ap.iotservice.example" + "/" + api.getAPIName(), envelope);
    	}catch (IOException ex) {
    		ex.printStackTrace();
    	}catch (XmlPullParserException ex) {
    		ex.printStackTrace();
    	}
    	// Anything that is not a SoapObject, including a null body after a caught exception,
    	// becomes the E00004 result below.
    	SoapObject resultRequestSOAP = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
    	Log.i("","WebServices result="+resultRequestSOAP );
    	
    	if (resultRequestSOAP==null)
    	{
    		//E00004|連線失敗
        	bundle.putString("errorCode", "E00004");
    	}
    	else
    	{
    		bundle=api.parseFromSOAP(api.getAPIName(),resultRequestSOAP);
    	}
    	return bundle;
    }

	/**
	 * With nagtive false the dialog only offers OK; with true, OK restarts this screen with the
	 * stored account as HermesDDSID and finishes the current one.
	 */
	private void showAlertDialog(String Title, String message, boolean nagtive)
	{
		if (!nagtive)
		new AlertDialog.Builder(this)
				.setTitle(Title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(android.R.string.ok),null)
				.show();
		else
		new AlertDialog.Builder(this)
				.setTitle(Title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										Intent intent = new Intent(s20_login_hermesdds.this, s20_login_hermesdds.class);
										Bundle bundle = new Bundle();
										SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
										bundle.putString("HermesDDSID", creds.getAccount());
										intent.putExtras(bundle);
										startActivity(intent);
										s20_login_hermesdds.this.finish();
									}
                })
				.show();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	       super.onConfigurationChanged(newConfig);
	       
	       // The orientation is picked once, on the first change: landscape at that moment locks
	       // to portrait and portrait locks to landscape, and later changes reapply the same
	       // value. If the configuration is neither, it stays -1, which equals
	       // SCREEN_ORIENTATION_UNSPECIFIED.
	       if (m_nOrientation == -1) {
	    	   if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		   m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    	   }
	    	   else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		   m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	   }
	       }
	       
	       setRequestedOrientation(m_nOrientation); 
	}
}
