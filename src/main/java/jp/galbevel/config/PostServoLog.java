/*
 * Collects servo usage and error figures from files on the robot, serialises them with Gson and
 * posts the JSON to a server. postJson drives everything: it first resends any JSON saved by an
 * earlier failed post and gives up if that fails, then moves svmeter.csv and svlog.txt into copies
 * and fills one PostData through getSerial, getTimeStamp, readSvMeter, readSVlog, cntI2cError and
 * cntSvError in that order. readSVlog must run before both counters because they scan its log_text
 * lines. Open servo errors are carried between runs in the last-status file, and a failed post
 * saves the JSON for the next run.
 */
package jp.galbevel.config;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.network.HttpHelper;

class PostServoLog{
	private static final String TAG = "PostSvLog";
	/**
	 * Fixes the length of every per-servo array and the number of status lines cntSvError reads
	 * and writes in each block.
	 */
	private final int SVNUM = 32;
	private String url="https://servolog.example/json_post.php";
	private String path_svmeter = "/home/galbevel/vstonemagic/svmeter.csv";
	private String path_svmeter_copy = "/var/sota/svmeter.csv";
	private String path_svlog = "/home/galbevel/vstonemagic/svlog.txt";
	private String path_svlog_copy = "/var/sota/svlog.txt";
	private String path_laststatus = "/var/sota/svlastnglog.txt";
	private String path_backup_json = "/var/sota/cantpostjson.txt";
	private ArrayList<String> log_text = new ArrayList<String>();
	class PostData{
		public String date="";
		public String id="";
		public String datatype="sv_log";
		public long[] sv_on_time = new long[SVNUM];
		public long[] sv_trip = new long[SVNUM];
		public long[] sv_er_cnt = new long[SVNUM];
		public long[] sv_er_time = new long[SVNUM];
		public int i2c_er_cnt = 0;
		public PostData(){
			for(int i=0;i<SVNUM;i++){
				sv_on_time[i] = 0;
				sv_trip[i] = 0;
				sv_er_cnt[i] = 0;
				sv_er_time[i] = 0;
			}
		}
	}
	private PostData postdata;
	
	public static void main(String[] args){
		PostServoLog log = new PostServoLog();
		log.postJson();
	}
	
	private void clearErr(){
		for(int i=0;i<SVNUM;i++){
			postdata.sv_er_cnt[i] = 0;
			postdata.sv_er_time[i] = 0;
		}
		postdata.i2c_er_cnt = 0;
	}
	
	private void getSerial(){
		postdata.id = "Sota";
		postdata.id += CRobotUtil.getSerialCode();
	}
	
	private void getTimeStamp(){
		SimpleDateFormat sdf_dst = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		postdata.date = sdf_dst.format(Calendar.getInstance(TimeZone.getTimeZone("JST")).getTime());
	}
	
	/**
	 * Reads the whole file one char at a time through the platform default charset.
	 */
	public static String fileToString(File file) throws IOException
	{
	    BufferedReader br = null;
	    try {
	        br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	        StringBuffer sb = new StringBuffer();
	        int c;
	        while ((c = br.read()) != -1) {
	            sb.append((char) c);
	        }

	        return sb.toString();
	    } finally {
	        br.close();
	    }
	}
	
