/*
 * Runs shell commands through /bin/sh -c, with a sudo prefix whenever /usr/bin/sudo exists, and
 * turns their stdout or stderr into arrays of lines. The runCmd overloads block until the process
 * exits, while runCmdBackGround starts it and returns at once; the getOutputStrings and
 * getErrorStrings helpers read the streams afterwards. Higher-level helpers build on this to mount
 * or unmount a USB stick, test connectivity with ping, kill processes and record the installed
 * package version. The license checks query an HTTP endpoint by serial code and keep the parsed
 * expiry and a one-day revalidation deadline in static fields.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

/**
 * 設定アプリで有用なTools
 */
public class ConfigUtils {
	static boolean D = false;

	/**
	 * Tag passed to CRobotUtil.Debug and CRobotUtil.Log.
	 */
	final static String TAG = "Utils";

	public  static boolean existSudo(){
		// Checks only this fixed path; runCmdBackGround calls it for every command to decide on
		// the sudo prefix.
		return new File("/usr/bin/sudo").exists();
		
	}
	/**
	 * shellファイル実行
	 * 
	 * @param sh
	 * @return
	 */
	public static String[] run_sh(File sh) {
		// A missing script gives null rather than an empty array, so callers must check for null.
		if (!sh.exists()) {
			return null;
		}

		// Both steps go through runCmd, so each waits for its process to exit and runs in /home,
		// under sudo when available.
		Process p = ConfigUtils.runCmd("chmod +x " + sh.getAbsolutePath());
		p = ConfigUtils.runCmd("sh " + sh.getAbsolutePath());
		return getOutputStrings(p);
	}

	
	/**
	 * コマンド実行<br>
	 * ホームディレクトリでの実行
	 * 
	 * @param cmd
	 * @return
	 */
	public static Process runCmd(String cmd) {
		// The default working directory for the no-directory overloads is /home.
		return runCmd(cmd, "/home");
	}

