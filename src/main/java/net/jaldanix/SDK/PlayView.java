/*
 * Drives one on-screen video tile for a device channel. It opens a player instance in the media
 * library, connects, starts streaming, then takes decoded video and audio callbacks: frames are
 * drawn onto its SurfaceView and PCM samples go into its own AudioTrack. Init must run before
 * Play, because Play and the callbacks use the surface, holder and AudioTrack that Init sets.
 * Callbacks are matched to this view by instance number, and the first frame at a new size only
 * allocates the bitmap. DoFoces moves sound between all views in the shared list, and the
 * SurfaceHolder methods forward to the real holder.
 */
package net.jaldanix.SDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

import net.jaldanix.IOTcontrol.Common;

public class PlayView implements SurfaceHolder
{
	public static final String tag = "PlayView";
	public AudioTrack m_AudioTrack;
	/**
	 * Starts at -1, so any valid index passes Play's check that the requested channel differs from
	 * the open one.
	 */
	private int		m_nChannel			= -1; // 目前開的是第幾個 Camera
	/**
	 * -1 means no instance; Release and SetFullDecode test for it, and decode callbacks carrying a
	 * different instance are dropped.
	 */
	public int		m_nInstance			= -1; // 在 libVP 出的 Instance
	public SurfaceView m_pSurface		= null; // 視訊顯示的控制項
	private boolean	m_bViaIP			= true;  // 連線參數
	private SDKInterface			m_pMain				= null;
	private libVideoPlayer				m_pMediaSDK			= null;
	public DeviceDetailInfo				m_pCurrDevice		= null;
	private Bitmap	mBitmap;
	/**
	 * Size of the frames mBitmap was made for; a frame of any other size rebuilds mBitmap and is
	 * not drawn.
	 */
	private int m_nWidth = 0, m_nHeight = 0;  //video view ---> w and h
	public boolean m_bFullScreen = false; //整面秀頁面使用flag
	private boolean	m_bOpenQueue		= true;
	/**
	 * Set by Play and, if still zero, on the first frame once the surface has a width.
	 */
	private int m_nOldSurfaceWidth		= 0;	// 舊的寬
	private int m_nOldSurfaceHeight 	= 0;	// 舊的高
	private SurfaceHolder			m_SurfHolder = null;
	private PlayView _this = this;
	private boolean	m_bFirstTap = true; //雙擊播放時間
	private long	m_firstTapTime = 0; //雙擊播放時間
	private long	m_secondTapTime = 0; //雙擊播放時間
	private static final long DOUBLE_CLICK_MAXDELAY = 700;
	/**
	 * Frames accepted since the last OnTimeCheckFPS call.
	 */
	private int m_nCurrFrames = 0;
	public int m_nFPS = 0;
	private boolean m_bFullDecode = true;
	/**
	 * Equals m_nChannel after Play; DoFoces compares it across views to find the focused one and
	 * skips views still at -1.
	 */
	public int nPlayViewID = -1;
	/**
	 * True only while this view's AudioTrack has been started by DoFoces; OnAudioDecode drops
	 * samples otherwise.
	 */
	public boolean    m_bPlaySound = false;
	/**
	 * Fill of the box behind the FPS text; DoFoces sets white on the focused view and yellow on
	 * the rest.
	 */
	public int m_nFocusColor = Color.YELLOW;
	/**
	 * Sent as a string with the device OID to SetParameters when Play starts video.
	 */
	public int			m_nVideoProfile=3;

	public PlayView(SDKInterface pMain)
	{
		m_pMain = pMain;
		// The media library comes from pMain, so pMain.m_pMedia must already be set when a view is
		// built.
		m_pMediaSDK= m_pMain.m_pMedia;
	}
		/**
		 * The AudioTrack is a 16-bit mono stream at 44100 Hz using the smallest buffer the
		 * platform allows; OnAudioDecode later changes its playback rate per packet.
		 */
		public void Init(SurfaceView pSurface, boolean bViaIP)
	{
		m_bFullDecode = m_pMain.m_bFullDecode;
		m_pSurface = pSurface; 
		m_bViaIP = bViaIP;
		m_SurfHolder = m_pSurface.getHolder();
        int bufsize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_AudioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
	}

