package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.SDK.ServerInfo;

public class MuseClient extends Activity implements CallBackFun
{
	//==========================================================
	// Global enum, variables
	//==========================================================
	// Layout types
	public static enum layoutType { HermesDDS, Local_search, IP_address };
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	public static layoutType currentLayout;
	static Activity g_activityMuseClient;														// public variable for the object of the main activity

	// Login result message
	public String m_retMsg = "";

	// Inner class variables
	private enum progState { RUNNING, DONE };
	private enum progType { SEARCHING, H_SEARCHING, LOGIN, INVITELIST, DONE };

	// Local variables
	private String tag = "MuseClient";															// for debug msg
	private int m_nPage = 0;																	// current page
	private int thredshold_W;																	// threshold for left/right scroll gesture
	private float m_fx0, m_fy0;																	// selected point
	private net.jaldanix.eV.DeviceList_Adapter hermesDDS_adapter, local_adapter;					// adapters for HermesDDS and local search results
	private List<net.jaldanix.eV.DeviceItem> hermesDDS_searchList;								// list in the search result
	private List<net.jaldanix.eV.DeviceItem> local_searchList;
	private ArrayList<String> device_Type_List = null;
	private LinearLayout videoView;
	private FrameLayout videoView2;
	private SurfaceView surfaceView;
	private int m_nLoginError = 0;																// error occurs when talk to Agent or Login
	public boolean m_bLoginStatus = false;
	public boolean logining_flag = false;

	// Layout variables
	private EditText m_editIP;
	private LinearLayout m_layoutByLogin;
	private LinearLayout m_layoutLoginFailed;
	private LinearLayout m_layoutProgressBar;
	private LinearLayout m_layoutProgressBar2;
	private ListView m_lvAutoDiscovery;
	private ListView m_lvHermesDDS;

	// Thread variabls
	private ChildThread m_chldThread;															// timing thread for device detail
	private ProgressThread SearchThread, H_SearchThread, LoginThread;							// progress bar threads

    private boolean NowLogin = false;

	// Touch listener: swipe left/right to switch between the login pages
	private View.OnTouchListener lsnrMain = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean handled = false;
			// Swipes switch pages only while the login layout is hidden; otherwise every event
			// returns false and is left to other views.
			if (m_layoutByLogin.getVisibility() != View.VISIBLE)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					Log.i(tag, "Down (" + event.getX() + "," + event.getY() + ")");
					m_fx0 = event.getX();
					m_fy0 = event.getY();
					handled = true;
					break;

				case MotionEvent.ACTION_UP:
					Log.i(tag, "Up (" + event.getX() + "," + event.getY() + ")");
					// The keyboard is hidden and the IP field unfocused on every lift, even when
					// no page change follows.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editIP.getWindowToken(), 0);
					if (m_editIP.isFocused())
						m_editIP.clearFocus();

					// A rightward drag past the threshold goes back one page. Pages 0, 1 and 2 map
					// to HermesDDS, Local_search and IP_address, and the page never leaves that
					// range.
					if (event.getX() - m_fx0 > thredshold_W)
					{
						Log.i(tag, "<-- scroll left");
						if (m_nPage > 0)
						{
							m_nPage--;
							if (m_nPage == 0)
							{
								currentLayout = layoutType.HermesDDS;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 1)
							{
								currentLayout = layoutType.Local_search;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 2)
							{
								currentLayout = layoutType.IP_address;
								changeLayout(currentLayout);
							}
						}
					}
					else
					{
						// A move shorter than the threshold in either direction breaks out before
						// handled is set, so a plain tap returns false.
						if (!(m_fx0 - event.getX() > thredshold_W))
						{
							Log.i(tag, "no action");
							break;
						}
						Log.i(tag, "scroll right -->");
						// A leftward drag past the threshold goes forward one page, stopping at
						// page 2.
						if (m_nPage < 2)
						{
							m_nPage++;
							if (m_nPage == 0)
							{
								currentLayout = layoutType.HermesDDS;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 1)
							{
								currentLayout = layoutType.Local_search;
								changeLayout(currentLayout);
							}
							else if (m_nPage == 2)
							{
								currentLayout = layoutType.IP_address;
								changeLayout(currentLayout);
							}
						}
					}
					handled = true;
					break;

