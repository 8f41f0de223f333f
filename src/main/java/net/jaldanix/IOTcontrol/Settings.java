/*
 * Shows and edits preferences kept in the MuseClient_Pref SharedPreferences file: status-bar
 * notice, sound choice and screen wake-up for two groups named DI and TI, auto turn-off for DI,
 * two connection options, and the MRS server IP and port. onCreate reads the stored values into
 * buffer fields and then pushes them into the widgets. onPause reads the widgets back and commits
 * them through save_settings. onResume records this screen as the last activity, and onDestroy
 * sends a service restart broadcast. Sound is stored as 0 for off, 1 for the first radio button
 * and 2 for the second.
 */
package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class Settings extends Activity {
	/**
	 * Action of the broadcast sent from onDestroy.
	 */
	public static final String ACTION="IOT Receiving Service 1";
	private static final String TAG = "Settings";
	CheckBox m_cboSBN_DI, m_cboSBN_TI;
	CheckBox m_cboSound_DI, m_cboSound_TI;
	RadioButton m_rbSound_DI1, m_rbSound_DI2;
	RadioButton m_rbSound_TI1, m_rbSound_TI2;
	CheckBox m_cboTurnOnScreen_DI, m_cboTurnOnScreen_TI;
	CheckBox m_cboTurnOffAutomatically_DI;
	CheckBox m_cboShowConnectionIcon;
	CheckBox m_cboRetainConnection;
	/**
	 * Preference file name. onResume opens the same file through a literal copy of this string, so
	 * the two must change together.
	 */
	private String SETTING_PREF = "MuseClient_Pref";
	private String SHARED_SETTING_SBN_DI = "SBN_DI";
	private String SHARED_SETTING_SOUND_DI = "SOUND_DI";
	private String SHARED_SETTING_SBN_TI = "SBN_TI";
	private String SHARED_SETTING_SOUND_TI = "SOUND_TI";
	private String SHARED_SETTING_TURNON_SCREEN_DI = "TURNON_SCREEN_DI";
	private String SHARED_SETTING_TURNON_SCREEN_TI = "TURNON_SCREEN_TI";
	private String SHARED_SETTING_TURNOFF_DI_AUTO = "TURNOFF_DI_AUTO";
	private String SHARED_SETTING_SHOW_CONNECTION_ICON = "SHOW_CONNECTION_ICON";
	private String SHARED_SETTING_RETAIN_CONNECTION = "RETAIN_CONNECTION";
	private String SHARED_SETTING_MRS_IP = "MRS_IP";
	private String SHARED_SETTING_MRS_PORT = "MRS_PORT";
	Button m_butBack1;
	Button m_butBack2;
	Button m_butMRSRestoreDefault;
	ImageButton m_butPlay_DI;
	ImageButton m_butPlay_TI;
	EditText m_txtMRSIP, m_txtMRSPort;

	/**
	 * Filled from preferences in onCreate and used only there to set the widgets; save_settings
	 * reads the widgets, not these fields.
	 */
	int m_nSBN_DI, m_nSBN_TI, m_nSound_DI, m_nSound_TI; // buffer variables
	boolean m_bTurnOnScreen_DI, m_bTurnOnScreen_TI;
	boolean m_bShowConnectionIcon, m_bRetainConnection;
	boolean m_bTurnOffAutomatically_DI;
	
	MuseNetworkService1 m_mns1 = null;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		// Defaults when a key is absent: DI notice and the first sound on, TI notice and sound
		// off.
		m_nSBN_DI = settings.getInt(SHARED_SETTING_SBN_DI, 1);
		m_nSound_DI = settings.getInt(SHARED_SETTING_SOUND_DI, 1);
		m_nSBN_TI = settings.getInt(SHARED_SETTING_SBN_TI, 0);
		m_nSound_TI = settings.getInt(SHARED_SETTING_SOUND_TI, 0);

		m_bTurnOnScreen_DI = settings.getBoolean(SHARED_SETTING_TURNON_SCREEN_DI, true);
		m_bTurnOnScreen_TI = settings.getBoolean(SHARED_SETTING_TURNON_SCREEN_TI, false);	
		m_bTurnOffAutomatically_DI = settings.getBoolean(SHARED_SETTING_TURNOFF_DI_AUTO, true);
		m_bShowConnectionIcon = settings.getBoolean(SHARED_SETTING_SHOW_CONNECTION_ICON, false);
		m_bRetainConnection = settings.getBoolean(SHARED_SETTING_RETAIN_CONNECTION, true);

		m_txtMRSIP = (EditText) findViewById(R.id.txtMRSIP);
		m_txtMRSPort = (EditText) findViewById(R.id.txtMRSPort);
		// With no stored value, the server IP and port fall back to string resources, the same
		// ones the restore-default button uses.
		m_txtMRSIP.setText(settings.getString(SHARED_SETTING_MRS_IP, getString(R.string.sysMRSServerIP)));
		m_txtMRSPort.setText(settings.getString(SHARED_SETTING_MRS_PORT, getString(R.string.sysMRSServerPort)));

		m_butBack1 = (Button) findViewById(R.id.butBack1);
		m_butBack1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});

		m_butBack2 = (Button) findViewById(R.id.butBack2);
		m_butBack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});

		m_butMRSRestoreDefault  = (Button) findViewById(R.id.cmdMRSRestoreDefault);
		m_butMRSRestoreDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text fields change here; the defaults are stored when onPause calls
				// save_settings.
				m_txtMRSIP.setText(getString(R.string.sysMRSServerIP));
				m_txtMRSPort.setText(getString(R.string.sysMRSServerPort));
			}
		});

		////////////////////////////////////////////////////////////////////////////////
		m_cboSBN_DI = (CheckBox) findViewById(R.id.cboDIStatsBarNotification);
		m_cboSound_DI = (CheckBox) findViewById(R.id.cboDISound);
		m_rbSound_DI1 = (RadioButton) findViewById(R.id.rbSoundDI1);
		m_rbSound_DI2 = (RadioButton) findViewById(R.id.rbSoundDI2);
		// Turning sound on enables both radios, selects the first and shows the play button;
		// turning it off disables them and hides the button but keeps the selection. The listener
		// uses m_butPlay_DI, which is assigned further down, so it must not fire before that
		// assignment.
		m_cboSound_DI.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					m_rbSound_DI1.setEnabled(true);
					m_rbSound_DI2.setEnabled(true);
					m_rbSound_DI1.setChecked(true);
					m_butPlay_DI.setVisibility(View.VISIBLE);
				}
				else {
					m_rbSound_DI1.setEnabled(false);
					m_rbSound_DI2.setEnabled(false);
					m_butPlay_DI.setVisibility(View.INVISIBLE);
				}
			}});
		m_butPlay_DI = (ImageButton)findViewById(R.id.butPlayDI);
		m_butPlay_DI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the sound of the selected radio button, or nothing when neither is
				// selected.
				if (m_rbSound_DI1.isChecked()) {
					playAlarm(1);
				}
				else if (m_rbSound_DI2.isChecked()) {
					playAlarm(2);
				}
			}
		});

		////////////////////////////////////////////////////////////////////////////////
		m_cboSBN_TI = (CheckBox) findViewById(R.id.cboTIStatsBarNotification);
		m_cboSound_TI = (CheckBox) findViewById(R.id.cboTISound);
		m_rbSound_TI1 = (RadioButton) findViewById(R.id.rbSoundTI1);
		m_rbSound_TI2 = (RadioButton) findViewById(R.id.rbSoundTI2);
		// Unlike the DI listener, turning sound on here selects the second sound.
		m_cboSound_TI.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					m_rbSound_TI1.setEnabled(true);
					m_rbSound_TI2.setEnabled(true);
					m_rbSound_TI2.setChecked(true);
					m_butPlay_TI.setVisibility(View.VISIBLE);
				}
				else {
					m_rbSound_TI1.setEnabled(false);
					m_rbSound_TI2.setEnabled(false);
					m_butPlay_TI.setVisibility(View.INVISIBLE);
				}
			}});			
		m_butPlay_TI = (ImageButton)findViewById(R.id.butPlayTI);
		m_butPlay_TI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_rbSound_TI1.isChecked()) {
					playAlarm(1);
				}
				else if (m_rbSound_TI2.isChecked()) {
					playAlarm(2);
				}
			}
		});

		////////////////////////////////////////////////////////////////////////////////
		m_cboTurnOnScreen_DI = (CheckBox) findViewById(R.id.cboDITurnOnScreen);
		// The screen and auto turn-off boxes take the stored booleans directly: by default DI
		// screen on, TI screen off and auto turn-off on.
		m_cboTurnOnScreen_DI.setChecked(m_bTurnOnScreen_DI);

		m_cboTurnOnScreen_TI = (CheckBox) findViewById(R.id.cboTITurnOnScreen);
		m_cboTurnOnScreen_TI.setChecked(m_bTurnOnScreen_TI);

		
		////////////////////////////////////////////////////////////////////////////////
		m_cboTurnOffAutomatically_DI = (CheckBox) findViewById(R.id.cboDITurnOffAutomatically);
		m_cboTurnOffAutomatically_DI.setChecked(m_bTurnOffAutomatically_DI);

		////////////////////////////////////////////////////////////////////////////////
		m_cboRetainConnection = (CheckBox) findViewById(R.id.cboKeepConnection);
		
		////////////////////////////////////////////////////////////////////////////////
		m_cboShowConnectionIcon = (CheckBox) findViewById(R.id.cboShowConnectionIcon);

		////////////////////////////////////////////////////////////////////////////////
		m_cboSBN_DI.setChecked(m_nSBN_DI == 1);
		// Runs after all views and listeners are set, since checking the sound box fires its
		// listener. For value 2, if the box was unchecked, the listener first selects radio 1 and
		// the explicit setChecked on radio 2 then switches to it. A stored value other than 0, 1
		// or 2 leaves these widgets as the layout set them.
		if (m_nSound_DI == 0) {
			m_cboSound_DI.setChecked(false);
			m_rbSound_DI1.setEnabled(false);
			m_rbSound_DI2.setEnabled(false);
			m_butPlay_DI.setVisibility(View.INVISIBLE);
		} 
		else if (m_nSound_DI == 1) {
			m_cboSound_DI.setChecked(true);
			m_rbSound_DI1.setEnabled(true);
			m_rbSound_DI2.setEnabled(true);
			m_rbSound_DI1.setChecked(true);
			m_butPlay_DI.setVisibility(View.VISIBLE);
		}
		else if (m_nSound_DI == 2) {
			m_cboSound_DI.setChecked(true);
			m_rbSound_DI1.setEnabled(true);
			m_rbSound_DI2.setEnabled(true);
			m_rbSound_DI2.setChecked(true);
			m_butPlay_DI.setVisibility(View.VISIBLE);
		}

		////////////////////////////////////////////////////////////////////////////////
		m_cboSBN_TI.setChecked(m_nSBN_TI == 1);
		// Value 0 unchecks the box and clears both radio selections, so a later save writes 0
		// again until the user turns sound on.
		if (m_nSound_TI == 0) {
			m_cboSound_TI.setChecked(false);
			m_rbSound_TI1.setChecked(false);
			m_rbSound_TI2.setChecked(false);
			m_butPlay_TI.setVisibility(View.INVISIBLE);
		} 
		else if (m_nSound_TI == 1) {
			m_cboSound_TI.setChecked(true);
			m_rbSound_TI1.setEnabled(true);
			m_rbSound_TI2.setEnabled(true);
			m_rbSound_TI1.setChecked(true);
			m_butPlay_TI.setVisibility(View.VISIBLE);
		}
		else if (m_nSound_TI == 2) {
			m_cboSound_TI.setChecked(true);
			m_rbSound_TI1.setEnabled(true);
			m_rbSound_TI2.setEnabled(true);
			m_rbSound_TI2.setChecked(true);
			m_butPlay_TI.setVisibility(View.VISIBLE);
		}
		
		////////////////////////////////////////////////////////////////////////////////
		m_cboShowConnectionIcon.setChecked(m_bShowConnectionIcon);
		m_cboRetainConnection.setChecked(m_bRetainConnection);
		
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "onStart()");  
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores "Setting" under LastActivity each time the screen comes to the front; commit
		// writes synchronously before returning.
		SharedPreferences share =this.getSharedPreferences("MuseClient_Pref",MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("LastActivity", "Setting");
		editor.commit();
		Log.i(TAG, "onResume()");    
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.i(TAG, "onPause()");  
		// Saving on pause persists the widgets however the screen is left, including through both
		// back buttons, which call finish.
		save_settings();
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.i(TAG, "onStop()");  

	}

	@Override
	public void onRestart(){
		super.onRestart();
		Log.i(TAG, "onReStart()");    
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "onDestroy()");  
		
		// Sent every time this activity is destroyed, including after a back-button finish, with
		// MNS_P1 set to general_restart_service as the request.
		Intent intent1 = new Intent();
        intent1.setAction(ACTION);
        intent1.putExtra("MNS_P1","general_restart_service");
        sendBroadcast(intent1);
	}

	
	/**
	 * 1 plays the alarm sound and 2 the mild sound; any other value plays nothing. Each call
	 * creates and starts its own MediaPlayer, released when its sound ends.
	 */
	private void playAlarm(int v_nSound) {
		if (v_nSound == 1) {
			MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm);
			mp.setOnCompletionListener(lsnrRelease);
			mp.start();
		}
		else if (v_nSound == 2) {
			MediaPlayer mp = MediaPlayer.create(this, R.raw.mild);
			mp.setOnCompletionListener(lsnrRelease);
			mp.start();
		}
	}
	
	/**
	 * Shared by every player that playAlarm starts. Each player frees itself when its sound ends,
	 * so repeated taps need no tracking.
	 */
	private MediaPlayer.OnCompletionListener lsnrRelease = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	
	public void save_settings() {
		// Maps the widgets to the stored codes. An unchecked box gives 0, and a checked box with
		// radio 2 selected gives 2. A checked box with no radio selected stays 0, the same as
		// sound off.
		int nSoundDI=0, nSoundTI=0;
		if (!m_cboSound_DI.isChecked())
			nSoundDI = 0;
		else if (m_rbSound_DI1.isChecked()) nSoundDI = 1;
		else if (m_rbSound_DI2.isChecked()) nSoundDI = 2;
		
		if (!m_cboSound_TI.isChecked())
			nSoundTI = 0;
		else if (m_rbSound_TI1.isChecked()) nSoundTI = 1;
		else if (m_rbSound_TI2.isChecked()) nSoundTI = 2;
		
		SharedPreferences settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		// All keys go into one editor and one commit, so they are written together. SBN values are
		// stored as 1 or 0 to match the getInt reads in onCreate.
		settings.edit()
		.putInt(SHARED_SETTING_SBN_DI, m_cboSBN_DI.isChecked() ? 1 : 0)
		.putInt(SHARED_SETTING_SBN_TI, m_cboSBN_TI.isChecked() ? 1 : 0)
		
		.putInt(SHARED_SETTING_SOUND_DI, nSoundDI)
		.putInt(SHARED_SETTING_SOUND_TI, nSoundTI)	
		
		.putBoolean(SHARED_SETTING_TURNON_SCREEN_DI, m_cboTurnOnScreen_DI.isChecked())
		.putBoolean(SHARED_SETTING_TURNON_SCREEN_TI, m_cboTurnOnScreen_TI.isChecked())
		.putBoolean(SHARED_SETTING_TURNOFF_DI_AUTO, m_cboTurnOffAutomatically_DI.isChecked())
		
		.putBoolean(SHARED_SETTING_SHOW_CONNECTION_ICON, m_cboShowConnectionIcon.isChecked())
		.putBoolean(SHARED_SETTING_RETAIN_CONNECTION, m_cboRetainConnection.isChecked())
		.putString(SHARED_SETTING_MRS_IP, m_txtMRSIP.getText().toString())
		.putString(SHARED_SETTING_MRS_PORT, m_txtMRSPort.getText().toString())
		.commit();
	}
}
