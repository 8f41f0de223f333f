// Stand-in for the native video library (stream decoding and rendering can't be had). Each
// instance is one stream: VPConnect records the server it comes from, SetParameters the camera,
// and from StartVideo to StopVideo it hands a decoded RGB_565 frame to SDKInterface.stcVideoCB
// every 100 ms on the main looper (a test picture: a colour chosen by the camera OID with a bar
// that moves each frame); after AudioDecode also 100 ms of 16-bit mono PCM to stcAudioCB.
package net.jaldanix.SDK;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class libVideoPlayer {
	public static final int WIDTH = 320, HEIGHT = 240, PERIOD_MS = 100, SAMPLE_RATE = 8000;
	private static final short[] COLOURS = {(short) 0xF800, (short) 0x07E0, (short) 0x001F, (short) 0x07FF};

	private final SDKInterface m_pMain;
	private final Handler m_pHandler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Stream> m_mapStreams = new HashMap<Integer, Stream>();
	private int m_nNext = 0;

	private class Stream implements Runnable {
		final int m_nID;
		String m_szServer = null, m_szCamera = "";
		boolean m_bStarted, m_bPaused, m_bFullDecode = true, m_bAudio;
		int m_nFrame;

		Stream(int id) { m_nID = id; }

		@Override
		public void run() {
			if (!m_bStarted)
				return;
			// without full decoding only every fifth (key) frame is decoded
			if (!m_bPaused && (m_bFullDecode || m_nFrame % 5 == 0)) {
				byte[] frame = Picture();
				m_pMain.stcVideoCB(m_nID, frame, frame.length, WIDTH, HEIGHT);
				if (m_bAudio) {
					byte[] pcm = Tone();
					m_pMain.stcAudioCB(m_nID, pcm, pcm.length, 16, 1, SAMPLE_RATE);
				}
			}
			m_nFrame++;
			m_pHandler.postDelayed(this, PERIOD_MS);
		}

		private byte[] Picture() {
			short bg = COLOURS[Math.abs(m_szCamera.hashCode()) % COLOURS.length];
			int bar = (m_nFrame * 8) % WIDTH;
			byte[] frame = new byte[WIDTH * HEIGHT * 2];
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++) {
					short px = (x >= bar && x < bar + 16) ? (short) 0xFFFF : bg;
					int i = (y * WIDTH + x) * 2;
					frame[i] = (byte) px;
					frame[i + 1] = (byte) (px >> 8);
				}
			return frame;
		}

		private byte[] Tone() {
			int n = SAMPLE_RATE * PERIOD_MS / 1000;
			byte[] pcm = new byte[n * 2];
			for (int k = 0; k < n; k++) {
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (m_nFrame * n + k) / SAMPLE_RATE));
				pcm[2 * k] = (byte) s;
				pcm[2 * k + 1] = (byte) (s >> 8);
			}
			return pcm;
		}
	}

	public libVideoPlayer(SDKInterface pMain) {
		m_pMain = pMain;
	}

	public int InitSDK() {
		return 0;
	}

	public void SDKCleanup() {
		for (Stream s : m_mapStreams.values()) {
			s.m_bStarted = false;
			m_pHandler.removeCallbacks(s);
		}
		m_mapStreams.clear();
	}

	public int NewInstance() {
		int id = m_nNext++;
		m_mapStreams.put(id, new Stream(id));
		return id;
	}

	public boolean DelInstance(int nInstance) {
		StopVideo(nInstance);
		return m_mapStreams.remove(nInstance) != null;
	}

	public int VPConnect(int nInstance, int nEnableHermes, String szServerIP, int nServerPort, String szUserID,
			String szPwdMD5, String szHermesID, String szHermesPwdMD5, String szOwnerID, String szDeviceName,
			int nProxyPort) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null)
			return -1;
		s.m_szServer = nEnableHermes == 1 ? "127.0.0.1:" + nProxyPort : szServerIP + ":" + nServerPort;
		return 0;
	}

	public int SetParameters(int nInstance, String szCameraOID, String szProfile) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null)
			return -1;
		s.m_szCamera = szCameraOID;
		return 0;
	}

	public int StartVideo(int nInstance) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null || s.m_szServer == null || s.m_bStarted)
			return -1;
		s.m_bStarted = true;
		m_pHandler.postDelayed(s, PERIOD_MS);
		return 0;
	}

	public boolean StopVideo(int nInstance) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null || !s.m_bStarted)
			return false;
		s.m_bStarted = false;
		m_pHandler.removeCallbacks(s);
		return true;
	}

	public int PauseVideo(int nInstance) {
		return SetPaused(nInstance, true);
	}

	public int ResumeVideo(int nInstance) {
		return SetPaused(nInstance, false);
	}

	private int SetPaused(int nInstance, boolean bPaused) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null)
			return -1;
		s.m_bPaused = bPaused;
		return 0;
	}

	public int SetFullDecodeStatus(int nInstance, boolean bFullDecode) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null)
			return -1;
		s.m_bFullDecode = bFullDecode;
		return 0;
	}

	public int AudioDecode(int nInstance) {
		Stream s = m_mapStreams.get(nInstance);
		if (s == null)
			return -1;
		s.m_bAudio = true;
		return 0;
	}
}
