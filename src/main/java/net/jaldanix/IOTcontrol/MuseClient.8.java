package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import net.jaldanix.SDK.CallBackFun;

/**
 * Screen showing the state of one device's inputs, driven by broadcasts from MuseNetworkService1.
 */
public class MuseClient extends Activity implements CallBackFun {

	private TextView lblWelcome;
	private TextView lblMessage;

	private ImageView imgDI1;
	private ImageView imgDI2;
	private ImageView imgDI3;
	private ImageView imgDI4;
	private ImageView imgDI5;
	private ImageView imgDI6;
	private ImageView imgDI7;
	private ImageView imgDI8;
	private ImageView imgDI9;
	private ImageView imgDI10;
	private ImageView imgDI11;
	private ImageView imgDI12;
	private ImageView imgDI13;
	private ImageView imgDI14;
	private ImageView imgDI15;
	private ImageView imgDI16;
	private ImageView imgDI17;
	private ImageView imgDI18;
	private ImageView imgDI19;
	private ImageView imgDI20;

	private TextView txtTI1;
	private TextView txtTI2;
	private TextView txtTI3;
	private TextView txtTI4;
	private TextView txtTI5;
	private TextView txtTI6;
	private TextView txtTI7;
	private TextView txtTI8;
	private TextView txtTI9;
	private TextView txtTI10;
	private TextView txtTI11;
	private TextView txtTI12;

	private boolean m_bLogin = false;

	private String m_strHID = "";
	private String m_strNED = "";
	private String m_strCOMPortStatus = "";

	private int m_nDI;
	private int m_nDO;
	private int m_nTI;
	private int m_nTO;

	private int m_nUse;
	private String m_strIP;
	private String m_strMuseName;
	private String m_strNameMapping_DI;
	private String m_strNameMapping_DO;
	private String m_strNameMapping_TI;
	private String m_strNameMapping_TO;

	private MuseNetworkService1 mns1;

	private final MuseServiceReceiver1 receiver1 = new MuseServiceReceiver1();

	private String tag = "MuseClient";
	private boolean LastTimeIsCancel = false;
	private boolean LastTimeUseDDS = false;
	private ProgressThread LoginThread;

	private enum progType {
		SEARCHING,
		H_SEARCHING,
		LOGIN,
		INVITELIST,
		DONE
	}

	/**
	 * Dispatches on the MNS_P1 extra. Each branch only picks enable or disable, and the UI change
	 * is applied once at the end.
	 */
	private class MuseServiceReceiver1 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean bEnableUI = false;
			boolean bDisableUI = false;

			// Every broadcast must carry MNS_P1, since it is compared with equals() unguarded
			// below.
			String strAction = intent.getStringExtra("MNS_P1");
			String strP2 = intent.getStringExtra("MNS_P2");
			String strP3 = intent.getStringExtra("MNS_P3");

			Log.i("MuseClient", "Received, P1=" + strAction + ", P2=" + strP2
					+ ", P3=" + strP3);