	/**
	 * @param nChannel 第几个频道
	 */
	public void Play(int nChannel) {
		// An out-of-range index, or the channel already open, makes the call do nothing, so the
		// same channel is not reconnected.
		if ((nChannel < m_pMain.m_DeviceDetailArray.size())
		&& (m_nChannel != nChannel)) {		
			Log.i(tag,"Play device total " + String.valueOf(m_pMain.m_DeviceDetailArray.size()));
			m_pCurrDevice = (DeviceDetailInfo) m_pMain.m_DeviceDetailArray.get(nChannel);
			if (m_pCurrDevice != null) {
				m_nChannel = nChannel;
				nPlayViewID = nChannel;
				// Storing the size now lets OnVideoDecode draw without waiting for its first-frame
				// size capture.
				m_nOldSurfaceWidth = m_pSurface.getWidth();
				m_nOldSurfaceHeight = m_pSurface.getHeight();
				
				//關閉之前正在使用的Instance //THE PREVIOUS INSTANCE TO CLOSE
				boolean bStopped = m_pMediaSDK.StopVideo(m_nInstance);
				boolean bDeleted = m_pMediaSDK.DelInstance(m_nInstance);
				Log.i(tag,"stopvedio = " + bStopped);
				Log.i(tag,"DelInstance = " + bDeleted);
				
				// 清空声音;
				m_AudioTrack.pause();
				m_AudioTrack.flush();
				m_AudioTrack.stop();
				
				m_nInstance = -1;
				m_bPlaySound =false;
				// 清空旧图
				m_pSurface.destroyDrawingCache();
				m_pSurface.requestFocus();
				
				// 0 selects a direct IP connection and 1 the Hermes route, chosen from m_bViaIP
				// below.
				int nEnableHermes = 0;
				Log.i(tag, "nEnableHermes\t\t: " + String.valueOf(nEnableHermes)); 
				Log.i(tag, "m_szServerIP\t\t: " + m_pMain.m_szServerIP); 
				Log.i(tag, "m_nServerPort\t\t: " + String.valueOf(m_pMain.m_nServerPort)); 
				Log.i(tag, "m_szUserID\t\t\t: " + m_pMain.m_szUserID); 
				Log.i(tag, "g_strHermesID\t\t: " + m_pMain.g_strHermesID); 
				Log.i(tag, "g_strDeviceName\t\t: " + m_pMain.g_strDeviceName); 
				Log.i(tag, "g_strHermesPwdMD5\t: ******"); 
				Log.i(tag, "g_strOwnerID\t\t: " + m_pMain.g_strOwnerID); 
				Log.i(tag, "g_strDeviceName\t\t: " + m_pMain.g_strDeviceName); 
				// parseInt throws NumberFormatException if the proxy port text is not a number,
				// and this happens before any new instance is made.
				Log.i(tag, "g_strProxyListenPort: " + Integer.parseInt(Common.m_pSDK.m_szLocalProxyPort)); 
				// New Instance and VPConnect
				if (m_nInstance == -1) {
					// Decode callbacks are accepted only if they carry this instance number.
					m_nInstance = m_pMediaSDK.NewInstance();
					
					if (m_bViaIP) {
						nEnableHermes = 0;
					} else {
						nEnableHermes = 1;
					}
					// The password is sent as its MD5 digest from m_pMD5; only a mask reaches the
					// log.
					String szMD5pwd = m_pMain.m_pMD5.EncodeMD5(m_pMain.m_szUserPwd);
					Log.i(tag, "m_szUserPwd\t\t\t: ******"); 
					m_pMediaSDK.VPConnect(m_nInstance, nEnableHermes, m_pMain.m_szServerIP,
							m_pMain.m_nServerPort, m_pMain.m_szUserID, szMD5pwd, 
							m_pMain.g_strHermesID, m_pMain.g_strHermesPwdMD5,  m_pMain.g_strOwnerID,m_pMain.g_strDeviceName,
							Integer.parseInt(Common.m_pSDK.m_szLocalProxyPort));
				}
				// Start Video
				m_pMediaSDK.SetParameters(m_nInstance, m_pCurrDevice.m_szOID, Integer.toString(m_nVideoProfile));
				Log.i(tag,"PlayView Start Video");	
				// SetParameters runs first so the stream starts with this device's OID and
				// profile.
				m_pMediaSDK.StartVideo(m_nInstance);
				// 清空旧图
				Canvas canvas = lockCanvas(null);
				if( canvas == null){
					Log.e(tag, "ClearDraw canvas == null"); 
				}
				else
				{
					canvas.drawColor(Color.BLACK); 
					m_SurfHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	// 暫停 Video
	public void PauseVideo() {
		m_pMediaSDK.PauseVideo(m_nInstance);
	}
	
   // 回復暫停的 Video
	public void ResumeVideo() {
		m_pMediaSDK.ResumeVideo(m_nInstance);
	}

	/**
	 * If no instance was ever created, only the AudioTrack is released. After release the
	 * AudioTrack cannot be played again.
	 */
	public void Release() {
		// This branch also blacks out the surface through ClearDraw and stops the track before the
		// release below.
		if (m_nInstance != -1 ) {
			m_pMediaSDK.StopVideo(m_nInstance);
			m_pMediaSDK.DelInstance(m_nInstance);
			m_pSurface.destroyDrawingCache();
			ClearDraw();
			m_AudioTrack.stop();
		}
		m_AudioTrack.release();
	}

	public void SetFullScreen(boolean bFullScreen) {
		m_bFullScreen = bFullScreen;
	}
	
	public void SetFullDecode(boolean bFullDecode) {
		// Has effect only after Play has made an instance; until then the flag copied from pMain
		// in Init stays.
		if (m_nInstance != -1) {
			m_bFullDecode = bFullDecode;
			m_pMediaSDK.SetFullDecodeStatus(m_nInstance,m_bFullDecode);
		}
	}
	
	//Audio Decode
	public void  OnAudioDecode(
	    		int          instance, 
	             byte[]                 bBuffer,
	             int                 size,
	             int                 bitSamples,
	             int                 nchannels,
	             int                 samplesPerSecond
	             )    
	{
		// Samples are written only for this view's instance, with audio enabled globally and this
		// view holding the sound focus from DoFoces.
		if ((m_nInstance == instance) && (m_pMain.m_bEnableAudio) && (m_bPlaySound)) {
			if(bBuffer.length<=0) return;   // 非法测试
			// The rate follows each packet, so streams not at 44100 Hz play at their own speed;
			// the whole array is written, not just size bytes.
			m_AudioTrack.setPlaybackRate(samplesPerSecond);
			m_AudioTrack.write(bBuffer, 0, bBuffer.length);
		}
	}
	
	public void OnVideoDecode(
			int instance, 
			byte[] frame, 
			int size, 
			int w,
			int h)
    {
		if (m_nInstance == instance) {
			m_nCurrFrames++;
			// In full-screen mode the frame goes to the shared full-screen view and this surface
			// is not drawn.
			if(m_bFullScreen) //整面秀
			{
				m_pMain.m_pFullScreen.OnVideoDecode(frame, size, w, h);
			}
			else
			{
				// Until the surface has a width, frames are dropped.
				if ((m_nOldSurfaceWidth == 0)) { // 第一次有圖的時候把舊大小存起來 
					if(m_pSurface.getWidth() == 0){
						return;
					}
					else{
						m_nOldSurfaceWidth = m_pSurface.getWidth();
						m_nOldSurfaceHeight = m_pSurface.getHeight();
					}
				}
				// A frame is drawn only when its size matches mBitmap; otherwise the branch below
				// reallocates.
				if ((m_nWidth == w) && (m_nHeight == h)) {
					// 縮放
					int ww = m_pSurface.getWidth();
					int hh = m_pSurface.getHeight();
					// Fit the frame inside the surface while keeping its aspect ratio. For
					// example, a 640x480 frame in an 800x400 surface gives ratios 0.8 and 1.2, so
					// nDstWidth = 533 and nDstLeft = 133. A 1280x720 frame in 640x480 gives ratios 2.0 and
					// 1.5, so nDstHeight = 360 and nDstTop = 60.
					int nDstLeft=0,nDstTop=0,nDstWidth=ww,nDstHeight=hh;  //使畫面不會因為解析度異常變形
					float w_ratio = (float)w/ww;
		            float h_ratio = (float)h/hh;
		            if (w_ratio > h_ratio){
	                    nDstHeight = (int) (h / w_ratio);
	                    nDstTop = (hh - nDstHeight)/2;
	                }
	                else {
	                    nDstWidth = (int) (w / h_ratio);
	                    nDstLeft = (ww - nDstWidth)/2;
	                }
		            // dst is the centred, letterboxed target; src covers the whole frame.
		            Rect dst = new Rect(nDstLeft, nDstTop, nDstWidth+nDstLeft, nDstHeight+nDstTop);
		            Rect src = new Rect(0, 0, w, h);
					Rect old = new Rect(0, 0, ww, hh);
					Canvas canvas = lockCanvas(old);
					if (canvas!= null) {
						Paint p = new Paint();
						p.setColor(Color.BLACK);
						p.setAntiAlias(true);
						// Black over the whole surface clears the bars and any earlier frame.
						canvas.drawRect(0, 0, ww, hh, p);
						canvas.save();
						// The bitmap is RGB_565, two bytes per pixel, so frame must hold at least
						// w*h*2 bytes or copyPixelsFromBuffer throws.
						mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
						if(mBitmap != null){
							
							if( w < ww || h < hh){
								// gerZoomRotateBitmap gets the frame's own size, so its scale is
								// 1.0 and it returns an unrotated copy; drawBitmap does the
								// scaling into dst.
								Bitmap bmp = gerZoomRotateBitmap(mBitmap, w, h, 0);
								if(bmp == null){
									Log.e(tag, "gerZoomRotateBitmap  bmp == null"); 
								}
								canvas.drawBitmap(bmp, src, dst, null);	
							}
							else{
								canvas.drawBitmap(mBitmap, src, dst, null);
							}
							
							// The box is a fifth of the width by a tenth of the height: on an
							// 800x400 surface it is 160x40, with text size 40 on a baseline at 36.
							if (m_pMain.m_bShowFPS) {
								Paint pTxt = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
								pTxt.setColor(m_nFocusColor);//設定焦點顏色
								canvas.drawRect(new Rect(0,0,ww/5,hh/10),pTxt);
								pTxt.setColor(Color.RED);
								pTxt.setTextSize(hh/10);
								canvas.drawText(String.valueOf(m_nFPS) + "fps",0, hh/11, pTxt);
							}
						}
						canvas.restore();
						unlockCanvasAndPost(canvas);
					}
				} else {
					// On a new size the old bitmap is recycled and a new one made; this frame is
					// skipped and the next one at this size is drawn.
					m_nWidth = w;
					m_nHeight = h;
					if (mBitmap != null && !mBitmap.isRecycled()) {
						mBitmap.recycle();
					}
					mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				}
			}
		}
    }
	
	/**
	 * Scales by the smaller of the two ratios, so the result fits newWidth by newheight: 640x480
	 * into 320x320 gives ratios 0.5 and 0.667, both become 0.5, result 320x240. It then rotates by
	 * rotate degrees, with filtering.
	 */
	public Bitmap gerZoomRotateBitmap(Bitmap bmpOrg, int newWidth, int newheight, int rotate){
		int width = bmpOrg.getWidth();
		int height = bmpOrg.getHeight();
        
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newheight / height;
        if(scaleWidth > scaleHeight){
        	scaleWidth = scaleHeight;
        }
        else{
        	scaleHeight = scaleWidth;
        }
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postRotate(rotate);
		Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height, matrix, true);
		return resizeBitmap;
    }
	
	/**
	 * Blacks out the surface and clears m_bOpenQueue; if no canvas is available it only logs.
	 */
	void ClearDraw() {
		m_bOpenQueue = false;
		Canvas canvas = lockCanvas(null);
		if( canvas == null){
			Log.e(tag, "ClearDraw canvas == null"); 
		}
		else
		{
			canvas.drawColor(Color.BLACK); 
			m_SurfHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public void addCallback(Callback callback) {
		Log.e(tag, "檢查 addCallback");
		m_SurfHolder.addCallback(callback);
	}

	@Override
	public Surface getSurface() {
		return m_SurfHolder.getSurface();
	}

	@Override
	public Rect getSurfaceFrame() {
		return m_SurfHolder.getSurfaceFrame();
	}

	@Override
	public boolean isCreating() {
		return m_SurfHolder.isCreating();
	}

	@Override
	public Canvas lockCanvas() {
		return m_SurfHolder.lockCanvas();
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		// The dirty rect is not passed on; the whole surface is locked.
		return  m_SurfHolder.lockCanvas();
	}

	@Override
	public void removeCallback(Callback callback) {
		Log.e(tag, "檢查 removeCallback");
		m_SurfHolder.removeCallback(callback);
	}

	@Override
	public void setFixedSize(int width, int height) {
		m_SurfHolder.setFixedSize(width, height);
	}

	@Override
	public void setFormat(int format) {
		m_SurfHolder.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		m_SurfHolder.setKeepScreenOn(screenOn);    
	}

	@Override
	public void setSizeFromLayout() {
		m_SurfHolder.setSizeFromLayout();
	}

	@Override
	public void setType(int type) {
		m_SurfHolder.setType(type);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		m_SurfHolder.unlockCanvasAndPost(canvas);
	}
	
	public void SetVisible(boolean bVisible){
		if (bVisible) {
			m_pSurface.setVisibility(View.VISIBLE);
			// Showing the view also leaves full-screen mode, so OnVideoDecode draws here again.
			m_bFullScreen=false;
		} else {		
			m_pSurface.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * Makes this view the current one and reports its device, then walks every view: the one whose
	 * ID matches starts audio decode and its track, and the others stop sound. With IDs 0, 1 and 2
	 * and focus on 1, view 1 plays and turns white, while 0 and 2 stop and turn yellow.
	 */
	public void DoFoces(){
		//選取播放區
		m_pMain.m_pCurrPlayView = this;
		m_pMain.m_pCallBackFun.OnFocesPlayView(this.m_pCurrDevice);
		
		//停止背景影音的播放,播放目前焦點的聲音
		Log.i(tag, "檢查ONTOUCH "+"------Channel : "+ 
				Integer.toString(m_pMain.m_PlayViewArray.size()));
		for (int i = 0; i <m_pMain.m_PlayViewArray.size() ; i++) {
			PlayView p = (PlayView) m_pMain.m_PlayViewArray.get(i);
			if (p.nPlayViewID!=-1) {
				if (p.nPlayViewID == m_pMain.m_pCurrPlayView.nPlayViewID) { //目前選擇的焦點是Play，其它全部停止播放
					if (m_pMain.m_bEnableAudio) { //若有開啟 Audio功能
						// The check keeps AudioDecode and play from being issued again on a view
						// already playing.
						if (!p.m_bPlaySound ) { //do nothing if already playing
							Log.i(tag, "ONTOUCH "+"@----Channel : "+ 
									Integer.toString(p.nPlayViewID)+ " PLAY SOUND");							
							p.m_pMediaSDK.AudioDecode(p.m_nInstance);
							p.m_AudioTrack.play();
							p.m_bPlaySound = true ;
						}		
					}//if m_bEnableAudio
					p.m_nFocusColor = Color.WHITE;
				}else{		
					Log.i(tag, "ONTOUCH "+"------Channel : "+ 
							Integer.toString(p.nPlayViewID)+ " STOP SOUND");
					if(p.m_bPlaySound){
						p.m_bPlaySound = false;
						p.m_AudioTrack.pause();
						p.m_AudioTrack.flush();
						p.m_AudioTrack.stop();
					}
					p.m_nFocusColor = Color.YELLOW;
				}               		
			}//if (p.nPlayViewID!=-1)
		}// for
	}
	
	public void OnTimeCheckFPS(){
		// m_nFPS becomes the frames since the previous call: calls once a second with 25 frames
		// between them show 25fps.
		m_nFPS = m_nCurrFrames;
		m_nCurrFrames = 0;
	}
}