	/**
	 * コマンド実行<br>
	 * 
	 * @param cmd
	 * @param dir
	 *            カレントディレクトリ
	 * @return
	 */
	public static Process runCmd(String cmd, String dir) {
		Process p = runCmdBackGround(cmd, dir);

		try {
			// If the wait is interrupted, the trace is printed and the process is returned
			// possibly still running.
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * バックグラウンド実行
	 * 
	 * @param cmd
	 * @return
	 */
	public static Process runCmdBackGround(String cmd) {
		return runCmdBackGround(cmd, "/home");
	}

	/**
	 * バックグラウンド実行
	 * 
	 * @param cmd
	 * @param dir
	 * @return
	 */
	public static Process runCmdBackGround(String cmd, String dir) {
		if(existSudo()){
			// Only the first command of a compound line gets this prefix, so killPid writes sudo
			// again after its &&.
			cmd="sudo "+cmd;
		}
		CRobotUtil.Debug(TAG, cmd);
		Process p = null;

		// Running through the shell lets cmd use pipes, backticks, && and 2>&1, which mountsda,
		// killPid and saveVersionFile rely on.
		String[] _cmd = { "/bin/sh", "-c", cmd };
		try {
			// A null environment inherits this JVM's variables; on IOException p stays null and is
			// returned as is.
			p = Runtime.getRuntime().exec(_cmd, null, new File(dir));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * コマンドを実行し入力を変える<br>
	 * ホームディレクトリでの実行
	 * 
	 * @param cmd
	 * @param outs
	 * @return
	 */
	public static Process runCmd_withOut(String cmd, String[] outs) {
		return runCmd_withOut(cmd, "/home", outs);
	}

	/**
	 * コマンドを実行し入力を変える<br>
	 * 
	 * @param cmd
	 *            コマンド
	 * @param dir
	 *            カレントディレクトリ
	 * @param outs
	 *            入力キー
	 * @return
	 */
	public static Process runCmd_withOut(String cmd, String dir, String[] outs) {
		Process p;
		p = runCmdBackGround(cmd, dir);
		// Each string in outs becomes one line on the process's stdin. Closing the stream before
		// waitFor lets the process see end of input.
		PrintStream ps = new PrintStream(p.getOutputStream());
		for (String s : outs) {
			ps.println(s);
		}
		ps.close();
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * コマンド実行の結果を配列にして出力
	 * 
	 * @param process
	 * @return
	 */
	public static String[] getOutputStrings(Process process) {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getInputStream()));

		ArrayList<String> out = new ArrayList<>();
		String line = null;
		try {
			// Reads until end of stream, decoding with the platform default charset; a process
			// with no output yields an empty array.
			while ((line = br.readLine()) != null) {
				out.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toArray(new String[0]);
	}

	public static String[] getErrorStrings(Process process) {
		// Same as getOutputStrings, but reads the standard error stream.
		BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getErrorStream()));

		ArrayList<String> out = new ArrayList<>();
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				out.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toArray(new String[0]);
	}

	/**
	 * コマンド実行の結果を標準出力
	 * 
	 * @param process
	 */
	public static void printOutput(Process process) {
		String[] list = getOutputStrings(process);
		for (String s : list) {
			System.out.println(s);
		}
	}

	public static boolean mountsda() {
		{
			// Three checks in order: the device node exists, mount reports no missing device, and
			// a marker directory exists on the mounted stick.
			File f = new File("/dev/sda1");
			if (!f.exists()) {
				return false;
			} else {
				CRobotUtil.Debug(TAG, "USB Device exist");
			}
		}
		{
			// 2>&1 merges mount's error messages into stdout, which is the only stream
			// getOutputStrings reads.
			String cmd = "mount -t vfat /dev/sda1 /mnt 2>&1";
			Process p = ConfigUtils.runCmd(cmd);
			String[] list = getOutputStrings(p);
			for (String s : list) {
				if (s.indexOf("does not exist") >= 0) {
					return false;
				}
			}
		}

		{
			File f = new File("/mnt/galbevelUsbMem");
			// Success depends on this directory, so a stick without it returns false yet stays
			// mounted at /mnt.
			if (!f.exists()) {
				return false;
			}
		}
		return true;
	}

	public static boolean umountsda() {
		{
			String cmd = "umount /mnt 2>&1";
			Process p = ConfigUtils.runCmd(cmd);
			String[] list = getOutputStrings(p);
			for (String s : list) {
				// Only a busy device counts as failure; any other umount message still returns
				// true.
				if (s.indexOf("device is busy") >= 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * インターネット接続判定
	 * 
	 * @return
	 */
	public static boolean checkInterNet() {
		{
			String cmd = "ping www.robot-maker.example -c 5";
			Process p = ConfigUtils.runCmd(cmd);
			String[] list = getOutputStrings(p);
			if (list.length >= 2) {
				// With -c 5, the second-to-last line is the summary, e.g. "5 packets transmitted,
				// 5 received, 0% packet loss". The leading space keeps "100% packet loss" and "20%
				// packet loss" from matching, so any loss counts as offline.
				if (list[list.length - 2].indexOf(" 0% packet loss") >= 0) {
					System.out.println("Internet connected");
					return true;
				}
			}
		}
		System.out.println("Internet not connected");
		CPlayWave.PlayWave("/home/galbevel/vstonemagic/ipvoice/internet_not_connected.wav");
		return false;
	}

	public static void killProcess(Process process) {
		killPid(getPid(process));
	}

	public static int getPid(Process process) {
		try {
			Class<?> cProcessImpl = process.getClass();
			// Reads the private pid field of the Process implementation by reflection; any
			// exception, such as a missing field, yields -1.
			Field fPid = cProcessImpl.getDeclaredField("pid");
			if (!fPid.isAccessible()) {
				fPid.setAccessible(true);
			}
			return fPid.getInt(process);
		} catch (Exception e) {
			return -1;
		}
	}
	static public void killPid(int PID) {
		CRobotUtil.Log(TAG, "kill " + PID);
		// The isEdison branch kills only the given pid. The isRpi branch also kills direct
		// children listed by ps --ppid. On any other platform, nothing is killed.
		if (CRobotUtil.isEdison()) {
			runCmd("kill " + PID);
		}
		else if(CRobotUtil.isRpi()){
			runCmd("CHILDS=`ps --ppid=" + PID + " | cut -d' ' -f1` && sudo kill -KILL " + PID
					+ " $CHILDS ");
		}

	}

	/**
	 * バージョンファイルへ保存
	 */
	public static void saveVersionFile() {
		CRobotUtil.Log(TAG, "saveVerisonFile");
		String ver=null;
		if(CRobotUtil.isEdison()){
			// Takes the third space-separated field of the matching installed-package line.
			String[] vers = ConfigUtils.getOutputStrings(
					ConfigUtils.runCmd("opkg list-installed | grep vsmd | cut -d ' ' -f 3"));
			for(String s:vers){
				System.out.println(s);
			}	
			ver=vers[0];
		}
		else {
			String[] version = getOutputStrings(runCmd("apt-cache show vsmd-rpi | grep Version"));
			System.out.println(version[0]);
			// For a line "Version: <v>", split(":")[1] keeps the text between the first and second
			// colon, and the spaces are then removed.
			ver = version[0].split(":")[1].replaceAll(" ", "");
		}
		if(ver!=null){
			try {
				// Overwrites the file with a single line holding the version.
				FileWriter fw = new FileWriter("/home/galbevel/vstonemagic/version");
				fw.write(ver+"\n");
				fw.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Expiry date parsed from the last server reply; the next field is the time after which the
	 * server must be asked again.
	 */
	private static Date speechrecogLicense=null;
	private static Date valid_time_speechrecogLicense=null;
	public static boolean isSpeechRecogLicense(){
		Date check_time_now = Calendar.getInstance().getTime();
		// A cached answer is used only while both the revalidation deadline and the expiry lie in
		// the future.
		if(valid_time_speechrecogLicense != null && speechrecogLicense != null) {
			if(valid_time_speechrecogLicense.getTime()>check_time_now.getTime()
					&& speechrecogLicense.getTime()>check_time_now.getTime()) {
				return speechrecogLicense.getTime()>check_time_now.getTime();
			}
		}

		String line = CRobotUtil.getSerialCode();
		// On a cache miss, the device serial code is sent to the server, which is expected to
		// reply with one line in yyyy-MM-dd HH:mm:ss form.
		String ret = getHttpString("http://license.robot-maker.example/serialcode/sota_get_speechrecog_lisence.php?code="+line);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			speechrecogLicense = sdf.parse(ret);
			if(speechrecogLicense != null){
				long millisec = speechrecogLicense.getTime();
				long now_millisec = Calendar.getInstance().getTimeInMillis();
				if(millisec>now_millisec){
					Calendar cal = Calendar.getInstance();
					// Fetched at time T with a future expiry, the cached result is reused until T
					// plus one day or until the expiry, whichever comes first. An expired date is
					// stored without a deadline, so the next call queries again.
					cal.add(Calendar.DATE, 1);
					valid_time_speechrecogLicense = cal.getTime();
					return true;
				}
			}
		} catch (ParseException e) {
			// A reply that does not parse as a date gives false and leaves the deadline unchanged.
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	private static Date TTSLicense=null;
	private static Date valid_time_TTSLicense=null;
	public static boolean isTTSLicense(){
		Date check_time_now = Calendar.getInstance().getTime();
		// Same caching scheme as isSpeechRecogLicense, using separate TTS fields and endpoint.
		if(valid_time_TTSLicense != null && TTSLicense != null) {
			if(valid_time_TTSLicense.getTime()>check_time_now.getTime()
					&& TTSLicense.getTime()>check_time_now.getTime()) {
				return TTSLicense.getTime()>check_time_now.getTime();
			}
		}

		String line = CRobotUtil.getSerialCode();
		String ret = getHttpString("http://license.robot-maker.example/serialcode/sota_get_tts_lisence.php?code="+line);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			TTSLicense = sdf.parse(ret);
			if(TTSLicense != null){
				long millisec = TTSLicense.getTime();
				long now_millisec = Calendar.getInstance().getTimeInMillis();
				
				if(millisec>now_millisec){
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, 1);
					valid_time_TTSLicense = cal.getTime();
					return true;
				}
				
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	/**
	 * Returns the first non-empty response line. It returns null when a line containing Error,
	 * ERROR or error comes first, when every line is empty, or on a URL or I/O failure.
	 */
	public static String getHttpString(String urlstr){
		String ret = null;
		URL url=null;
		HttpURLConnection urlconn=null;
		BufferedReader reader=null;
		try {
			url = new URL(urlstr);
			urlconn = (HttpURLConnection)url.openConnection();
			urlconn.setRequestMethod("GET");	
			urlconn.setInstanceFollowRedirects(false);					
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");						
			urlconn.connect();
			reader=new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if(line.indexOf("Error")>=0||line.indexOf("ERROR")>=0||line.indexOf("error")>=0){
					System.out.println("Error");
					ret=null;
					break;
				}
				else if(line.length()>0){
					ret=line;//１行のみ
					break;
				}
			}	
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// These catches also absorb a reader or connection that is still null after an early
			// failure.
			try{reader.close();}catch(Exception e){}
			try{urlconn.disconnect();}catch(Exception e){}
		}

		return ret;
	}
	
}
