/*
 * Registration screen that collects a nickname and a twice-typed password for an account ID passed
 * in through intent extras, checks them locally, saves the account and nickname to the credential
 * store and calls a SOAP web service on a worker thread. Each reply is handed back to the UI
 * thread and routed by its error code: one code finishes registration and opens device selection,
 * another offers a password change through a second call, and the rest show mapped error text. A
 * static reference lets other screens finish this one, and on success this screen finishes the
 * earlier screens through their own static references.
 */
package net.jaldanix.IOTcontrol;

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
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.SDK.libUniMD5;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The OK button stays disabled until the agreement box is checked, so validation and the network
 * call can only start after the user accepts the terms.
 */
public class s50_register_hermesdds extends Activity {

	private TextView txtTitle, txtInfo0, txtInfo1, txtInfo2, txtInfo3, txtErrorMessage;
	
	private EditText editInfo0, editInfo1, editInfo2, editInfo3;
	private RelativeLayout m_layoutBaseLayout;
	private Spinner m_spnrPlan;
	/**
	 * Extras that are missing leave these as empty strings, and only the action "Register_Account"
	 * changes the layout in onCreate.
	 */
	private String m_strAction = "", m_strHermesDDSID, m_strGoogleMail;
	private CheckBox m_chkIAgree;
	public List<String> m_listStrGoogleId;
	private Button m_butOK;
	/**
	 * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED and marks that no orientation has been
	 * locked yet; onConfigurationChanged sets it at most once from a known orientation.
	 */
	private int m_nOrientation = -1;
	
	/**
	 * Limits are inclusive, and the nickname check also uses max_password, so a nickname must be 3
	 * to 25 characters and each password 6 to 25.
	 */
	private final static int min_password = 6;
	private final static int max_password = 25;
	private final static int min_nickName = 3;
	
	private SharedPreferences prefs;
	private libUniMD5 m_pMD5;
	