			if (strAction.equals("lblWelcome_msgConnectToMuse_OK")) {
				lblWelcome.setText(getString(R.string.msgGreeting_OK) + " "
						+ strP3);
				lblMessage
						.setText(getString(R.string.msgConnectToMuse_OK) + "");

				// Set before the config is parsed, so later heartbeats keep showing the connected
				// greeting even when P2 is empty.
				m_bLogin = true;
				bEnableUI = true;

				// With no P2, the counts and name mappings from the previous login stay in effect.
				if (strP2 != null && !strP2.equals("")) {
					m_strNED = getXmlValue(strP2, "NED");
					// A NED of "Translator" means the actual value sits under the Translator tag.
					if (m_strNED.equals("Translator")) {
						m_strNED = getXmlValue(strP2, "Translator");
					}
					Log.i("", "m_strNED=" + m_strNED);

					m_strCOMPortStatus = getXmlValue(strP2, "COMPortStatus");
					Log.i("", "m_strCOMPortStatus=" + m_strCOMPortStatus);

					String strIOList = getXmlValue(strP2, "IOList");
					Log.i("", "m_strCOMPortStatus=" + m_strCOMPortStatus);
					// The pipe must be escaped because split() takes a regex.
					// "DI=8|DO=4|TI=2|TO=0" gives four fields.
					String[] arrayTmp = strIOList.split("\\|");

					Log.i("", "arrayTmp len=" + arrayTmp.length);

					// Fields are read by position as DI, DO, TI, TO, and the keys are ignored.
					// Each field must be key=integer. With fewer than four fields the old counts
					// are kept.
					if (arrayTmp.length > 3) {
						String strTmp;
						String[] subStrs;
						strTmp = arrayTmp[0];
						subStrs = strTmp.split("=");
						m_nDI = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[1];
						subStrs = strTmp.split("=");
						m_nDO = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[2];
						subStrs = strTmp.split("=");
						m_nTI = Integer.parseInt(subStrs[1]);

						strTmp = arrayTmp[3];
						subStrs = strTmp.split("=");
						m_nTO = Integer.parseInt(subStrs[1]);
					}

					int i;
					String strTmp;
					Log.i("MuseClient", "DI=" + m_nDI + ", DO=" + m_nDO + ", TI="
							+ m_nTI + ", TO=" + m_nTO);

					// Names are joined with a trailing pipe. Two inputs named A and B give "A|B|",
					// and a count of 0 gives "".
					m_strNameMapping_DI = "";
					for (i = 0; i < m_nDI; i++) {
						strTmp = getXmlValue(strP2, "DI" + (i + 1));
						m_strNameMapping_DI += strTmp + "|";
					}
					m_strNameMapping_DO = "";
					for (i = 0; i < m_nDO; i++) {
						strTmp = getXmlValue(strP2, "DO" + (i + 1));
						m_strNameMapping_DO += strTmp + "|";
					}
					m_strNameMapping_TI = "";
					for (i = 0; i < m_nTI; i++) {
						strTmp = getXmlValue(strP2, "TI" + (i + 1));
						m_strNameMapping_TI += strTmp + "|";
					}
					m_strNameMapping_TO = "";
					for (i = 0; i < m_nTO; i++) {
						strTmp = getXmlValue(strP2, "TO" + (i + 1));
						m_strNameMapping_TO += strTmp + "|";
					}

					Log.i("", "config_ui()... before, DI=" + m_nDI + ", DO="
							+ m_nDO + ", TI=" + m_nTI + ", TO=" + m_nTO);
					config_ui(m_nDI, m_nDO, m_nTI, m_nTO);
					Log.i("", "config_ui()... after");
				}

			} else if (strAction.equals("lblWelcome_msgConnectToMuse_OFFLINE")) {
				lblWelcome.setText(getString(R.string.msgGreeting_OFFLINE));
				lblMessage.setText(getString(R.string.msgConnectToMuse_NG));

				m_bLogin = false;
				bDisableUI = true;
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_COMNG")) {
				lblWelcome.setText(getString(R.string.msgGreeting_COMNG));
				lblMessage.setText(getString(R.string.msgConnectToMuse_NG));

				m_bLogin = false;
				bDisableUI = true;
			} else if (strAction.equals("lblWelcome_msgConnectToMuse_NG")) {
				// m_nUse selects the configured address: 0 name, 1 IP, 2 HID. An empty address
				// means nothing is set up, so the plain off greeting is shown instead of a
				// failure.
				if ((m_nUse == 1 && m_strIP.equals(""))
						|| (m_nUse == 0 && m_strMuseName.equals(""))
						|| (m_nUse == 2 && m_strHID.equals(""))) {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				} else {
					lblWelcome.setText(getString(R.string.msgGreeting_NG));
					lblMessage.setText(getString(R.string.msgConnectToMuse_NG)
							+ "");
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("lblWelcome_msgDisconnectToMuse")) {
				// The welcome text is the same in both branches. Only the message differs by
				// whether an address is configured.
				if ((m_nUse == 1 && m_strIP.equals(""))
						|| (m_nUse == 0 && m_strMuseName.equals(""))
						|| (m_nUse == 2 && m_strHID.equals(""))) {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage.setText("");
				} else {
					lblWelcome.setText(getString(R.string.msgGreeting_OFF));
					lblMessage
							.setText(getString(R.string.msgDisconnectToMuse)
									+ "");
				}
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("lblWelcome_msgConnectionLost")) {
				// The welcome label is left as it was. Only the message changes.
				lblMessage.setText(getString(R.string.msgDisconnectToMuse) + "");
				bDisableUI = true;
				m_bLogin = false;
			} else if (strAction.equals("general_disable_UI")) {
				bDisableUI = true;
			} else if (strAction.equals("general_enable_UI")) {
				bEnableUI = true;
			} else if (strAction.equals("imgDI1_off")) {
				imgDI1.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI1_on")) {
				imgDI1.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI2_off")) {
				imgDI2.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI2_on")) {
				imgDI2.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI3_off")) {
				imgDI3.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI3_on")) {
				imgDI3.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI4_off")) {
				imgDI4.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI4_on")) {
				imgDI4.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI5_off")) {
				imgDI5.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI5_on")) {
				imgDI5.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI6_off")) {
				imgDI6.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI6_on")) {
				imgDI6.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI7_off")) {
				imgDI7.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI7_on")) {
				imgDI7.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI8_off")) {
				imgDI8.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI8_on")) {
				imgDI8.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI9_off")) {
				imgDI9.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI9_on")) {
				imgDI9.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI10_off")) {
				imgDI10.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI10_on")) {
				imgDI10.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI11_off")) {
				imgDI11.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI11_on")) {
				imgDI11.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI12_off")) {
				imgDI12.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI12_on")) {
				imgDI12.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI13_off")) {
				imgDI13.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI13_on")) {
				imgDI13.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI14_off")) {
				imgDI14.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI14_on")) {
				imgDI14.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI15_off")) {
				imgDI15.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI15_on")) {
				imgDI15.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI16_off")) {
				imgDI16.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI16_on")) {
				imgDI16.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI17_off")) {
				imgDI17.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI17_on")) {
				imgDI17.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI18_off")) {
				imgDI18.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI18_on")) {
				imgDI18.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI19_off")) {
				imgDI19.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI19_on")) {
				imgDI19.setImageResource(R.drawable.red);
				bEnableUI = true;
			} else if (strAction.equals("imgDI20_off")) {
				imgDI20.setImageResource(R.drawable.grey);
				bEnableUI = true;
			} else if (strAction.equals("imgDI20_on")) {
				imgDI20.setImageResource(R.drawable.red);
				bEnableUI = true;
			}

			else if (strAction.equals("TI_update")) {
				if (strP2.equals("0")) {
					txtTI1.setText(strP3);
				} else if (strP2.equals("1")) {
					txtTI2.setText(strP3);
				} else if (strP2.equals("2")) {
					txtTI3.setText(strP3);
				} else if (strP2.equals("3")) {
					txtTI4.setText(strP3);
				} else if (strP2.equals("4")) {
					txtTI5.setText(strP3);
				} else if (strP2.equals("5")) {
					txtTI6.setText(strP3);
				} else if (strP2.equals("6")) {
					txtTI7.setText(strP3);
				} else if (strP2.equals("7")) {
					txtTI8.setText(strP3);
				} else if (strP2.equals("8")) {
					txtTI9.setText(strP3);
				} else if (strP2.equals("9")) {
					txtTI10.setText(strP3);
				} else if (strP2.equals("10")) {
					txtTI11.setText(strP3);
				} else if (strP2.equals("11")) {
					txtTI12.setText(strP3);
				}
			} else if (strAction.equals("heartbeat")) {
				// The greeting is refreshed only while logged in, with P3 appended as in the
				// connect-OK case.
				if (m_bLogin == true) {
					lblWelcome.setText(getString(R.string.msgGreeting_OK) + " "
							+ strP3);
					lblMessage
							.setText(getString(R.string.msgConnectToMuse_OK)
									+ "");
					bEnableUI = true;
				} else {
					bDisableUI = true;
				}
			} else if (strAction.equals("general_connecting_start")) {
				bDisableUI = true;
				lblMessage.setText(getString(R.string.msgConnecting));
			} else if (strAction.equals("general_connecting_stop")) {
				// Nothing to do when connecting stops.
			} else if (strAction.equals("general_restart_service")) {
				Log.i("MuseClient", "action=general_restart_service-1");

				// Disconnect before stopping, so the service is not stopped with a live
				// connection.
				mns1.disconnect_muse();
				mns1.stopSelf();

				Log.i("MuseClient", "action=general_restart_service-2");

				// Restart the network service after a short delay
				new Thread() {
					// Runs on its own thread so onReceive returns without waiting out the delay.
					// Any exception ends the restart after it is printed.
					public void run() {
						try {
							Thread.sleep(1000);

							Log.i("MuseClient", "action=general_restart_service-3");

							Intent i1 = new Intent(MuseClient.this,
									MuseNetworkService1.class);
							startService(i1);

							// The filter action must match what the service broadcasts, or no
							// further updates arrive.
							IntentFilter filter1 = new IntentFilter(
									"IOT Receiving Service 1");
							registerReceiver(receiver1, filter1);
							bindService(i1, serviceConnection1,
									BIND_AUTO_CREATE);

							Log.i("MuseClient", "action=general_restart_service-4");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.i("MuseClient", "action=general_restart_service-5");
					}
				}.start();
			}

			// Enable is applied before disable, so disable would win if both were ever set.
			if (bEnableUI == true) {
				Log.i("MuseClient", "enable UI");
				enable_ui();
			}

			if (bDisableUI == true) {
				Log.i("MuseClient", "disable UI");
				disable_ui();
			}
		}

	}

