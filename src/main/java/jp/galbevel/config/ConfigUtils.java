/*
 * Static helpers for a robot's config tool: they run shell commands with optional sudo, mount a
 * USB stick, check connectivity, and cache license checks fetched over HTTP. They also gather
 * servo and I2C error statistics from local files and post them as JSON. Every command goes
 * through runCmdBackGround, and the other helpers wrap it by waiting for the process or reading
 * its output. The license methods share static expiry fields, and the HTTP helpers share the
 * timeout constants.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CRobotUtil;

public class ConfigUtils {

	static boolean D=false;
	/**
	 * Tag passed to every CRobotUtil log call in this class.
	 */
	static final String TAG="Utils";

	public static boolean existSudo(){
		return (new File("/usr/bin/sudo").exists());
	}

	/**
	 * Returns null when the script is absent. Otherwise it marks the script executable, runs it
	 * with sh, and returns its stdout lines once it has exited.
	 */
	public static String[] run_sh(File sh){
		if(sh.exists()==false) return null;
		runCmd("chmod +x " + sh.getAbsolutePath());
		Process process=runCmd("sh " + sh.getAbsolutePath());
		return getOutputStrings(process);
	}

	public static Process runCmd(String cmd){
		return 	runCmd(cmd,"/home");
	}

	/**
	 * Blocks until the command exits. An interrupt is only printed, so the process may be returned
	 * before it finishes.
	 */
	public static Process runCmd(String cmd,String dir) {

		Process process = runCmdBackGround(cmd,dir);

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return process;
	}

	public static Process runCmdBackGround(String cmd){
		return runCmdBackGround(cmd,"/home");
	}

	/**
	 * Every command in this class ends here. It adds a sudo prefix when /usr/bin/sudo exists and
	 * runs through /bin/sh -c, so pipes, redirections and && in cmd work. Returns null if exec
	 * throws.
	 */
	public static Process runCmdBackGround(String cmd,String dir) {

		if(existSudo())
			cmd = "sudo "+cmd;

		CRobotUtil.Debug(TAG, cmd);
		Process process = null;
		String[] cmds={"/bin/sh","-c",cmd};
		try {
			process = Runtime.getRuntime().exec(cmds,null,new File(dir));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return process;
	}

	public static  Process runCmd_withOut(String cmd,String[] outs){
		return 	runCmd_withOut(cmd,"/home",outs);
	}

	/**
	 * Feeds the command's stdin, then waits for it to exit.
	 */
	public static  Process runCmd_withOut(String cmd,String dir,String[] outs){
		Process process= runCmdBackGround(cmd,dir);

		PrintStream ps= new PrintStream(process.getOutputStream());
		for(String  string:outs){
			ps.println(string);
		}
		// Closing stdin sends end-of-input, so a command reading all of stdin can finish before
		// waitFor.
		ps.close();

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return process;
	}

	/**
	 * Reads the process's stdout up to end of stream, one entry per line. An IOException keeps the
	 * lines read so far.
	 */
	public static String[] getOutputStrings(Process process) {
		BufferedReader br =  new BufferedReader(new InputStreamReader(process.getInputStream()));
		ArrayList<String> list = new ArrayList<String>();

		String line = null;
		try {
			while((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Same as getOutputStrings, but reads stderr.
	 */
	public static String[] getErrorStrings(Process process) {
		BufferedReader br =  new BufferedReader(new InputStreamReader(process.getErrorStream()));
		ArrayList<String> list = new ArrayList<String>();

		String line = null;
		try {
			while((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list.toArray(new String[0]);
	}

	public static void  printOutput(Process process){
		String[] list = getOutputStrings(process);
		for(String string:list){
			System.out.println(string);
		}
	}

	/**
	 * Returns true only if /dev/sda1 exists, the mount output shows no "does not exist" message,
	 * and the marker directory is present on the mounted volume.
	 */
	public static  boolean  mountsda(){
		File f=new File("/dev/sda1");
		if(f.exists()==false){
			return false;
		}
		CRobotUtil.Debug(TAG, "USB Device exist");

		// 2>&1 merges stderr into stdout, so mount errors show up in getOutputStrings.
		String cmd="mount -t vfat /dev/sda1 /mnt 2>&1";
		Process process= runCmd(cmd);
		String[] list  = getOutputStrings(process);
		for(String string:list){
			if(string.indexOf("does not exist")>=0){
				return false;
			}
		}

		f=new File("/mnt/galbevelUsbMem");
		if(f.exists()==false){
			return false;
		}

		return true;
	}

	/**
	 * Reports failure only when umount prints "device is busy". Any other error still returns
	 * true.
	 */
	public static boolean umountsda(){
		String cmd="umount /mnt 2>&1";
		Process process= runCmd(cmd);
		String[] list  = getOutputStrings(process);
		for(String string:list){
			if(string.indexOf("device is busy")>=0){
				return false;
			}
		}
		return true;
	}

	public static boolean checkInterNet(){
		// Five pings to a fixed host. The summary with the loss percentage is the second-to-last
		// output line.
		String cmd="ping www.robot-vendor.example -c 5";
		Process process= runCmd(cmd);
		String[] list  = getOutputStrings(process);
		// The leading space keeps "100% packet loss" from matching: " 0% packet loss" is not a
		// substring of "100% packet loss".
		if(list.length>=2 && list[list.length-2].indexOf(" 0% packet loss")>=0){
			System.out.println("Internet connected");
			return true;
		}else{
			System.out.println("Internet not connected");
			return false;
		}
	}


	public static void killProcess(Process process){

		killPid(getPid(process));
	}

	/**
	 * Reads the "pid" field of the concrete Process class through reflection. Any failure, such as
	 * a class without that field, returns -1, which killPid ignores.
	 */
	public static int getPid(Process process){
		try {
			Class<?> cProcessImpl = process.getClass();

			Field fPid = cProcessImpl.getDeclaredField("pid");
			if (!fPid.isAccessible()) {
				fPid.setAccessible(true);
			}
			return fPid.getInt(process);
		}catch(Exception e) {
			return -1;
		}
	}

	/**
	 * Sends kill only when CRobotUtil.isEdison() or isRpi() is true, and both branches run the
	 * same command. A negative PID is logged and skipped.
	 */
	public static void killPid(int PID){
		CRobotUtil.Log(TAG, "kill "+PID);
		if(PID<0) return;
		if(CRobotUtil.isEdison())
			runCmd( "kill " + PID);
		else if(CRobotUtil.isRpi())
			runCmd( "kill " + PID);
	}


	/**
	 * Gets the installed package version from opkg when isEdison() is true, otherwise from
	 * apt-cache, and writes it with a trailing newline to the version file.
	 */
	public static void saveVersionFile() {
		CRobotUtil.Log(TAG, "saveVerisonFile");
		String ver = null;
		if(CRobotUtil.isEdison()){
			// The pipeline keeps the third space-separated field of the matching opkg line, and
			// the first output line is used as the version.
			String[] vers = getOutputStrings(runCmd("opkg list-installed | grep vsmd | cut -d ' ' -f 3"));
			for(String string:vers){
				System.out.println(string);
			}
			ver = vers[0];
		}else{
			String[]  version = getOutputStrings(runCmd("apt-cache show vsmd-rpi | grep Version"));
			System.out.println(version[0]);
			// Keeps the text after the first colon with spaces removed, so "Version: X" becomes
			// "X".
			ver = version[0].split(":")[1].replaceAll(" ", "");
		}
		if(ver != null){
			try {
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
	 * Cached license expiry parsed from the server reply. It works together with the next field,
	 * the time until which the cache is trusted.
	 */
	private static Date speechrecogLicense=null;
	private static Date valid_time_speechrecogLicense=null;

	/**
	 * The server is skipped while both the recheck time and the license expiry are in the future.
	 * Otherwise the serial code is sent, and the reply is parsed as "yyyy-MM-dd HH:mm:ss". A
	 * future expiry sets the recheck time to one day from now. A null reply, an unparsable reply
	 * or a past expiry returns false.
	 */
	public static boolean isSpeechRecogLicense(){
		Date now=Calendar.getInstance().getTime();
		if(valid_time_speechrecogLicense!=null && speechrecogLicense!=null && valid_time_speechrecogLicense.getTime()>now.getTime() && speechrecogLicense.getTime()>now.getTime()) return true;
		String line = CRobotUtil.getSerialCode();
		String ret=HttpGetString("http://license.robot-vendor.example/serialcode/sota_get_speechrecog_lisence.php?code="+line);
		if(ret==null) return false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			speechrecogLicense = sdf.parse(ret);
			// SimpleDateFormat.parse ignores trailing text, so the newline that ReadAllLine
			// appends does not break parsing.
			if(speechrecogLicense!=null && speechrecogLicense.getTime()>Calendar.getInstance().getTimeInMillis() ){
				Calendar cal= Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				valid_time_speechrecogLicense=cal.getTime();
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * TTS counterpart of the speech-recognition cache fields.
	 */
	private static Date TTSLicense=null;
	private static Date valid_time_TTSLicense=null;
	/**
	 * Milliseconds: 15 s to connect and 10 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * Same caching logic as isSpeechRecogLicense, using the TTS fields and the TTS query.
	 */
	public static boolean isTTSLicense(){
		Date now=Calendar.getInstance().getTime();
		if(valid_time_TTSLicense!=null && TTSLicense!=null && valid_time_TTSLicense.getTime()>now.getTime() && TTSLicense.getTime()>now.getTime()) return true;
		String line = CRobotUtil.getSerialCode();
		String ret=HttpGetString("http://license.robot-vendor.example/serialcode/sota_get_tts_lisence.php?code="+line);
		if(ret==null) return false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			TTSLicense = sdf.parse(ret);
			if(TTSLicense!=null && TTSLicense.getTime()>Calendar.getInstance().getTimeInMillis() ){
				Calendar cal= Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				valid_time_TTSLicense=cal.getTime();
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the response body as non-empty lines, each ending in a newline. It returns null for
	 * an empty body, a body containing "Error", "ERROR" or "error", or any exception. Redirects
	 * are not followed.
	 */
	public static String HttpGetString(String urlstr) {

		String ret = null;
		HttpURLConnection urlconn = null;

		BufferedReader reader = null;
		try {
			URL url = new URL(urlstr);

			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("GET");
			urlconn.setInstanceFollowRedirects(false);
			urlconn.setConnectTimeout(CONNECT_TIMEOUT);
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");

			//通信の実行
			urlconn.connect();
			ret = ReadAllLine(urlconn.getInputStream());

			if(ret==null || ret.indexOf("Error")>=0 || ret.indexOf("ERROR")>=0 || ret.indexOf("error")>=0) {
				CRobotUtil.Err(TAG, "[Response]Error");
				System.out.println("Error");
				return null;
			}

			return ret;

		}catch(MalformedURLException e) {
			e.printStackTrace();

		}catch(IOException e) {
			e.printStackTrace();

		}finally{
			// Runs on every path. The catch also absorbs a null urlconn when the URL failed to
			// open.
			try{ urlconn.disconnect(); }catch(Exception e){}
		}

		return ret;
	}


	/**
	 * Joins the non-empty lines from ReadAllLines, each followed by a newline: lines "a", "", "b"
	 * become "a\nb\n". Returns null if there are none.
	 */
	public static String ReadAllLine(InputStream is){
		String[] rets = ReadAllLines(is);
		if(rets!=null && rets.length>0) {
			String ret="";
			for(int i=0;i<rets.length;i++){
				ret+=rets[i]+"\n";
			}
			return ret;
		}
		return null;
	}

	/**
	 * Drops empty lines. Returns null on a read error or when no non-empty line remains, so
	 * callers never get an empty array.
	 */
	public static String[] ReadAllLines(InputStream is) {

		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(is));

		String line = null;

		ArrayList<String> list=new ArrayList<String>();
		try {
			while((line = reader.readLine()) != null) {
				if(line.length()>0){
					list.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try{ reader.close(); }catch(Exception e){}

		if(list.size()<=0) return null;
		return list.toArray(new String[0]);
	}


	/**
	 * POSTs poststr as UTF-8 JSON. It returns true only when the response has at least one
	 * non-empty line, and false on an empty body or any exception.
	 */
	public static boolean HttpPostJson(String urlstr, String poststr) {

		String ret = null;
		HttpURLConnection urlconn = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlstr);

			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("POST");
			urlconn.setInstanceFollowRedirects(false);
			urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			urlconn.setConnectTimeout(CONNECT_TIMEOUT);
			urlconn.setReadTimeout(READ_TIMEOUT);
			urlconn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			urlconn.setDoOutput(true);
			//通信の実行
			urlconn.connect();

			PrintWriter pw=new PrintWriter(new BufferedWriter(new OutputStreamWriter(urlconn.getOutputStream(),"UTF-8")));
			pw.write(poststr);
			// Closing the writer completes the request body before the response is read.
			pw.close();

			//レスポンス取得
			CRobotUtil.Debug(TAG, "[Response]");
			reader=new BufferedReader(new InputStreamReader(urlconn.getInputStream()));

			ret = ReadAllLine(urlconn.getInputStream());

			if(ret==null) {
				CRobotUtil.Err(TAG, "[Response]Error");
				System.out.println("Error");
				return false;
			}else{
				CRobotUtil.Debug(TAG, "[Response]"+ret);
			}

			urlconn.disconnect();

		}catch(MalformedURLException e) {
			e.printStackTrace();
			return false;
		}catch(IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			try{ reader.close(); }catch(Exception e){}
			try{ urlconn.disconnect(); }catch(Exception e){}
		}


		return true;

	}

	/**
	 * Runs the local helper program and returns its first stdout line as the hardware code, so
	 * that program must print at least one line.
	 */
	static String getHwCode(){
	
		String cmd = "/home/galbevel/vstonemagic/sotalcc YOUR_SOTALCC_KEY";
		Process process= runCmd(cmd);
		String[] list  = getOutputStrings(process);
		
		return list[0];
	}
	
	/**
	 * Number of servos: the size of every per-servo array and the minimum row count for
	 * svmeter.csv.
	 */
	static final int ServoNum=32;
	/**
	 * Reads odometer and integration time from the first two columns of each CSV row. It returns
	 * null if the file is absent, unreadable partway, or has fewer than ServoNum valid rows, and
	 * otherwise returns both lists as one JSON object.
	 */
	static String LoadSvMeter(){
		ArrayList<Long> odo = new ArrayList<Long>();
		ArrayList<Long> Integ = new ArrayList<Long>();
		
		Path path = Paths.get("/home/galbevel/vstonemagic/svmeter.csv");
		if(path.toFile().exists()==false) return null;
		
		// Polls every 100 ms until the file becomes readable, with no upper limit.
		while(Files.isReadable(path)==false)
			CRobotUtil.wait(100);

		BufferedReader rd=null;
		String line=null;
		try {
			rd = new BufferedReader(new FileReader(path.toFile()));
			while((line=rd.readLine())!=null){
				String[] columns=line.split(",");
				// Rows with fewer than two columns are skipped rather than counted.
				if(columns!=null && columns.length>=2){
					long o=Long.parseLong(columns[0]);
					odo.add(o);
					long i=Long.parseLong(columns[1]);
					Integ.add(i);
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			try{ rd.close(); }catch(Exception e){}
		}

		if(odo.size()<ServoNum || Integ.size()<ServoNum   ) return null;


		String json ="{";

		json+=Array2Json("ServoIntegrationTime", Integ.toArray(new Long[0]));
		json+=",";
		json+=Array2Json("ServoOdoMeter", odo.toArray(new Long[0]));

		json +="}";

		return json;
	}

	/**
	 * Formats a JSON member, for example key "A" with {3,5} gives "A":[3,5]. Returns null for a
	 * null key, a null list or an empty list.
	 */
	public static String Array2Json(String key ,Long[] list){
		if(key==null || list==null ) return null;
		if(list.length<=0)return null;

		String json ="\""+key+"\":[";
		for(int i=0;i<list.length;i++){
			if(i!=0) json+=",";
			json+=String.valueOf(list[i]);
		}
		json+="]";

		return json;

	}
	
	/**
	 * Unlike Array2Json, an empty map yields "key":{} rather than null. Entries follow HashMap
	 * iteration order.
	 */
	public static String Map2Json(String key ,HashMap<String,Long>map){
		if(key==null || map==null ) return null;
		if(map.size()<=0)return "\""+key+"\":{}";

		String json ="\""+key+"\":{";
		boolean first =true;
		for(String k:map.keySet()){
			if(!first) json+=",";
			first=false;
			Long value=map.get(k);
			json+="\""+k+"\":"+value;
		}
		
		json+="}";

		return json;

	}
	
	/**
	 * Scans svlog.txt for servo read-status lines and I2C error lines. It builds per-servo failure
	 * durations and per-address I2C error counts, then POSTs them as JSON tagged with the hardware
	 * code. The POST result is ignored.
	 */
	public static void SendSvLogHttp(){
		
		Long[] SvNGTimeTrip = new Long[ServoNum];
		Long[] SvNGLastTime = new Long[ServoNum];
		HashMap<String, Long> i2cErrorMap=new HashMap<String, Long>();
		boolean[] dataupdate=new boolean[ServoNum];
		
		for(int i=0;i<ServoNum;i++){
			dataupdate[i]=false;
			SvNGTimeTrip[i]=new Long(0);
			SvNGLastTime[i]=new Long(0);
		}
		
		String filename="/home/galbevel/vstonemagic/svlog.txt";
		String[] lines=null;
		try {
			lines = ReadAllLines(new FileInputStream(new File(filename)));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// A missing or empty log ends the method without sending anything.
		if(lines==null || lines.length<=0) return;
		
		// Log lines look like "<date> servo(N): readpos NG|OK"
		// or "<date> i2c error(desc=N, i2cadr=N)"

		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
		// Group 1 is the timestamp before "servo(", group 2 the servo number (one character then
		// digits), and group 3 the status text.
		String sv_regex  = "(.*)servo\\((.[0-9]*)\\): readpos (.*)";
		Pattern sv_pattern = Pattern.compile(sv_regex);
		String i2c_regex  = "(.*)i2c error\\(desc=(.[0-9]*), i2cadr=(.[0-9]*)\\)";
		Pattern i2c_pattern = Pattern.compile(i2c_regex);
		for(int i=0;i<lines.length;i++){
			Matcher sv_matcher = sv_pattern.matcher(lines[i]);
			Matcher i2c_matcher = i2c_pattern.matcher(lines[i]);
			if(sv_matcher.find()){
				String datestr =sv_matcher.group(1);
				// This local shadows the ServoNum field inside the loop. The value indexes the
				// arrays, so it must be 0–31.
				int ServoNum=Integer.parseInt(sv_matcher.group(2));
				String Status =sv_matcher.group(3);
				 
				Date date=null;
				try {
					date = sdf.parse(datestr);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				if(date!=null){
					// NG stores the time of the latest NG and reopens the interval. The first OK
					// after it adds the elapsed milliseconds, and later OKs are ignored. Example:
					// NG at 10 s, NG at 15 s, OK at 18 s adds 3000 ms.
					if(Status.indexOf("NG")>=0){
						SvNGLastTime[ServoNum]=date.getTime();
						dataupdate[ServoNum]=false;
					}else if(Status.indexOf("OK")>=0){
						if(!dataupdate[ServoNum]){
							if(SvNGLastTime[ServoNum]>0){
								SvNGTimeTrip[ServoNum]+=(date.getTime()-SvNGLastTime[ServoNum]);
								SvNGLastTime[ServoNum]=0L;
							}
							dataupdate[ServoNum]=true;
						}
					}
				}
			}else if(i2c_matcher.find()){
				String datestr =i2c_matcher.group(1);
				String memadr =i2c_matcher.group(2);
				String i2cadr =i2c_matcher.group(3);
				i2cadr="I2C"+i2cadr;
				
				Date date=null;
				try {
					date = sdf.parse(datestr);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				
				if(date!=null){
					if(memadr!=null && i2cadr!=null){
						// Counts errors per "I2C"+address key. The desc value is captured but only
						// checked for null.
						Long cnt=i2cErrorMap.get(i2cadr);
						if(cnt==null) cnt=1L;
						else cnt++;
						i2cErrorMap.put(i2cadr, cnt);
					}
				}
			}
		}
		
		// A servo whose last status is NG is treated as still failing, so the time from that NG
		// until now is added.
		for(int i=0;i<SvNGLastTime.length;i++){
			if(dataupdate[i]==false && SvNGLastTime[i]>0){
				SvNGTimeTrip[i]+=(Calendar.getInstance().getTimeInMillis()-SvNGLastTime[i]);
			}
		}
		
		String json ="{";

		// The "ServoErrorCnt" values are accumulated milliseconds, not event counts.
		json+=Array2Json("ServoErrorCnt", SvNGTimeTrip);
		json+=",";
		json+=Map2Json("I2CErrorCnt", i2cErrorMap);

		json +="}";


		String url="http://license.robot-vendor.example/serialcode/sotasverror.php?code="+getHwCode();
		
		CRobotUtil.Debug(TAG, json);
		HttpPostJson(url, json);
	
	}
	
	/**
	 * Enables debug output for this tag, then runs one log upload.
	 */
	public static void main(String[] args){
		CRobotUtil.setDebugOut(TAG, true); 
	
		SendSvLogHttp();
	}

	/**
	 * Finds the sink for the USB audio codec named in the grep pattern and makes it PulseAudio's
	 * default sink. The first matching input source becomes the default source. Nothing changes if
	 * no sink line matches.
	 */
	public static void setAudioDefaultTI() {
		CRobotUtil.Log(TAG, "setAudioDefaultTI");
		
		// -B 2 brings in the lines above the device name, and the final grep keeps the "Sink #N"
		// header.
		String cmd="pactl list sinks | grep 'alsa_output\\.usb-Burr-Brown_from_TI_USB_audio_CODEC-00-CODEC\\.analog-stereo' -B 2 | grep Sink";
		String[] outs  = getOutputStrings(runCmd(cmd));
		if(outs!=null && outs.length>0){
			for(String  string:outs){
				CRobotUtil.Log(TAG, string);
			}
			String regex  = "Sink #(.[0-9]*)";
			
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(outs[0]);
			if(m.find()){
				String numstr = m.group(1);
				// Both pactl calls run in one shell. The source id comes from the first column of
				// the first matching short-sources line.
				cmd = "pactl set-default-sink "+numstr+" && pactl set-default-source $(pactl list short sources | grep 'alsa_input\\.usb-Burr-Brown_from_TI_USB_audio_CODEC' | head -n 1 | cut -f 1)";
				outs  = getOutputStrings(runCmd(cmd));

			}else{
				CRobotUtil.Log(TAG, "not found Sink");
			}
		}	
	}

	
	
	
}