	public boolean postJson(){
		Gson gson = new Gson();
		postdata = new PostData();
		String posted = null;
		
		File backupfile = new File(path_backup_json);
		// A leftover backup must be delivered first; if that fails the new data are not gathered,
		// and the source files stay in place for the next run.
		if(backupfile.exists()){
			CRobotUtil.Log(TAG, "Found Old Json");
			try {
				posted = HttpHelper.PostJsonWithResponseBody(url, fileToString(backupfile), 2000);
				CRobotUtil.Log(TAG, "Succeeded in sending log.");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// A null response, left when the post threw, and any response containing "Error" both
			// count as failure.
			if(posted == null || posted.indexOf("Error") >= 0){
				CRobotUtil.Err(TAG, "Old Json Post Error");
				return false;
			}else{
				backupfile.delete();
			}
		}
		
		try {
			// Each source is copied to its /var/sota path, replacing an older copy, and the
			// original is deleted only when the copy succeeds, since an IOException skips the
			// delete.
			Files.copy(new File(path_svmeter).toPath(), new File(path_svmeter_copy).toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			new File(path_svmeter).delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Files.copy(new File(path_svlog).toPath(), new File(path_svlog_copy).toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			new File(path_svlog).delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

		getSerial();
		getTimeStamp();
		readSvMeter();
		readSVlog();
		cntI2cError();
		cntSvError();
		
		String json = gson.toJson(postdata);
		System.out.println(json);
		
		posted = null;
		try {
			posted = HttpHelper.PostJsonWithResponseBody(url, json, 2000);
			CRobotUtil.Log(TAG, "Succeeded in sending log.");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// On failure the JSON is written to the backup path, overwriting any earlier one, and
		// false is returned; true means the server accepted this data.
		if(posted == null || posted.indexOf("Error") >= 0 ){
			try {
				File file=new File(path_backup_json);
				PrintWriter pw=new PrintWriter(new BufferedWriter(new FileWriter(file)));
				pw.print(json);
				pw.flush();
				
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Tokens are taken in pairs of on-time and trip with one index running across all lines, so
	 * "10,2,30,4" fills servos 0 and 1; a trailing odd token is dropped and pairs past index 31
	 * are counted but not stored. The copy is deleted only after a full read.
	 */
	private void readSvMeter(){
		File file_svmeter = new File(path_svmeter_copy);
		if(file_svmeter.exists()){
			BufferedReader br = null;
			try {
				FileReader fr = new FileReader(file_svmeter);
				br = new BufferedReader(fr);
				String line;
				int i=0;
				while((line=br.readLine())!=null){
					StringTokenizer token = new StringTokenizer(line, ",");
					while(token.countTokens()>=2){
						String onTimeToken = token.nextToken();
						String tripToken = token.nextToken();
						if(i >=0 && i < SVNUM){
							postdata.sv_on_time[i] = Integer.parseInt(onTimeToken);
							postdata.sv_trip[i] = Integer.parseInt(tripToken);
						}
						i++;
					}
				}
				br.close();
				file_svmeter.delete();
			} catch (IOException ex) {
				CRobotUtil.Log(TAG, "Couldn't read svmeter.csv");
			} finally {
				try{ br.close(); }catch(Exception e){}
			}
		}else{
			CRobotUtil.Log(TAG, "Couldn't read svmeter.csv");
		}
	}
	
	private File svlogfile;
	
	/**
	 * Loads the saved state first: 32 lines of booleans, where true means no open error, then 32
	 * lines of last NG times. Without that file every servo starts with no open error.
	 */
	private void cntSvError(){
		boolean[] dataupdate = new boolean[SVNUM];
		long[] lastNGTime = new long[SVNUM];
		try{
			File filelaststat = new File(path_laststatus);
			if(filelaststat.exists()){
				FileReader fr = new FileReader(filelaststat);
				BufferedReader br = new BufferedReader(fr);
				String line;
				for(int i = 0; i < SVNUM; i++){
					if((line=br.readLine())!=null){
						dataupdate[i] = Boolean.parseBoolean(line);
					}
				}
				for(int i = 0; i < SVNUM; i++){
					if((line=br.readLine())!=null){
						lastNGTime[i] = Long.parseLong(line);
					}
				}
				br.close();
				filelaststat.delete();
			}else{
				for(int i = 0; i < SVNUM; i++){
					dataupdate[i] = true;
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		// Only lines shaped "<date>: servo(<n>): readpos <status>" count, and the date must parse
		// with the English "EEE MMM d HH:mm:ss yyyy" pattern.
		for(int i=0;i<log_text.size();i++){
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", java.util.Locale.ENGLISH);
			String regex = "(.*): servo\\((.[0-9]*)\\): readpos (.*)";
			Pattern p = Pattern.compile(regex);
			
			Matcher m = p.matcher(log_text.get(i));

			if(m.find()){
				String date = m.group(1);
				int ServoNum = Integer.parseInt(m.group(2));
				String Status = m.group(3);
				
				Date date1 = null;
				try {
					date1 = sdf.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if(date1 != null) {
					// Each NG line adds one to the count and overwrites the NG time; an OK after
					// an open NG adds the gap in milliseconds, so NG at 10:00:00 and OK at
					// 10:00:05 add 5000. With two NG lines before an OK, the time runs from the
					// later one.
					if (Status.indexOf("NG")>=0) {
						lastNGTime[ServoNum] = date1.getTime();
						dataupdate[ServoNum] = false;
						postdata.sv_er_cnt[ServoNum]+=1;
					}else if(Status.indexOf("OK")>=0){
						if (dataupdate[ServoNum] == false) {
							if(lastNGTime[ServoNum] > 0) {
								postdata.sv_er_time[ServoNum] += date1.getTime() - lastNGTime[ServoNum];
								lastNGTime[ServoNum] = 0;
							}	
							dataupdate[ServoNum] = true;
						}
					}
				}
			}
		}

		// Writing the state back lets an error still open at the end of this log be closed by an
		// OK in the next run's log.
		try {
			File file=new File(path_laststatus);
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			for(int i = 0; i < SVNUM; i++) {
				pw.println(dataupdate[i]);
			}
			for(int i = 0; i < SVNUM; i++) {
				pw.println(lastNGTime[i]);
			}
			pw.close();
		} catch (IOException e) {
			System.out.println(e);
		}
		svlogfile.delete();
	}
	
	/**
	 * Counts each line containing "i2c error" once, however many times the phrase appears in it.
	 */
	private void cntI2cError(){
		postdata.i2c_er_cnt = 0;
		for(int line_num=0;line_num<log_text.size();line_num++){
			String regex = "(.*)i2c error(.*)";
			Pattern p2 = Pattern.compile(regex);
			Matcher m = p2.matcher(log_text.get(line_num));
			if(m.find()){	
				postdata.i2c_er_cnt++;
			}
		}
	}
	
	/**
	 * Fills log_text and keeps svlogfile so that cntSvError can delete the copy afterwards.
	 */
	private void readSVlog(){
		try {
			svlogfile = new File(path_svlog_copy);
			FileReader fr = new FileReader(svlogfile);
			BufferedReader br = new BufferedReader(fr);
			String line = br.readLine();
			while(line!=null){
				log_text.add(line);
				line = br.readLine();
			}
			br.close();
		} catch (FileNotFoundException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Logs on-time and trip under the labels sv_en_time and sv_angle.
	 */
	private void showData(){
		CRobotUtil.Log(TAG, "Date = ");
		CRobotUtil.Log(TAG, " " + postdata.date);
		for(int i=0;i<SVNUM;i++){
			CRobotUtil.Log(TAG, "sv_en_time"+i+" = "+postdata.sv_on_time[i]);
		}
		for(int i=0;i<SVNUM;i++){
			CRobotUtil.Log(TAG, "sv_angle"+i+" = "+postdata.sv_trip[i]);
		}
		for(int i=0;i<SVNUM;i++){
			CRobotUtil.Log(TAG, "sv_er_cnt"+i+" = "+postdata.sv_er_cnt[i]);
		}
		for(int i=0;i<SVNUM;i++){
			CRobotUtil.Log(TAG, "sv_er_time"+i+" = "+postdata.sv_er_time[i]);
		}
		CRobotUtil.Log(TAG, "i2c_er_cnt = "+postdata.i2c_er_cnt);
	}	

}
