/*
 * Stand-in for the vendor's native video SDK (com.renvonia.gviewer.NetClient), which can't be had
 * here. It keeps only the static calls the app makes. The file search asks the platform stand-in
 * at the address given to SetDirSvr (GET /video/recordings). Live and recorded streams give
 * generated frames (a solid colour per channel, ARGB, VIDEO_WIDTH x VIDEO_HEIGHT) at 10 fps and
 * silent audio (PCM 8 kHz mono 16-bit). PTZ commands are accepted; talkback counts the audio it is
 * sent and answers silence. What the devices are sent (PTZ commands, talkback start and end) is
 * logged, for tests to read with getDeviceLog().
 */
package com.renvonia.gviewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetClient {

	public static final int VIDEO_WIDTH = 176;
	public static final int VIDEO_HEIGHT = 144;

	/** Frame or record copied. */
	public static final int RET_OK = 0;
	/** Nothing ready yet. */
	public static final int RET_WAIT = 1;
	/** Search finished or recorded stream at its end. */
	public static final int RET_END = 99;
	/** Search failed or unknown handle. */
	public static final int RET_FAILED = 100;

	private static final int FRAME_MS = 100;
	private static final int AUDIO_BYTES_PER_MS = 16;
	private static final int[] COLORS = {0xFF1E64C8, 0xFF2E9E46, 0xFFC8501E, 0xFF9B30B0,
			0xFF20A0A0, 0xFFB0A020, 0xFF606060, 0xFFC02060};

	private static String sSvrIp = null;
	private static int sSvrPort = 0;
	private static long sNextHandle = 1;
	private static final Map<Long, Object> sHandles = new HashMap<Long, Object>();
	private static final List<String> sDeviceLog = new ArrayList<String>();

	private static class Search {
		String devIdno;
		int location;
		boolean started = false;
		int state = RET_WAIT;
		List<String> records = new ArrayList<String>();
	}

	private static class Stream {
		String devIdno;
		int chn;
		boolean talk;
		boolean vod;
		int lengthMs;
		int posMs = 0;
		long lastFrame = 0;
		long lastAudio = System.currentTimeMillis();
	}

	public static synchronized void Initialize() {
		sDeviceLog.clear();
	}

	/** For tests: "ptz <devIdno> <chn> <cmd>", "talk <devIdno> <chn>", "talk end <devIdno>", oldest first. */
	public static synchronized List<String> getDeviceLog() {
		return new ArrayList<String>(sDeviceLog);
	}

	public static synchronized void UnInitialize() {
		sHandles.clear();
	}

	public static synchronized void SetDirSvr(String wanIp, String lanIp, int port, int lan) {
		sSvrIp = (lan != 0) ? lanIp : wanIp;
		sSvrPort = port;
	}

	private static synchronized long addHandle(Object o) {
		long h = sNextHandle++;
		sHandles.put(h, o);
		return h;
	}

	private static synchronized Object getHandle(long h) {
		return sHandles.get(h);
	}

	// ---- recording search ----

	public static long SFOpenSrchFile(String devIdno, int location, int type) {
		Search s = new Search();
		s.devIdno = devIdno;
		s.location = location;
		return addHandle(s);
	}

	public static void SFStartSearchFile(long h, int year, int month, int day, int fileType, int chn,
			int begin, int end) {
		Object o = getHandle(h);
		if (!(o instanceof Search)) {
			return;
		}
		final Search s = (Search) o;
		final String url;
		synchronized (NetClient.class) {
			if (s.started) {
				return;
			}
			s.started = true;
			url = "http://" + sSvrIp + ":" + sSvrPort + "/video/recordings?devIdno=" + encode(s.devIdno)
					+ "&location=" + s.location + "&year=" + year + "&month=" + month + "&day=" + day
					+ "&fileType=" + fileType + "&chn=" + chn + "&begin=" + begin + "&end=" + end;
			if (sSvrIp == null) {
				s.state = RET_FAILED;
				return;
			}
		}
		new Thread("NetClient-search") {
			public void run() {
				List<String> lines = new ArrayList<String>();
				int state = RET_END;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == 200) {
						BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						String line;
						while ((line = in.readLine()) != null) {
							if (line.length() > 0) {
								lines.add(line);
							}
						}
						in.close();
					} else {
						state = RET_FAILED;
					}
				} catch (Exception e) {
					state = RET_FAILED;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				synchronized (NetClient.class) {
					s.records.addAll(lines);
					s.state = state;
				}
			}
		}.start();
	}

	public static void SFStartSearchFile1078(long h, int year, int month, int day, int fileType, int chn,
			int begin, int end, long alarm, int recType, int streamType, int storageType) {
		SFStartSearchFile(h, year, month, day, fileType, chn, begin, end);
	}

	/** Copies one NUL-terminated record into buf and returns 0; 99 when done, 100 failed, 1 not ready. */
	public static synchronized int SFGetSearchFile(long h, byte[] buf, int len) {
		Object o = sHandles.get(h);
		if (!(o instanceof Search)) {
			return RET_FAILED;
		}
		Search s = (Search) o;
		if (s.state == RET_FAILED) {
			return RET_FAILED;
		}
		if (!s.records.isEmpty()) {
			byte[] b = s.records.remove(0).getBytes();
			int n = Math.min(b.length, len - 1);
			System.arraycopy(b, 0, buf, 0, n);
			buf[n] = 0;
			return RET_OK;
		}
		return s.state;
	}

	public static synchronized void SFStopSearchFile(long h) {
		Object o = sHandles.get(h);
		if (o instanceof Search) {
			((Search) o).records.clear();
		}
	}

	public static synchronized void SFCloseSearchFile(long h) {
		sHandles.remove(h);
	}

	private static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	// ---- live and recorded streams ----

	/** Opens the live stream of a device channel (mode 0 main, 1 sub stream). Returns 0 on failure. */
	public static long OpenRealPlay(String devIdno, int chn, int mode) {
		if (devIdno == null || devIdno.length() == 0) {
			return 0;
		}
		Stream s = new Stream();
		s.devIdno = devIdno;
		s.chn = chn;
		return addHandle(s);
	}

	/**
	 * Opens a recorded file from its search record
	 * (name;year;month;day;begin;end;devIdno;chn;...). Returns 0 on failure.
	 */
	public static long OpenVod(String fileInfo) {
		String[] f = (fileInfo == null) ? new String[0] : fileInfo.split(";");
		if (f.length < 12) {
			return 0;
		}
		Stream s = new Stream();
		try {
			s.lengthMs = (Integer.parseInt(f[5]) - Integer.parseInt(f[4])) * 1000;
			s.chn = Integer.parseInt(f[7]);
		} catch (NumberFormatException e) {
			return 0;
		}
		s.vod = true;
		return addHandle(s);
	}

	public static synchronized void CloseStream(long h) {
		Object o = sHandles.remove(h);
		if (o instanceof Stream && ((Stream) o).talk) {
			sDeviceLog.add("talk end " + ((Stream) o).devIdno);
		}
	}

	/**
	 * Fills argb (VIDEO_WIDTH * VIDEO_HEIGHT) with the next frame. Returns 0 for a frame, 1 when
	 * the next one is not due yet, 99 at the end of a recorded file, 100 for a bad handle.
	 * A recorded stream advances only as its frames are read.
	 */
	public static synchronized int GetVideoFrame(long h, int[] argb) {
		Object o = sHandles.get(h);
		if (!(o instanceof Stream)) {
			return RET_FAILED;
		}
		Stream s = (Stream) o;
		if (s.vod && s.posMs >= s.lengthMs) {
			return RET_END;
		}
		long now = System.currentTimeMillis();
		if (now - s.lastFrame < FRAME_MS) {
			return RET_WAIT;
		}
		s.lastFrame = now;
		java.util.Arrays.fill(argb, 0, VIDEO_WIDTH * VIDEO_HEIGHT, COLORS[Math.abs(s.chn) % COLORS.length]);
		if (s.vod) {
			s.posMs += FRAME_MS;
		}
		return RET_OK;
	}

	/** Play position of a recorded stream, in seconds from the file's begin time. */
	public static synchronized int GetVodPlayTime(long h) {
		Object o = sHandles.get(h);
		return (o instanceof Stream) ? ((Stream) o).posMs / 1000 : 0;
	}

	public static synchronized int VodSeek(long h, int second) {
		Object o = sHandles.get(h);
		if (!(o instanceof Stream) || !((Stream) o).vod) {
			return RET_FAILED;
		}
		Stream s = (Stream) o;
		s.posMs = Math.max(0, Math.min(second * 1000, s.lengthMs));
		return RET_OK;
	}

	/** Reads the stream's audio (PCM 8 kHz mono 16-bit) received since the last read; returns bytes. */
	public static synchronized int GetAudioData(long h, byte[] buf, int len) {
		Object o = sHandles.get(h);
		if (!(o instanceof Stream)) {
			return 0;
		}
		Stream s = (Stream) o;
		long now = System.currentTimeMillis();
		int n = (int) Math.min((now - s.lastAudio) * AUDIO_BYTES_PER_MS, len) & ~1;
		if (n <= 0) {
			return 0;
		}
		s.lastAudio = now;
		java.util.Arrays.fill(buf, 0, n, (byte) 0);
		return n;
	}

	public static synchronized int PtzControl(long h, int cmd, int param) {
		Object o = sHandles.get(h);
		if (!(o instanceof Stream)) {
			return RET_FAILED;
		}
		sDeviceLog.add("ptz " + ((Stream) o).devIdno + " " + ((Stream) o).chn + " " + cmd);
		return RET_OK;
	}

	// ---- talkback ----

	public static synchronized long OpenTalkback(String devIdno, int chn) {
		if (devIdno == null || devIdno.length() == 0) {
			return 0;
		}
		Stream s = new Stream();
		s.devIdno = devIdno;
		s.chn = chn;
		s.talk = true;
		sDeviceLog.add("talk " + devIdno + " " + chn);
		return addHandle(s);
	}

	/** Takes microphone audio for the device, which drops it; returns the bytes taken. */
	public static synchronized int SendTalkData(long h, byte[] data, int len) {
		if (!(sHandles.get(h) instanceof Stream)) {
			return 0;
		}
		return len;
	}
}