				case MotionEvent.ACTION_CANCEL:
					Log.i(tag, "Cancel");
					handled = true;
					break;

				case MotionEvent.ACTION_OUTSIDE:
					Log.i(tag, "Outside");
					handled = true;
					break;

				default:
					break;
				}
			}
			return handled;
		}
	};

	//==========================================================
	// handler from agents or SDK: login / search / invite devices
	//==========================================================
    // Handler for Search / Login messages
	// Define the Handler that receives messages from the thread and update the progress
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String prog_Type = msg.getData().getString("TYPE");
			boolean b_interrupt = msg.getData().getBoolean("INTERRUPT",false);
			Log.d(tag, "f type:"+prog_Type+"f interrupt:"+b_interrupt);
			// Each message names its progType under TYPE. INTERRUPT defaults to false and is only
			// logged.
			if (prog_Type.equals(progType.SEARCHING.toString()))
			{
				// The finished thread is stopped and its field cleared first, so it is handled
				// once.
				if (SearchThread != null)
				{
					SearchThread.interrupt();
					SearchThread.mState = progState.DONE;
					SearchThread = null;
				}
				// Results are rebuilt from the SDK's server array on every search.
				local_searchList.clear();
				if(net.jaldanix.eV.Common.m_pSDK.m_ServerInfoArray.size()>0)
				{
					net.jaldanix.eV.Common.m_pSDK.FilterServerInfoArray();
					net.jaldanix.eV.DeviceItem tempItem;
					for (int i = 0; i < net.jaldanix.eV.Common.m_pSDK.m_ServerInfoArray.size(); i++)
					{
						ServerInfo sztemp;
						sztemp = (ServerInfo) net.jaldanix.eV.Common.m_pSDK.m_ServerInfoArray.get(i);
						String s;
						// A server with an empty name is listed by its IP.
						if ("".equals(sztemp.Name))
							s = sztemp.IP;
						else
							s = sztemp.Name;

						tempItem = new net.jaldanix.eV.DeviceItem(s, sztemp.IP,sztemp.Port);
						local_searchList.add(tempItem);
						device_Type_List.add(sztemp.ProductType);
					}
				}
				else
				{
					// With no servers, one placeholder item carries the "not found" text in its IP
					// slot.
					net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem("", getString(R.string.lblNoServerFound), "");
					local_searchList.add(tempItem);
					if (local_adapter != null)
						local_adapter.notifyDataSetChanged();
				}
				// The adapter is created on the first result only; later results just refresh it.
				if (local_adapter == null)
				{
						local_adapter = new net.jaldanix.eV.DeviceList_Adapter(
								MuseClient.this, R.layout.item_device,
								local_searchList);
						m_lvAutoDiscovery.setAdapter(local_adapter);
				}
				else
				{
					local_adapter.notifyDataSetChanged();
				}
			}
			else if (prog_Type.equals(progType.H_SEARCHING.toString()))
			{
				if (H_SearchThread != null)
				{
					H_SearchThread.interrupt();
					H_SearchThread.mState = progState.DONE;
					H_SearchThread = null;
				}
				if (hermesDDS_adapter == null)
				{
					hermesDDS_adapter = new net.jaldanix.eV.DeviceList_Adapter(MuseClient.this, R.layout.item_device, hermesDDS_searchList);
					m_lvHermesDDS.setAdapter(hermesDDS_adapter);
				}
				hermesDDS_adapter.notifyDataSetChanged();
				// The placeholder is added only when the HermesDDS list came back empty.
				if (hermesDDS_searchList.size() == 0)
				{
					net.jaldanix.eV.DeviceItem tempItem = new net.jaldanix.eV.DeviceItem("", getString(R.string.lblNoServerFound), "");
					hermesDDS_searchList.add(tempItem);
					hermesDDS_adapter.notifyDataSetChanged();
				}
			}
			else if (prog_Type.equals(progType.LOGIN.toString())) {
				if(LoginThread != null)
				{
					LoginThread.interrupt();
					LoginThread.mState = progState.DONE;
					LoginThread = null;
				}

				Log.d("============","檢查m_nLoginError = "+m_nLoginError);
				// A true result from showMessage counts as a failed login. The SDK task is then
				// released and recreated with 0 before the next attempt.
				if (net.jaldanix.eV.Common.showMessage(g_activityMuseClient, m_retMsg))
				{
					Log.i(tag, "m_nLoginError=" + m_nLoginError);
					m_bLoginStatus = false;
					m_layoutLoginFailed.setVisibility(View.VISIBLE);		//利用login失敗的layout進行轉移到後台
					m_layoutByLogin.setVisibility(View.GONE);
					m_layoutProgressBar2.setVisibility(View.GONE);				//關閉login progressBar

					net.jaldanix.eV.Common.m_pSDK.m_pTask.ReleaseUniTask();
					net.jaldanix.eV.Common.m_pSDK.m_pTask.CreateUniTask(0);
				}
				else
				{
					m_bLoginStatus = true;
				}

				// On success, the callback and play view are set on the SDK before the
				// device-detail thread starts polling.
				if ( m_bLoginStatus ){	//login 成功
					// 儲存帳號訊息
					save_settings();
                    NowLogin= false;
					videoView.setVisibility(View.GONE);						//關閉findDevice

					m_layoutProgressBar2.setVisibility(View.GONE);				//關閉login progressBar
					videoView2.setVisibility(View.VISIBLE);
					net.jaldanix.eV.Common.m_pSDK.FocesView(surfaceView);
					m_layoutByLogin.setVisibility(View.GONE);
					m_layoutProgressBar.setVisibility(View.VISIBLE);			//開啟playback progressBar
					net.jaldanix.eV.Common.m_pSDK.SetCallBack(MuseClient.this);
					net.jaldanix.eV.Common.m_pSDK.IsShowFPS(false);
					net.jaldanix.eV.Common.m_pSDK.SetPlayView(surfaceView);
					net.jaldanix.eV.Common.m_pSDK.SetMultiViewDecodeStatus(true);
					net.jaldanix.eV.Common.m_pSDK.SetSingleViewDecodeStatus(false);
					m_chldThread = new ChildThread(device_handler);
					m_chldThread.setState(1);
					m_chldThread.setType(0);
					// start thread
					m_chldThread.start();
					// 已經登入成功過了
					autoLogin = true;
				}
				// Set after every login result, whether it succeeded or failed.
				logining_flag = true;
			}
		}
	};

	// Handler for device detail messages
	// Define the Handler that receives messages from the thread and update the progress
	final Handler device_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A message with what == 1 triggers an FPS check. The total field is read from every
			// message.
			if (msg.what == 1)
			{
				net.jaldanix.eV.Common.m_pSDK.CheckFPS();
			}
			int total = msg.getData().getInt("total");
			// A total of 1 means the device details are ready. The thread is stopped and the
			// overlay is set up once; playback starts only when m_bGetDeviceList is set.
			if ((total == 1) && (m_chldThread!=null))
			{
				//Stop thread
				m_chldThread.setState(0);
				m_chldThread.interrupt();

				Log.d(tag,"THREAD STOP");
				// 設定疊圖
				SettingUI();
				Log.d(tag,"DeviceNum :"+String.valueOf(net.jaldanix.eV.Common.m_pSDK.m_DeviceDetailArray.size()));
				if(m_bGetDeviceList)
				{
					// Play
					Play(0);
					net.jaldanix.eV.Common.m_pSDK.SetMultiViewDecodeStatus(true);
					net.jaldanix.eV.Common.m_pSDK.SetSingleViewDecodeStatus(false);
					m_layoutProgressBar.setVisibility(View.GONE);				//關閉playback progressBar
				}
			}
		}
	};

	private boolean m_bGetDeviceList = false;
	private boolean autoLogin = true;
}
