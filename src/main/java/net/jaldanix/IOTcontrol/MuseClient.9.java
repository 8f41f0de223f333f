package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

import net.jaldanix.SDK.CallBackFun;
import net.jaldanix.SDK.libUniTask;
import net.jaldanix.WebServices.WebServicesApi;

public class MuseClient extends Activity implements CallBackFun
{
	private enum progState //進度state
	{
		RUNNING, DONE
	}

	private enum progType //進度type
	{
		SEARCHING, H_SEARCHING, LOGIN,INVITELIST, DONE
	}

	 public	enum layoutType
	    {
	    	HermesDDS,
	    	Local_search,
	    	IP_address
	    }
	
	private List<net.jaldanix.eV.DeviceItem> hermesDDS_searchList;
	private ProgressThread LoginThread = null; 
	public static String g_strHermesPwd;
	//SharedPreferences keys for saved user input
	private String SETTING_PREF = "MuseClient_Pref";
	private String SHARED_MSG_USE = "Use";
	private String SHARED_MSG_NAME_IP = "Name_IP";
	private String SHARED_HISB_PASSWORD = "HISB_Password";
	private String SHARED_MSG_IP = "IP";
	private String SHARED_HISB_HID = "HISB_HID";
	private String SHARED_HISB_HNAME = "HISB_HNAME";
	private String SHARED_HISB_HPW = "HISB_HPW";
	public String m_retMsg = "" ;
	//tag for log
	private String tag = "MuseClient";

	private ArrayList<String> device_Type_List_HDDS = null;
	private int m_nLoginError = 0;

	//Thread:progressThread
	private class ProgressThread extends Thread implements Runnable
	{
		public progType mType;
		public progState mState;
		Handler mHandler;

		// Constructor
		ProgressThread(Handler h)
		{
			mHandler = h;
		}