	/**
	 * Stops any running LoginThread and, for LOGIN, starts a fresh one in its place.
	 */
	private class PreLoginThread extends Thread implements Runnable {
		/**
		 * LOGIN unless the creator changes it before start(). Any other type only stops the old
		 * thread.
		 */
		progType pType = progType.LOGIN;

		@Override
		public void run() {
			Log.e(tag, "Stoping 1");

			// After a cancel, waits 3 s before tearing down the old thread.
			if (LastTimeIsCancel) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.i(tag, "Sleep is interrupted.");
					e.printStackTrace();
				}
			}
			Log.e(tag, "Stoping 2");

			if (null != LoginThread) {
				// The interrupt wakes the old thread, and DONE tells it to stop. The join happens
				// only when LastTimeUseDDS is set, so otherwise the old thread may still be
				// finishing when the new one starts.
				LoginThread.interrupt();
				LoginThread.mType = progType.DONE;
				if (LastTimeUseDDS) {
					try {
						LoginThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.e(tag, "Stoping 3");
				LoginThread = null;
			}
			Log.e(tag, "Stoping 4");

			// Cleared so that the next run does not wait again.
			LastTimeIsCancel = false;
			if (pType == progType.LOGIN) {
				// LoginThread is null at this point whenever an old thread existed.
				LoginThread = ConstructThread(LoginThread, pType);
				LoginThread.start();
			}
		}

	}

}
