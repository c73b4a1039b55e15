/*
 * Runs network link checks chosen by a protocol code: TCP, UDP, KCP and DNS go to native methods
 * in a loaded library, while ping runs the system ping binaries and parses their output. check
 * either runs one check at once (interval 0) or schedules a repeating timer task that runs up to
 * ten checks a minute-based period apart and reports to the loop listeners. Each single check
 * builds a fresh CheckResult, kept in a field that ping fills with delay samples, average round
 * trip, loss and resolved address before handing it to the result listener. Region, receipt text,
 * interval and listeners are set beforehand through setters and read when a check runs.
 */
package com.netease.pharos.protocolCheck;

import com.netease.pharos.config.CheckResult;
import com.netease.pharos.linkcheck.CheckOverNotifyListener;
import com.netease.pharos.linkcheck.CycleTaskStopListener;
import com.netease.pharos.linkcheck.Result;
import com.netease.pharos.threadManager.TimerManager;
import com.netease.pharos.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ProtocolCheck {

	private static final String TAG = "LinkCheck";

	static {

		// The library must be loaded before any native check is called; if it cannot be found,
		// class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("androidmainruns");
	}
	private CheckResult mCheckResult;
	private String mRegion = null;
	private ProtocolCheckListener mListener = null;
	private CycleTaskStopListener mCycleTaskStopListener = null;
	private CheckOverNotifyListener mCheckOverNotifyListener = null;
	/**
	 * Minutes between looped checks; 0 means check runs a single check immediately.
	 */
	private int mInterval = 0;

	private String mExtra = null;  //保存回执

	public ProtocolCheck() {

	}

	// 进行链路检测
	public int check(int type, String ip, int port, int count, int time, int size) {

		LogUtil.i(TAG, "Link check2 参数 type=" + type + ", ip=" + ip + ", port="
				+ port + ", count=" + count + ", time=" + time + ", size="
				+ size + ", mInterval=" + mInterval + ", mExtra= " + mExtra);

		if (0 == mInterval) {// 不循环测试
			LogUtil.i(TAG, "一次性执行");

			// The one-shot path returns the check's own code, while the looped path returns 0 at
			// once because its checks run later on the timer thread.
			return checkOnce(type, ip, port, count, time, size);
		} else {
			LogUtil.i(TAG, "循环执行，时间间隔为="+mInterval);
			//注册定时器
			// A TimerTask can be scheduled only once, so each interval check gets a new one.
			mTask.cancel();
			mTask = new MyTimeTask();
			mTask.setType(type);
			mTask.setmIp(ip);
			mTask.setmPort(port);

			mTask.setCount(count);
			mTask.setmTime(time);
			mTask.setmSize(size);

			// Delay 0 makes the first check run immediately; the int product overflows above 35791
			// minutes, and a non-positive period makes schedule throw IllegalArgumentException.
			Timer timer = TimerManager.getInstance().getTimer();
			// mInterval is in minutes, so 5 gives a period of 300000 ms.
			timer.schedule(mTask, 0, mInterval * 1000 * 60);// 周期执行
		}

		return 0;
	}

	/**
	 * The task of the last interval check, holding its parameters.
	 */
	private MyTimeTask mTask = new MyTimeTask();

	/**
	 * Holds its own copy of the check parameters, so later calls to check do not change a loop
	 * already running.
	 */
	class MyTimeTask extends TimerTask {

		public MyTimeTask() {

			LogUtil.i(TAG, "MyTimeTask [MyTimeTask]");
		}

		int mType;

		public void setType(int type) {
			mType = type;
		}

		String mIp = null;

		public void setmIp(String mIp) {
			this.mIp = mIp;
		}

		int mPort;

		public void setmPort(int mPort) {
			this.mPort = mPort;
		}

		int mCount;

		public void setCount(int count) {
			this.mCount = count;
		}

		int mTime;

		public void setmTime(int mTime) {
			this.mTime = mTime;
		}

		int mSize;

		public void setmSize(int mSize) {
			this.mSize = mSize;
		}

		/**
		 * Counts runs made while open; the tenth run ends the loop.
		 */
		int mIndex = 0;

		/**
		 * Cleared by clean; while false, each run does nothing, but the task stays scheduled on
		 * the timer.
		 */
		boolean mIsOpen = true;

		public void setIsOpen(boolean isOpen) {
			this.mIsOpen = isOpen;
		}

		@Override
		public void run() {
			LogUtil.i(TAG, "MyTimeTask checkOnce mType=" + mType + ", isOpen="
					+ mIsOpen);

			if (this.mIsOpen) {
				mIndex++;
				LogUtil.i(TAG, "第 " + mIndex + " 次执行");
				checkOnce(mType, mIp, mPort, mCount, mTime, mSize);

				// 从第二次执行起做回执
				if ((mIndex > 1) && (null != mCheckOverNotifyListener)) {
					mCheckOverNotifyListener.callBack(mExtra);
				}

				// On run 10 the task cancels itself, so a loop does at most ten checks: runs 2 to
				// 10 each notify the check-over listener, and the stop listener is called once
				// after the tenth.
				if (10 == mIndex) {
					LogUtil.i(TAG, "结束循环器");
					cancel();

					// 循环结束
					if (null != mCycleTaskStopListener) {
						mCycleTaskStopListener.callBack(mExtra);
					}
				}
			}
		}
	}

	// 进行单次链路检测
	private int checkOnce(int type, String ip, int port, int count, int time,
			int size) {

		LogUtil.i(TAG, "单次执行，参数" + " type=" + type + ", ip=" + ip + ", port="
				+ port + ", count=" + count + ", time=" + time + ", size="
				+ size + ", mExtra=" + mExtra);

		// Each check replaces the shared result, so ping and the listener always see the latest
		// check's data.
		mCheckResult = new CheckResult();
		if (null != mRegion) {
			mCheckResult.setmRegion(mRegion);
		}

		Result.getInstance().getLinktestId();
		mCheckResult.setProtocol(type);
		mCheckResult.setPacketCount(count);
		mCheckResult.setPacketBytesCount(size);
		mCheckResult.setIp(ip);
		mCheckResult.setmPort(port);
		mCheckResult.setmExtra(mExtra);

		// Codes are 1 TCP, 2 UDP, 3 KCP, 4 ping and 5 DNS; KCP uses only the count, and any other
		// code returns 11 without checking.
		if (1 == type) {
			return tcpCheck(ip, port, count, time, size);
		} else if (2 == type) {
			return udpCheck(ip, port, count, time, size);
		} else if (3 == type) {
			return kcpCheck(count);
		} else if (4 == type) {
			return ping(ip, count, time);
		} else if (5 == type) {
			return dns(ip);
		}

		return 11;
	}

	public native int tcpCheck(String ip, int port, int count, int time,
			int size);

	public native int udpCheck(String ip, int port, int count, int time,
			int size);

	public native int kcpCheck(int re_count);

	public native int dns(String ip);

	/**
	 * Returns 0 once ping's whole output has been read, and 11 if the host is rejected or an
	 * IOException occurs before then.
	 */
	public int ping(final String host, int num, int timeout) {

		InputStream is = null;
		BufferedReader br = null;

		Process process = null;

		int res = 11;

		// A host starting with "-" would be read by ping as an option, so it is refused.
		if (host.startsWith("-")) {
			LogUtil.e(TAG, "ping 参数 host 无效, host= " + host);
			return res;
		}

		try {

			// Any host with a dot uses ping; others, such as an IPv6 literal "::1" but also a
			// dotless name like "localhost", use ping6.
			if (host.contains(".")) {
				LogUtil.i(TAG, "ping 参数 host= " + host + ", num=" + num
						+ ", timeout=" + timeout + ", mCheckResult="
						+ mCheckResult);
				// num goes to -c as the packet count and timeout to -w.
				process = Runtime.getRuntime().exec(
						new String[] { "/system/bin/ping", "-c",
								String.valueOf(num), "-w",
								String.valueOf(timeout), host });
			} else {
				LogUtil.i(TAG, "ping6 参数 host= " + host + ", num=" + num
						+ ", timeout=" + timeout + ", mCheckResult="
						+ mCheckResult);
				process = Runtime.getRuntime().exec(
						new String[] { "/system/bin/ping6", "-c",
								String.valueOf(num), "-w",
								String.valueOf(timeout), host });
			}

			is = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();

			// These "-1" and empty defaults remain when ping prints no summary or header line, for
			// example when no reply arrives.
			String lost = "-1";
			String cost = "-1";
			String curIp = "";
			String line = "";

			while ((line = br.readLine()) != null) {

				buffer.append(line + "\n");

				// For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", the text after "=" is cut
				// between its first and second "/", giving "12.3".
				if (line.contains("/avg/")) {
					String[] sides = line.split("=");
					if (sides.length > 1) {
						String values = sides[1];
						int m = values.indexOf("/");
						if (m != -1) {
							int n = values.indexOf("/", m + 1);
							if ((m + 1) < n) {
								cost = values.substring(m + 1, n);
							}
						}
					}

				} else if (line.contains("icmp_seq")) {
					LogUtil.i(TAG, "ping line=" + line);

					String regex = " |=";
					// 处理获取time时间
					String[] subs = line.split(regex);
					// Lines with ten or fewer fields are skipped, so no delay sample is added for
					// them.
					if ((null != subs) && (subs.length > 9)) {
						try {
							// Splitting on spaces and "=" puts the time value right after "time"
							// (index 9 in a reply from an address; a host name adds one). It is
							// stored times 100, so 12.3 ms becomes 1230.
							float delay = Float.parseFloat(subs[Arrays.asList(subs).indexOf("time") + 1]);
							int delayTime = (int) (delay * 100);
							mCheckResult.addTime(delayTime);

						} catch (Exception e) {
							LogUtil.i(TAG, "LinkCheck  [ping] Exception=" + e
									+ ", cost=" + cost);
						}
					}
				} else {
					LogUtil.i(TAG, "ping line=" + line);
				}

				// For "4 packets transmitted, 3 received, 25% packet loss", the last word before
				// "% packet loss" is "25".
				if (line.contains("% packet loss")) {
					String[] sides = line.split("% packet loss");
					if (sides != null && sides.length > 0) {
						String[] words = sides[0].split(" ");
						if (words != null && words.length > 0) {
							lost = words[words.length - 1];
						}
					}
				}

				// Takes the text between the first "(" and first ")" of each line, such as the
				// resolved address in the header; a later matching line overwrites an earlier one.
				if (line.contains("(") && line.contains(")")) {
					int start = line.indexOf("(") + 1;
					int end = line.indexOf(")");
					if (start < end) {
						curIp = line.substring(start, end);
					}
				}
			}

			// Success here only means the output was read, whatever the loss.
			res = 0;

			// Error output is drained on its own thread, which also closes that stream.
			printMessage(process.getErrorStream());

			LogUtil.i(TAG, "cost=" + cost + ", lost=" + lost + ", ip=" + curIp);
			LogUtil.i(TAG, "ping result:\n" + buffer);

			// Average, loss and address are stored only when a listener is set, while delay
			// samples were added during parsing regardless.
			if (null != mListener) {
				mCheckResult.setmAvgRtt(cost);
				mCheckResult.setmLoss(lost);
				mCheckResult.setIp(curIp);

				mListener.callBack(mCheckResult);
			}

			// The read loop ends when ping closes its output, so this wait comes after parsing.
			process.waitFor();

			is.close();
			br.close();

		} catch (IOException ec) {

			LogUtil.e(TAG, "ping异常 IOException=" + ec);
			ec.printStackTrace();
		} catch (InterruptedException ee) {

			LogUtil.e(TAG, "ping异常 InterruptedException=" + ee);
			ee.printStackTrace();
		} finally {
			// On any path a process that is still running or exited with a non-zero code is
			// killed.
			if (process != null) {
				processDestroy(process);
			}
		}
		return res;
	}

	/**
	 * Affects only the current loop task; a later looped check replaces it with a new open task.
	 */
	public void clean() {
		// 关闭循环检测
		mTask.setIsOpen(false);
		LogUtil.i(TAG, "33333 isOpen=" + mTask.mIsOpen);
	}

	/**
	 * 作用：停止掉子进程
	 */
	private static void processDestroy(Process process) {
		try {
			// 用exitValue()来判断进程是否存活。
			// 它在进程未结束时会抛出异常，否则返回进程返回值。
			// 至于返回值的意义
			// 一般来说0表示正常结束，非0表示异常中断。
			if (process != null) {
				if (process.exitValue() != 0) {
					killProcess(process);
				}
			}

		} catch (IllegalThreadStateException p) {
			// exitValue threw, so the process is still running and is killed.
			killProcess(process);
		}
	}

	/**
	 * 作用：得到进程号，进而杀死进程。
	 */
	private static void killProcess(Process process) {

		int iPId = getProcessId(process);
		// A pid of 0 means parsing failed, and then the process is destroyed.
		if (iPId != 0) {
			try {
				// Sends a kill signal by pid; if that throws, the process is destroyed instead.
				android.os.Process.killProcess(iPId);
			} catch (Exception p) {
				try {
					process.destroy();
				} catch (Exception p2) {

				}
			}
		} else {
			process.destroy();
		}
	}

	/**
	 * 作用：从Process的toString中解析出其在当前系统中的进程号，以供杀死它用。
	 */
	private static int getProcessId(Process p) {
		int processId = 0;
		String para = p.toString();
		try {
			// For a toString of the form "Process[pid=1234]" this yields 1234; any other shape
			// leaves 0.
			para = para.substring(para.indexOf("=") + 1, para.indexOf("]"));
			processId = Integer.parseInt(para);
		} catch (Exception e) {

		}
		return processId;
	}

	/**
	 * 是否记录数据
	 */
	@SuppressWarnings("unused")
	private boolean isRecordMtr(int protocol, long useTime) {
		long limit = 0;
		switch (protocol) {
			case 1:
				limit = 1000L;
				LogUtil.i(TAG, "LinkCheck isRecordMtr protocol=tcp " + ", useTime=" + useTime);
				break;
			case 2:
				limit = 2000L;
				LogUtil.i(TAG, "LinkCheck isRecordMtr protocol=udp " + ", useTime=" + useTime);
				break;
			case 3:
				limit = 3000L;
				LogUtil.i(TAG, "LinkCheck isRecordMtr protocol=kcp " + ", useTime=" + useTime);
				break;
		}

		return useTime > limit;
	}

	/**
	 * 在新线程中读取并打印输入流
	 */
	public void printMessage(final InputStream input) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				Reader reader = new InputStreamReader(input);
				BufferedReader bf = new BufferedReader(reader);
				String line = null;
				try {
					while (((line = bf.readLine()) != null)) {
						System.out.println(line);
						LogUtil.i(TAG, line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Minutes; read only by later calls to check, not by a loop already scheduled.
	 */
	public void setInterval(int interval) {
		this.mInterval = interval;
	}

	public CheckOverNotifyListener getmCheckOverNotifyListener() {
		return mCheckOverNotifyListener;
	}

	public CycleTaskStopListener getmCycleTaskStopListener() {
		return mCycleTaskStopListener;
	}

	public String getmExtra() {
		return mExtra;
	}

	public ProtocolCheckListener getmListener() {
		return mListener;
	}

	public void setmCheckOverNotifyListener(
			CheckOverNotifyListener mCheckOverNotifyListener) {
		this.mCheckOverNotifyListener = mCheckOverNotifyListener;
	}

	public void setmCycleTaskStopListener(
			CycleTaskStopListener mCycleTaskStopListener) {
		this.mCycleTaskStopListener = mCycleTaskStopListener;
	}

	/**
	 * Copied into each later CheckResult and passed to both loop listeners.
	 */
	public void setmExtra(String mExtra) {
		this.mExtra = mExtra;
	}

	public void setmListener(ProtocolCheckListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Copied into each later result only when non-null.
	 */
	public void setRegion(String mRegion) {
		this.mRegion = mRegion;
	}
}