		// Invoked when the thread starts; the result is reported to the Handler.
		@Override
		public void run()
		{
			Log.e(tag, "thread start :" + mType);
			if(mState == progState.RUNNING)
			{
				if(mType == progType.SEARCHING)
				{
                	net.jaldanix.eV.Common.m_pSDK.StartSearchServer(0);

                	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("TYPE", mType.name());
					b.putBoolean("INTERRUPT", false);
					msg.setData(b);
					mHandler.sendMessage(msg);
					Log.d("THREAD","-----");
				}
				else if(mType == progType.LOGIN)
				{
					Log.d(tag,"Login Thread");
					Log.i(tag, "1:LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					try
					{
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					SharedPreferences settings = getSharedPreferences(SETTING_PREF, Activity.MODE_PRIVATE);
					int nUse = settings.getInt(SHARED_MSG_USE, 2);
					Log.i(tag, "超級檢查2,讀出SHARED_HISB_HID="+settings.getString(SHARED_HISB_HID, ""));
					String device_HDDSowner = settings.getString(SHARED_HISB_HID, "");
					String device_HDDSname = settings.getString(SHARED_HISB_HNAME, "");
					settings.getString(SHARED_HISB_HPW, "");
					settings.getString(SHARED_MSG_NAME_IP, "");
					settings.getString(SHARED_HISB_PASSWORD, "");
					if(nUse ==1)//IP address
					{
						settings.getString(SHARED_MSG_IP, "");
					}
					Log.i(tag, "2:LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					
					if(nUse != 0 && nUse != 1)//未設定
					{
						if(device_HDDSowner.equals("") || device_HDDSname.equals(""))
						{
							m_nLoginError = -1;
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("TYPE", mType.name());
							b.putBoolean("INTERRUPT", false);
							msg.setData(b);
							mHandler.sendMessage(msg);
							return;
						}
						net.jaldanix.eV.Common.m_pSDK.EncodeMD5(g_strHermesPwd);
						Log.d(tag,"In Login");
						Log.i(tag,"Login VIA HERMESDDS");
					}
					else
					{
						Log.i(tag,"Login VIA IP");
					}
					
					try
					{
						UniXML vXml = new UniXML();
						vXml.addNode(null, "UserID", libUniTask.m_strUser);
						vXml.addNode(null, "Pwd", net.jaldanix.eV.Common.m_pSDK.EncodeMD5(libUniTask.m_strPwd));
						m_retMsg = net.jaldanix.eV.Common.m_pSDK.m_pTask.SubmitRequest("Login", vXml.getXML());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					Log.i(tag, "1");
					Log.i(tag, "LoginThread is interrupt = "+isInterrupted());
					Log.i(tag, "LoginThread.mType = "+LoginThread.mType.toString());
					if(!isInterrupted() && mType == progType.LOGIN)
					{
						Log.i(tag, "2");
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("TYPE", mType.name());
						b.putBoolean("INTERRUPT", false);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}
				else if (mType == progType.H_SEARCHING)
				{
					Bundle bundle;
					int avalible_pos = 0;
					hermesDDS_searchList.clear(); 
					
					//Member_Device_List 
					if(!isInterrupted()) // 沒被打斷才進來
					{
						WebServicesApi ws_MDL = new WebServicesApi(MuseClient.this, "Member_Device_List");
						bundle = webServiceRequest(ws_MDL);
						
						if(bundle.getString("errorCode").equals("I00014"))
						{
							int memberCount = bundle.getInt("memberCount");
							
							if(memberCount > 0) {
								for(int i =0 ; i < memberCount ; i++){
									Bundle b = bundle.getBundle("member"+String.valueOf(i)); //單一裝置數據bundle空間
									int nType = b.getInt("roleType");
									if(nType ==1 || nType ==2 || nType ==4 || nType==7 || nType==8)
									{
										net.jaldanix.eV.DeviceItem item = new net.jaldanix.eV.DeviceItem(
												b.getString("roleId"),
												b.getString("roleName"),
												"",
												bundle.getString("memberNickName"),
												b.getString("deviceStatus"),				
												b.getString("oid"), //OID
												b.getString("nickName"),//裝置暱稱
												b.getString("specialId"),
												b.getString("specialIndex"),
												"Member_Device_List");
										
										//status "0" goes to the end, others are inserted at the front
										if(b.getString("deviceStatus").equals("0"))
										{
											hermesDDS_searchList.add(item);//member_device
											device_Type_List_HDDS.add(String.valueOf(nType));
										}
										else
										{
											hermesDDS_searchList.add(avalible_pos, item);//member_device
											device_Type_List_HDDS.add(avalible_pos,String.valueOf(nType));
											avalible_pos ++ ; 
										}
										
									}
									
								}
							}
						}
					}
					if(!isInterrupted())
					{
						//Member_OtherDevice_List
						WebServicesApi ws_MDL = new WebServicesApi(MuseClient.this, "Member_OtherDevice_List");
						bundle = webServiceRequest(ws_MDL);
						
						if(bundle.getString("errorCode").equals("I00015"))
						{
							int memberCount = bundle.getInt("memberCount");
							
							if(memberCount > 0)
							{
								for(int i =0 ; i < memberCount ; i++){
									Bundle b = bundle.getBundle("member"+String.valueOf(i)); //單一裝置數據bundle空間
									int nType = b.getInt("roleType");
									if(nType ==1 || nType ==2 || nType ==4 || nType==7 || nType==8)
									{
										net.jaldanix.eV.DeviceItem item = new net.jaldanix.eV.DeviceItem(
												b.getString("roleId"),
												b.getString("roleName"),
												"",
												b.getString("memberNickName"),
												b.getString("deviceStatus"),				
												b.getString("oid"), //OID
												b.getString("nickName"),//裝置暱稱
												b.getString("specialId"),
												b.getString("specialIndex"),
												"Member_OtherDevice_List");
										//status "0" goes to the end, others are inserted at the front
										if(b.getString("deviceStatus").equals("0"))
										{
											hermesDDS_searchList.add(item);//member_device
											device_Type_List_HDDS.add(String.valueOf(nType));
										}
										else
										{
											hermesDDS_searchList.add(avalible_pos, item);//member_device
											device_Type_List_HDDS.add(avalible_pos,String.valueOf(nType));
											avalible_pos ++ ; 
										}
									}									
								} //for loop
							}
						}
					}
					
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("TYPE", mType.name());
					b.putBoolean("INTERRUPT", false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	

}