	//	Reference to this view, so other views can finish it.
	static Activity g_ps50_register_hermesdds;
    /**
     * Reads the extras, binds the views, adapts the form for account registration and wires the
     * checkbox-gated OK button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.s50_register_hermesdds);          
       	m_pMD5 = new libUniMD5();
        
        // Published so other screens can finish this one; onDestroy clears it only while it still
        // points to this instance.
        g_ps50_register_hermesdds = this;
        
		//
		// Arguments for s50_register_hermesdds, 3 items.
		// 01 - Action
		// 02 - HermesDDS ID
		// 03 - GoogleMail
		//
		Bundle bundle = this.getIntent().getExtras();
		
		m_strAction 			= bundle == null ? "" : bundle.getString("Action", "");
		m_strHermesDDSID 		= bundle == null ? "" : bundle.getString("HermesDDSID", "");
		m_strGoogleMail 		= bundle == null ? "" : bundle.getString("GoogleMail", "");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //	Get displayed elements.
        txtTitle        	= (TextView)findViewById(R.id.lblTitle);

        txtInfo0 			= (TextView)findViewById(R.id.txtInfo0);
        txtInfo1 			= (TextView)findViewById(R.id.txtInfo1);
        txtInfo2 			= (TextView)findViewById(R.id.txtInfo2);
        txtInfo3 			= (TextView)findViewById(R.id.txtInfo3);
        
        editInfo0 			= (EditText)findViewById(R.id.editInfo0);
        editInfo1 			= (EditText)findViewById(R.id.editInfo1);
        editInfo2 			= (EditText)findViewById(R.id.editInfo2);
        editInfo3 			= (EditText)findViewById(R.id.editInfo3);
        
        m_layoutBaseLayout 	= (RelativeLayout)findViewById(R.id.layoutBaseLayout);
        
        // Tapping the background hides the soft keyboard; returning true consumes the touch.
        m_layoutBaseLayout.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent m)
			{
				//	Hide Soft Input.
				InputMethodManager imm 
					= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(editInfo1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editInfo2.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editInfo3.getWindowToken(), 0);
				return true;
			}
        });
        
        
        m_spnrPlan 			= (Spinner)findViewById(R.id.spinPlan);
        //	Change UI control layout by Action.
        if(m_strAction.equals("Register_Account")) {
	        txtTitle.setText(getString(R.string.lblRegisterHermesDDSAccount));
	        
	        // The mail address becomes the non-editable account ID, and it is what
	        // ButtonClickListener later saves as the account.
	        editInfo0.setText(m_strGoogleMail);
	        editInfo0.setEnabled(false);
	        editInfo1.setInputType(InputType.TYPE_CLASS_TEXT);
	        //	Use the user part of the Google Mail as Nick Name.
	        String[] mailParts = m_strGoogleMail.split("@");
	        editInfo1.setText(mailParts[0]);
	        
	        // The password variation masks both password fields.
	        editInfo2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        editInfo3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        m_spnrPlan.setVisibility(View.GONE);
        }
        
        m_chkIAgree 	= (CheckBox)findViewById(R.id.chkIAgree);

        TextView txtServiceTerm 
        	= (TextView)findViewById(R.id.txtServiceTerm);      

        txtServiceTerm.setMovementMethod(LinkMovementMethod.getInstance());
    
        txtErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
        txtErrorMessage.setVisibility(View.GONE);
        
        m_butOK = (Button)findViewById(R.id.butOK);
        m_butOK.setOnClickListener(ButtonClickListener);
        // Starts disabled because the agreement box starts unchecked; the checkbox listener below
        // is the only thing that enables it.
        m_butOK.setEnabled(false);
        //	Enable OK button only while IAgree is checked.
        m_chkIAgree.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(m_chkIAgree.isChecked()) {
					m_butOK.setEnabled(true);
				} else {
					m_butOK.setEnabled(false);
				}
			}        	
        });
        
        // Places the cursor in the first password field, since the ID and nickname are prefilled.
        editInfo2.requestFocus();
    }
    
    public void onStart() {
    	super.onStart();
    }
    
    public void onResume() {
    	super.onResume();
    }
    
    public void onPause() {
    	super.onPause();
    }
    
    public void onStop() {
    	super.onStop();
    }
    
    public void onRestart() {
    	super.onRestart();
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	// Compared first so that a newer instance that has already replaced the reference is not
    	// cleared by an older one being destroyed.
    	if (g_ps50_register_hermesdds == this)
    		g_ps50_register_hermesdds = null;
    }
    
    /**
     * Checks run in a fixed order and only the first failure is shown: password lengths, then
     * equality, then nickname length; for example a 5-character password fails on length even when
     * both fields match.
     */
    private OnClickListener ButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			if(v == m_butOK) {
				//	Validate Password length.
				if(editInfo2.getText().length() < min_password
					|| editInfo2.getText().length() > max_password
					|| editInfo3.getText().length() < min_password
					|| editInfo3.getText().length() > max_password) {
					
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage.setText(getString(R.string.lblPasswordErrorLength));
				}
				//	Validate Password.
				else if(!editInfo2.getText().toString().equals(editInfo3.getText().toString())) {
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage.setText(getString(R.string.lblPasswordNotTheSame));
				}
				//	Validate Nick Name length.
				else if((editInfo1.getText().length() < min_nickName)
					|| editInfo1.getText().length() > max_password) {
								
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage.setText(getString(R.string.lblnickNameErrorLength));
				}				
				else {
										
					// Account and nickname are saved before the request, so they stay stored even
					// if registration fails; the password is stored only for the two accepted
					// codes below.
					SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
						//	Save HermesDDS ID.        
					credentialStore.setAccount(editInfo0.getText().toString());
					//	Save Nick Name.
					credentialStore.setNickName(editInfo1.getText().toString());
					//
			    	// Info - Send WebServices API - User Signup.
					final WebServicesApi wsAddAccount = new WebServicesApi(s50_register_hermesdds.this, "Member_App_Action");
					// The blocking SOAP call runs off the main thread, and all view and dialog
					// work is posted back with runOnUiThread.
					new Thread() {
						public void run() {
			    			//	Ready to call WebService API.
							final Bundle result = webServiceRequest(wsAddAccount);
							runOnUiThread(new Runnable() {
								public void run() {
				
			    					String errorCode = result.getString("errorCode");
									// For W00016 the password is kept and a yes/no dialog shows
									// the mapped message; Yes runs changeHermesDDSPassword and No
									// returns to login.
									if(errorCode.equals("W00016")) {
										credentialStore.setPassword(editInfo2.getText().toString());
										showYesNoDialog(getString(R.string.app_name), ErrorMapping.getErrorCodeString(s50_register_hermesdds.this, errorCode));
			    					} else if(errorCode.equals("I00005")) {
										credentialStore.setPassword(editInfo2.getText().toString());
			    		
			    						showMessageDialog(getString(R.string.lblTitleThankYouForRegistration), getString(R.string.lblMessageThankYouForRegistration), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0, int arg1) {
								
												//	Go to s80_choose_device view.
							    				Intent myIntent = new Intent(s50_register_hermesdds.this, s80_choose_device.class);
							    				Bundle bundle = new Bundle();
					
							    				// s80_choose_device receives the stored account ID
							    				// together with the plain password typed here, not
							    				// its hash.
							    				bundle.putString("Action", "JustInstalled");
							    				bundle.putString("HermesDDSID", credentialStore.getAccount());
							    				bundle.putString("HermesDDSPWD", editInfo2.getText().toString());
						    
							    					//	Assign bundle to intent.
												myIntent.putExtras(bundle);
							    					//	Go to s80_choose_device view.
												startActivity(myIntent);
							    				finish();
							    
							    				// Each earlier screen is finished only if its static
							    				// reference is non-null, so screens never opened or
							    				// already destroyed are skipped.
							    				if(s10_welcome.g_ps10_welcome != null) {
							    					s10_welcome.g_ps10_welcome.finish();
							    				}
							    				if(s20_login_hermesdds.g_ps20_login_hermesdds != null) {
							    					s20_login_hermesdds.g_ps20_login_hermesdds.finish();
							    				}
							    				if(s30_google_login.g_ps30_google_login != null) {
							    					s30_google_login.g_ps30_google_login.finish();
							    				}
							    				s50_register_hermesdds.this.finish();
											}
			    						});
			    					} else {
					  					// Any other code, including the local E00004 for a failed
					  					// call, is shown inline through ErrorMapping.
					  					txtErrorMessage.setVisibility(View.VISIBLE);
					  					txtErrorMessage.setTextColor(Color.RED);
					  					txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s50_register_hermesdds.this, errorCode));
			    					}
								}
							});
						}
					}.start();
				}
			}
		}	
	};
	
	/**
	 * Runs on the worker thread: it builds a request named after the API, adds parameters for that
	 * API, sends it and returns a Bundle keyed by "errorCode". Member_App_Action and Member_App_Up
	 * send the MD5 password, Member_App_Plan sends planId "0", Member_App_AddDevice passes a null
	 * map to setProperty, and Member_App_AddService adds no property.
	 */
	private Bundle webServiceRequest(WebServicesApi ws) {
 		Bundle result;
 		
 		String apiName = ws.getAPIName();
 			
        //	Indicate Soap Object parameters.
        SoapObject request = new SoapObject("http://ap.service.example", apiName);
 		
        result = new Bundle();
 		//	Do get method for WebService request.
 		if(ws.getAPIName().equals("Member_App_AddDevice")) {
 			HashMap<String, String> parameters = null;

    		request.addProperty(ws.setProperty(parameters));
 		} else if(ws.getAPIName().equals("Member_App_Action")) {
 			HashMap<String, String> parameters = null;
 				
  			parameters = new HashMap<String, String>();
   			// The password goes out as its MD5 digest, so the server must compare against the same
   			// encoding.
   			parameters.put("password", m_pMD5.EncodeMD5(editInfo2.getText().toString()));
   			request.addProperty(ws.setProperty(parameters));
    			
   		} else if(ws.getAPIName().equals("Member_App_Plan")) {
   			HashMap<String, String> parameters = null;
			
   			parameters = new HashMap<String, String>();
    		parameters.put("planId", "0");
    		request.addProperty(ws.setProperty(parameters));
    		
 		} else if(ws.getAPIName().equals("Member_App_AddService")) {
    			//	Do nothing at the moment.
    		
 		} else if(ws.getAPIName().equals("Member_App_Up")) {
   			HashMap<String, String> parameters = null;
    				
  			parameters = new HashMap<String, String>();
   			parameters.put("password", m_pMD5.EncodeMD5(editInfo2.getText().toString()));
   			request.addProperty(ws.setProperty(parameters));
   			
   		}
     			
        // SOAP 1.1 with dotNet set for an ASMX endpoint; implicitTypes leaves out xsi:type
        // attributes and no id/root adornments are written.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);

        HttpTransportSE androidHttpTransport = new HttpTransportSE("http://ap.service.example/Service_Process.asmx"); 
            
		    //	Soap Action will use to call webservice action like behavior.
		try {
			androidHttpTransport.call("http://ap.service.example"+"/"+ws.getAPIName(), envelope);       
		} catch (IOException e) {
			// Exceptions are only printed; the outcome is then decided by what bodyIn holds.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		    //	Get response from service.
		SoapObject response = envelope.bodyIn instanceof SoapObject ? (SoapObject)envelope.bodyIn : null;
		Log.i("", "WebServices result=" + response);

			//	Handle WebService return value.
		if(response == null) {
			// Null responses get the local code E00004, so callers still receive an errorCode.
			result.putString("errorCode", "E00004");
		} else {
			result = ws.parseFromSOAP(ws.getAPIName(), response);
		}
			
        return result;
	}
	
	/**
	 * Yes re-sends the password through Member_App_Up; No opens the login screen with the mail
	 * address as its ID and finishes this screen.
	 */
	private void showYesNoDialog(String Title, String message) {
		new AlertDialog.Builder(this)
			.setTitle(Title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					//	Change HermesDDS Password.
					changeHermesDDSPassword();
				}
			})
			.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					//	Back to Login view.
					Intent myIntent = new Intent(s50_register_hermesdds.this, s20_login_hermesdds.class);
			    	Bundle bundle = new Bundle();
								
			    	bundle.putString("HermesDDSID", m_strGoogleMail);
			    		//	Assign bundle to intent.
			    	myIntent.putExtras(bundle);
			    		//	Go to s20_login_hermesdds view.
			    	startActivity(myIntent);
			    	finish();
				}
			})
			.show();
	}
	
	/**
	 * Sends Member_App_Up with the MD5 of editInfo2 on a worker thread, then on the UI thread
	 * treats I00013 as success and follows the same exit path as a completed registration.
	 */
	private void changeHermesDDSPassword() {
		final WebServicesApi wsChangePassword;
		
	   	// Info - Send WebServices API - Member_App_Up.
   		wsChangePassword = new WebServicesApi(s50_register_hermesdds.this, "Member_App_Up");
   		new Thread() {
   			public void run() {
   				final Bundle result1 = webServiceRequest(wsChangePassword);
   				runOnUiThread(new Runnable() {
   					public void run() {
   						String errorCode = result1.getString("errorCode");
   	   
	   				// A Bundle without the "errorCode" key gives null here, and that case is
	   				// reported with fixed text instead of a mapped message.
	   				if(errorCode == null) {
	   					txtErrorMessage.setVisibility(View.VISIBLE);
	   					txtErrorMessage.setTextColor(Color.RED);
	   					txtErrorMessage.setText("Unkonwn error (errorCode=null)");
	   	   
	   				} else if(errorCode.equals("I00013")) {
	   					Intent myIntent = new Intent(s50_register_hermesdds.this, s80_choose_device.class);
	   					Bundle bundle = new Bundle();
    					// The store is looked up again from prefs because the store instance from
    					// the click handler is not in scope here.
    					SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
    		
	   					bundle.putString("Action", "JustInstalled");
	   					bundle.putString("HermesDDSID", credentialStore.getAccount());
	   					bundle.putString("HermesDDSPWD", editInfo2.getText().toString());
    					//	Assign bundle to intent.
	   					myIntent.putExtras(bundle);
    					//	Go to s80_choose_device view.
	   					startActivity(myIntent);
	   		
	   					if(s10_welcome.g_ps10_welcome != null) {
	   						s10_welcome.g_ps10_welcome.finish();
	   					}
	   					if(s20_login_hermesdds.g_ps20_login_hermesdds != null) {
	   						s20_login_hermesdds.g_ps20_login_hermesdds.finish();
	   					}
	   					if(s30_google_login.g_ps30_google_login != null) {
	   						s30_google_login.g_ps30_google_login.finish();
	   					}
	   					finish();
	   	   
	   				} else {
	   					txtErrorMessage.setVisibility(View.VISIBLE);
	   					txtErrorMessage.setTextColor(Color.RED);
	   					txtErrorMessage.setText(ErrorMapping.getErrorCodeString(s50_register_hermesdds.this, errorCode));
	   				}
   					}
   				});
   			}
   		}.start();

	}
	
	/**
	 * Offers a single OK button, and the caller's listener decides what happens after dismissal.
	 */
	private void showMessageDialog(String Title, String message, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this)
			.setTitle(Title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(android.R.string.ok), onClickListener)
			.show();
	}
	

	/**
	 * Runs only when the activity handles configuration changes itself. On the first change it
	 * locks the orientation opposite to the new one: turning to landscape requests portrait, which
	 * returns the screen to the orientation it had before turning. Later calls reapply the same
	 * value.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		// If the orientation is neither landscape nor portrait, the field stays -1 and the request
		// below asks for an unspecified orientation.
		if(m_nOrientation == -1) {
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        } else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        } 
		}
		
		setRequestedOrientation(m_nOrientation);
	}	
}
