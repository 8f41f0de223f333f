/*
 * Runs Google OAuth sign-in inside a WebView and hands the verified Google email to the
 * registration screen. onCreate settles on an email, taken from the store or else from a Google
 * account on the device, and saves it. onResume loads the authorization URL and, after every
 * finished page, fills the page's Email field with that email. When the page reaches the localhost
 * redirect with a code, a worker thread exchanges it for a token, stores it, copies the user's
 * email and verified flag into the credential store and loads the Plus profile. Back on the UI
 * thread it hides the WebView and, if verified, starts s50_register_hermesdds; a redirect carrying
 * error= instead clears the credentials and closes the screen.
 */
package net.jaldanix.IOTcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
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
import java.util.regex.Pattern;

import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class s30_google_login extends Activity {
	
	private WebView webview;
	/**
	 * Static handle to the current instance, set in onCreate.
	 */
	static Activity g_ps30_google_login;
	
	private SharedPreferences		prefs;
	private Person					profile;
	private String					m_strGoogleAccount;
	/**
	 * Verified flag as read from the store at creation; the redirect path reads the store again
	 * instead of this field.
	 */
	private boolean					m_bVerified;
	
	/**
	 * Status code attached to every error object built for a thrown exception in fetchGoogleEmail.
	 */
	static final int HTTP_RESPONSE_503 = 503;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.s30_login_google);
		g_ps30_google_login=this;
		
    	SharedPreferencesCredentialStore	creds = SharedPreferencesCredentialStore.getInstance(prefs);
		m_strGoogleAccount = creds.getGoogleEmail();
		m_bVerified = creds.getVerified();
		
		Log.i("s30_google_login", "m_strGoogleAccount="+m_strGoogleAccount);
		Log.i("s30_google_login", "m_bVerified="+m_bVerified);
		
		// An empty stored email is replaced by the first com.google account whose name matches the
		// email pattern; the result, possibly still empty, is written back to the store below.
		if (m_strGoogleAccount.equals("")){
        	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    if (account.type.equals("com.google")){
                    	m_strGoogleAccount=account.name;
                    	break;
                    }
                }
            }
        }
		
		creds.setGoogleEmail(m_strGoogleAccount);
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  // All WebView wiring is redone on each resume, so the authorization page reloads whenever
	  // the screen returns to the foreground.
	  this.webview = (WebView) this.findViewById(R.id.GooglePlus);
	  this.webview.setVisibility(View.VISIBLE);
	  
	  // JavaScript is needed for the javascript: URL that fills the Email field after each page
	  // load.
	  webview.getSettings().setJavaScriptEnabled(true);
	  webview.requestFocus(View.FOCUS_DOWN);

    webview.setOnTouchListener(new View.OnTouchListener() {
        @Override
		public boolean onTouch(View v, MotionEvent event) {
            // Taking focus on both down and up lets the page's input fields receive the soft
            // keyboard; returning false leaves the touch itself to the WebView.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
            }
            return false;
        }
    });
	  
    LinearLayout mLayout = (LinearLayout) findViewById(R.id.login_linear);
    
    mLayout.setOnKeyListener(new View.OnKeyListener()
    {
    	@Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
    	{
    		Log.i("", " Layout KeyCode="+keyCode);
			// Only the key-down half is handled, so one Back press finishes once; returning false
			// lets the event continue.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return false;
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
		
				if (s30_google_login.this.webview.isFocused())
					s30_google_login.this.webview.clearFocus();
		        // Back Keyが押されたときに実行するメソッド
				
		        s30_google_login.this.finish();		        // Back Keyが押されたときに実行するメソッド
		        
		    }
		 return false;
    	}
    });
	  
	  // ユーザにより設定されたGoogle パラメータ
	  final String GOOGLE_CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
	  final String GOOGLE_REDIRECT_URL = "http://localhost";
	  String SCOPE = "https://www.googleapis.com/auth/userinfo.email";
	  
	  // Builds the authorization URL for the email scope; Google sends the page back to the
	  // localhost redirect, which the page-finished hook watches for.
	  String url = new GoogleAuthorizationRequestUrl(GOOGLE_CLIENT_ID, GOOGLE_REDIRECT_URL, SCOPE).build();

	  webview.setWebViewClient(new WebViewClient() {
		  @Override
	      public void onPageFinished(final WebView view, final String url)
	      {
	      Log.d("s30_google_login", "Url = " + url);
	        /**
	         * URLがLocalhost を含んでいるか確認
	         */
	        if (url.startsWith(GOOGLE_REDIRECT_URL)) {
	          Log.d("Page Finished", "");
	          final String code;
	          if (url.indexOf("code=") != -1) {
	            // Access Token を取得できる
	            code = url.substring(GOOGLE_REDIRECT_URL.length() + 7, url.length());
	            // The token exchange and both Google calls block, so they run on a worker thread.
	            new Thread() {
	              public void run() {
	                try {
	                  // POST 送信し、Access token を設定する
	                  AccessTokenResponse response = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(), new JacksonFactory(),
	                		  															GOOGLE_CLIENT_ID, "", code, GOOGLE_REDIRECT_URL).execute();
	                  Log.d("OAuthActivity", "tocken received");
	                  
	                  final SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
	                  
	                  // The token must be stored before retrieveProfile, which reads it back from
	                  // the store rather than taking it as an argument.
	                  creds.write(response);
	                  // Fills the stored email and verified flag that the UI step below reads.
	                  fetchGoogleEmail(response.accessToken);

	                  retrieveProfile();
	                 
	                  runOnUiThread(new Runnable() {
	                    public void run() {
	                      view.setVisibility(View.INVISIBLE);
	                      // An unverified account stops here, with the WebView hidden and no
	                      // screen started.
	                      if (creds.getVerified())
	                        dispatchAccount (creds.getGoogleEmail());
	                    }
	                  });
	                } catch (IOException e) {
	                    // Only IOException is caught; when it occurs the WebView stays visible and
	                    // nothing is dispatched.
	                    e.printStackTrace();
	                }
	              }
	            }.start();
	          } else if (url.indexOf("error=") != -1) {
	            // User が "Deny" ボタンを押す、エラーが発生する
	            view.setVisibility(View.INVISIBLE);
	            SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
	            // The user denied access or an error came back: stored credentials are wiped and
	            // the screen closes.
	            creds.clearCredentials();
	            s30_google_login.this.finish();
	          }
	        }
	        // Escape the account so it stays inside the JavaScript string literal
	        String escapedAccount = String.valueOf(m_strGoogleAccount).replace("\\", "\\\\").replace("'", "\\'");
	        // Runs after every finished page, not only the redirect, and sets the value of the
	        // element with id Email; String.valueOf above turns a null account into the text null.
	        webview.loadUrl( "javascript:document.getElementById('Email').value='" + escapedAccount +"';" );
			Log.i("======", "7");
	      }
	    });
	  Log.d("s30_google_login", "googleAuthorizationRequestUrl = " + url);
	  webview.loadUrl(url);	  
	  
	  webview.setOnKeyListener(new View.OnKeyListener() 
	  {
		   public boolean onKey(View view, int keyCode, KeyEvent event) 
		   {
			    // Enter on a text field of the page shows the soft keyboard and consumes the key;
			    // any other key passes through.
			    if (keyCode == KeyEvent.KEYCODE_ENTER) 
			    {		        
			        WebView.HitTestResult result =  s30_google_login.this.webview.getHitTestResult();
			        if(result.getType()==WebView.HitTestResult.EDIT_TEXT_TYPE)
			        {
			            //Possible that it is a web site keyboard
			        	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			        	mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT); 
			            return true;
			        }
			    }  
			    return false;
		   }
	  });
 }
	
	/**
	 * Finishes the activity when the Back key is pressed.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	  boolean ret;
	  // Back finishes the activity first, then still lets the base class handle the key.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	    this.finish();
	    ret = super.onKeyDown(keyCode, event);
	  } else {
	    ret = super.onKeyDown(keyCode, event);
	  }
	  return ret;
	}
	
	/**
	 * Retrieves the user's {@link Person} from Google Plus APIs into profile.
	 */
	private void retrieveProfile() {
		try {
	        JsonFactory jsonFactory = new JacksonFactory();
	        HttpTransport transport = new NetHttpTransport();
	        
			SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
			// Uses the access and refresh tokens stored by the redirect handler, so this only
			// works after creds.write has run.
			AccessTokenResponse accessTokenResponse = creds.read();

	        // We use the AccessTokenResponse to access the Google API
	        GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(accessTokenResponse.accessToken,
	        		transport, jsonFactory, "YOUR_CLIENT_ID.apps.googleusercontent.com",
	        		"", accessTokenResponse.refreshToken);

	        // Build the Google Plus object...
	        Plus.Builder b = Plus.builder(transport, jsonFactory).setApplicationName("eLookViewer/1.4");
	        b.setHttpRequestInitializer(accessProtectedResource);

	        Plus plus = b.build();

	        Plus.People.Get get = plus.people().get("me");
	        // Any failure is only logged, and profile keeps its previous value.
	        profile = get.execute();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
	
	/**
	 * Calls the userinfo endpoint with the token as a query parameter and copies email and
	 * verified_email into the credential store. Only a 200 reply with a body changes the store,
	 * and verified stays as it was when verified_email is neither true nor false.
	 */
	private void fetchGoogleEmail(String access_token)
	{
		String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token="+access_token;
		SharedPreferencesCredentialStore		creds = SharedPreferencesCredentialStore.getInstance(prefs);
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(gpUrl);
		try {
			  HttpResponse response = httpClient.execute(httpGet);
			    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    	HttpEntity entity = response.getEntity();
			    	if (entity != null) {
			    		InputStream instream = entity.getContent();
					    String jsonstr = convertStreamToString(instream);
					    Log.e("jsonstr======",""+jsonstr);
					    instream.close();
					    try {
							JSONObject jsonObj = new JSONObject(jsonstr);
								creds.setGoogleEmail(jsonObj.getString("email"));
								if (jsonObj.getString("verified_email").equals("true"))
									creds.setVerified(true);
								else if (jsonObj.getString("verified_email").equals("false"))
									creds.setVerified(false);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
			    	else
		    			genError(response.getStatusLine().getStatusCode(),response.getStatusLine().toString());
			    }
			  } catch (ClientProtocolException cpe) {
				  try {
					// Each exception type maps to an error object with status 503 and a short
					// label; a JSONException thrown by genError itself is only logged.
					genError(HTTP_RESPONSE_503,"Exception: ClientProtocolException");
				  } catch (JSONException e) {
					e.printStackTrace();
				  }
			  } catch (IOException ioe) {
				try{
					genError(HTTP_RESPONSE_503,"Exception:IOException");
				  } catch (JSONException e) {
						e.printStackTrace();
				  }
			  } catch (JSONException je) {
				try {
					genError(HTTP_RESPONSE_503,"Exception:JSONException");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  } catch (Exception e) {
				  try{
					  genError(HTTP_RESPONSE_503,"Exception: Exception "+e.toString());
				  } catch (JSONException je) {
					  je.printStackTrace();
				  }
			  }
			  finally {
			    // The request is aborted and this call's client is shut down whether the call
			    // succeeded or failed.
			    httpGet.abort();
			    httpClient.getConnectionManager().shutdown();
			  }
	}
	
	/**
	 * Builds {error: {code: "...", message: "..."}} by string concatenation and parses it; for 503
	 * and Exception:IOException the object holds error.code "503" and error.message
	 * "Exception:IOException".
	 */
	public static JSONObject genError(Integer code, String message) throws JSONException{
	    String err = "{error: {code: \"" + code.toString() + "\", message: \""
	        + message + "\"}}";
	    return new JSONObject(err);
	  }
	
	/**
	 * Reads the whole stream line by line and ends every line with a newline, so a one-line body x
	 * becomes x plus a newline. The stream is closed afterwards, and a read error returns what was
	 * read so far.
	 */
	public static String convertStreamToString(InputStream is) {

	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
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
	 * Starts registration with Action Register_Account, an empty HermesDDSID and the Google email;
	 * this screen stays open.
	 */
	private void dispatchAccount(String mail){
			Intent intent = new Intent();
			intent.setClass(this, s50_register_hermesdds.class);
			Bundle bundle = new Bundle();
			bundle.putString("Action", "Register_Account");
			bundle.putString("HermesDDSID", "");
			bundle.putString("GoogleMail", mail);
			intent.putExtras(bundle);
			startActivity(intent);
	}
}
