/*
 * Wraps a speech recognition client helper so that robot code can listen once, read the N-best
 * result and test it for keywords, names, places, yes/no answers or interrupt phrases. The
 * constructor connects robot memory and motion, picks the config file, builds the user id and
 * calls init to create and configure the helper. getRecognitionNbest starts recognition and blocks
 * on workStateQueue until the didComplete callback posts to it or the wait times out, while
 * didRecognize stores the latest result in resultNbest. The Listen methods retry that call and
 * pass each result to a ListenThink check or to the interrupt list.
 */
package jp.galbevel.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.nttit.speechrec.Nbest;
import jp.co.nttit.speechrec.SRClientHelper;
import jp.co.nttit.speechrec.SRClientHelperListener;
import jp.co.nttit.speechrec.Sentence;
import jp.co.nttit.speechrec.SpeechRecException;
import jp.co.nttit.speechrec.Word;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.SpeechRecog;

// 音声認識用サンプルプログラム
public class SpeechRecogHost extends SRClientHelperListener {
	private static final String TAG = "SpeechRecogHost";
	/**
	 * Created by init, re-created by init after a recognition exception, and released and set to
	 * null by the Shutdown hook.
	 */
	SRClientHelper helper;

	// SSLの使用有無
	private static final boolean  USE_SSL = false;

	//Lunux用
	public static String CONFIG_FILE = "/home/galbevel/sotavoice/speechrecog.ini";
	/**
	 * When this file exists, init configures the helper from it alone and sets no user id or
	 * server options.
	 */
	public static String CONFIG_FILE_ONPRE = "/home/galbevel/sotavoice/speechrecog_onpre.ini";

	//Windows用
	public static final String CONFIG_FILE_WIN = "\\GalbevelMagicData\\speechrecog.ini";
	/**
	 * On Windows the constructor prefixes these relative paths with the user.home directory and
	 * overwrites both config fields.
	 */
	public static final String CONFIG_FILE_ONPRE_WIN = "\\GalbevelMagicData\\speechrecog_mod.ini";

	// Default Server Configurations
	private static String server_address = "asr-server.example";
	/**
	 * Sent to the helper only in the branch of init where the alternate config file is missing.
	 */
	private static int server_port = 23999;
	private static String server_uri =  "wss://asr-server.example:23998";
	private String User = "sample"; //SotaのID

	/**
	 * Static, so the external command runs once per process and the value is reused whenever init
	 * re-creates the helper.
	 */
	private static String User_agent = null; //SotaのCPUからハードウェアコードの取得

	/**
	 * didComplete puts true here and getRecognitionNbest polls for it, so each recognition waits
	 * on exactly this hand-off.
	 */
	private BlockingQueue<Boolean> workStateQueue = new LinkedBlockingQueue<>();
	Thread serverTh = null;

	/**
	 * LED id to colour map, played while recognition runs; its keys are also the LEDs locked under
	 * Lockkey.
	 */
	HashMap<Byte , Short> LED_MAP = null;
	CRobotMotion motion ;
	CRobotMem mem;

	/**
	 * Order matters: the shutdown hook and memory connection come first, the config paths are
	 * fixed before init reads them, and if the serial code is null the constructor returns before
	 * init, leaving helper null.
	 */
	public SpeechRecogHost(){
		CRobotUtil.setDebugOut(TAG, true);
		CRobotUtil.Log(TAG, "SpeechRecog");
		Runtime.getRuntime().addShutdownHook(new Shutdown());//アプリが終了したときに
		mem= new CRobotMem();
		// Anonymous subclass whose getSpeechRecogLEDColor override returns null.
		motion = new CRobotMotion(mem) {
			public HashMap<Byte, Short> getSpeechRecogLEDColor(){
				return null;
			}
		};
		mem.Connect();

		if(CRobotUtil.isWindows()){
			String UserProfile = System.getProperty("user.home");
			CONFIG_FILE = UserProfile + CONFIG_FILE_WIN;
			CONFIG_FILE_ONPRE = UserProfile + CONFIG_FILE_ONPRE_WIN;
		}

		String code = CRobotUtil.getSerialCode();
		if(code == null){
			CRobotUtil.Log(TAG, "ERROR:Invalid Sota SerealCode");
			return;
		}
		// The user id is a fixed prefix plus the serial code; it is sent as the user_id option
		// only when the standard config file is used.
		User = "Sota" + code;

		// SRClientHelper の初期化
		init();
	}
	//sotalccを実行してハードウェアコードを取得する
	private static String getHwCode(){
		String Cmd = "/home/galbevel/vstonemagic/sotalcc SOTALCC_KEY_PLACEHOLDER";
		// Runs the external command and takes the first line of its output as the hardware code.
		Process process = ConfigUtils.runCmd(Cmd);
		String[] list = ConfigUtils.getOutputStrings(process);
		return list[0];
	}
	/**
	 * Creates the helper, registers this object as its listener and loads one of the two config
	 * files; a SpeechRecException is printed and helper keeps whatever value it had reached.
	 */
	private void init(){
		CRobotUtil.Log(TAG, "init" );

		//ハードウェアコードは未取得のときだけ取得する
		if(User_agent == null){
			User_agent = getHwCode();
		}

		try {
			// SRClientHelper を生成
			helper = SRClientHelper.createHelper();

			// 認識結果に関するイベントを通知するリスナを登録
			helper.setListener(this);

			// The alternate config wins whenever it exists; only the standard config gets the user
			// id, the empty proxy URI and the server address and port.
			if(new File(CONFIG_FILE_ONPRE).exists()==true){
				helper.initWithDevice(CONFIG_FILE_ONPRE);
			}else{
				// SRClientHelper を初期化
				helper.initWithDevice(CONFIG_FILE);
				helper.setOption("user_id", User);//id
				CRobotUtil.Debug(TAG,"server_address:" + server_address);
				CRobotUtil.Debug(TAG,"server_port:" + server_port);
				helper.setOption("ws_proxy_uri", "");//URL
				helper.setOption("server_address", server_address);//URL
				helper.setOption("server_port", String.valueOf(server_port));

			}

			// Applied after either config branch, so the hardware code is sent whichever config
			// file is used.
			if((User_agent != null)){
				helper.setOption("user_agent", User_agent);//CPUから取得したハードウェアコードをuser_agentとして送信します
				CRobotUtil.Log(TAG, "user_agent " + User_agent);
			}

			}catch(SpeechRecException e){
				e.printStackTrace();
			}

	}

	/**
	 * Epoch milliseconds at the end of the last recognition attempt; zero means none yet, so the
	 * first start never waits.
	 */
	private long LastRecogDateTime = 0;//最後に発話をした時間
	/**
	 * Example: an attempt ends at t=10000 ms, so the next start polls every 100 ms until t is past
	 * 11500.
	 */
	private final static long RestartWaittime = 1500;//発話の再開を待つ時間
	//****************************************************************************************
	//Nbest形式->RecogResultに変換
	static SpeechRecog.RecogResult Nbest2Result(Nbest nbest){
		// Converts the library result into the program's own result type; a null input yields
		// recognized=false with no sentence list.
		SpeechRecog.RecogResult result = new SpeechRecog.RecogResult();
		if(nbest == null){
			result.recognized =false;
			return result;
		}
		result.recognized =true;
		result.basicresult = nbest.toString();
		result.Sentencelist = new ArrayList<SpeechRecog.Sentence>();
		List<Sentence> from_sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + from_sentence_list.size());
		for( Sentence from_sent : from_sentence_list ) {
			SpeechRecog.Sentence to_sent =new SpeechRecog.Sentence();
			to_sent.score = from_sent.getScore();
			to_sent.wordlist = new ArrayList<SpeechRecog.Word>();

			List<Word> from_word_list = from_sent.getWordList(); // 単語リスト
			for( Word from_word : from_word_list ) {
				SpeechRecog.Word to_word=new SpeechRecog.Word();
				CRobotUtil.Debug(TAG, from_word.getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				// Each label is split on ';' into surface form, reading, word type, part of speech
				// and further fields, as the label-format comment describes.
				to_word.Labels = from_word.getLabel().split(";");
				//:区切で品詞が変える
				if(to_word.Labels.length>0){
					// The last ';' field is split on ':' into separate type tags.
					to_word.types =to_word.Labels[to_word.Labels.length-1].split(":");
				}
				to_sent.wordlist.add(to_word);
			}
			result.Sentencelist.add(to_sent);
		}
		return result;
	}
	/**
	 * クラウド型の音声認識を開始します
	 * @param timeout[ms] タイムアウト時限(注)実際の停止時限はこの値の２倍（音声から認識、認識結果の取得　その双方に時限がある）
	 */
	synchronized Nbest getRecognitionNbest(int timeout){
		// Clamps timeout to 5000..20000 ms and uses it for all three helper timeouts, then waits
		// up to twice that for completion. Example: 30000 becomes 20000 and the wait is 40000 ms.
		// Returns null for no result or an empty result text.
		CRobotUtil.Debug(TAG, "[run()] start.-----------------------------------------" );
		// Cleared before start because only didRecognize sets it; a value still left from the
		// previous run would otherwise be returned as this run's result.
		resultNbest = null;

		{
				//LEDをかけて音声認識中の設定
				motion.LockLEDHandle(Lockkey, LED_MAP.keySet().toArray(new Byte[0]));
				// Locks the LED handles under Lockkey and plays LED_MAP; didReady later plays it
				// again through setLED, which also saves the pose that resetLED restores.
				motion.getTargetPose();
				CRobotPose pose = new CRobotPose();
				pose.SetLed(LED_MAP);
				motion.play(pose, 100, Lockkey);
				try {
					//時間が20秒以上は長すぎるので20秒にする
					if(timeout > 20000){
						timeout = 20000;
					}else if(timeout< 5000) {
						timeout = 5000;
					}
					//時限としての再設定
					helper.setOption("recognition_timeout", String.valueOf(timeout));
					helper.setOption("sentence_timeout", String.valueOf(timeout));
					helper.setOption("complete_timeout", String.valueOf(timeout));
					//前の認識終了から1.5秒待つ
					while((LastRecogDateTime + RestartWaittime) > Calendar.getInstance().getTimeInMillis()){
						CRobotUtil.wait(100);
					}

					//--------------------ここからが音声認識の開始処理ここから-----------------------------
					{
						// 更新結果をクリア
						workStateQueue = new LinkedBlockingQueue<Boolean>();
						helper.start();
						// 認識開始から、処理完了までの間は、didReady()以降、以下の3つのメソッドが順次通知される
						// (1)didReady();
						// (2)didRecord(samples: short[]);
						//  (3)didRecognize(nbest: Nbest);
						// （1）～（3）を繰り返し処理した後、以下のメソッドが必ず通知される
						// didComplete(error: SpeechRecException);
						//   音声認識処理が完了した場合は、error == nullなのでそれ以外は処理エラー

						//音声認識の実行と、認識結果のりあるのタイムアウトはこのタイムアウト時限
						Boolean isComplete = workStateQueue.poll(timeout * 2, TimeUnit.MILLISECONDS);//最大でこの時間分待つ
						// null means nothing arrived within timeout*2; cancel stops the helper so
						// it does not keep recording into the next call.
						if(isComplete == null){
							CRobotUtil.Debug(TAG, "[run()] Warning: wait complete timeout.");
							// ここに到達したら、タイムアウトとして、処理を停止させるために、cancel()を呼び出す
							helper.cancel();
							CRobotUtil.Debug(TAG, "[run()] Stoped");
						}else {
							//音声認識完了時の処理は、didComplete()のなかで
							if (resultNbest == null) {
								CRobotUtil.Debug(TAG, "[run()] error: result null");
							} else {
								CRobotUtil.Debug(TAG, "[run()] OK:");
							}

						}
					}
					//--------------------ここまでが音声認識の終了処理ここまで-----------------------------

				} catch (Exception e) {
					// After any exception the helper is released and init builds a fresh one, so
					// the next call starts from a newly configured client.
					CRobotUtil.Debug(TAG, String.format("[run()] Exception : %s", e.getMessage()));
					e.printStackTrace();
					//例外が起きたらhelperをリリースして初期化しなおす
					try {
						helper.release();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					init();
				}

		}

		//**************************************************************************
		CRobotUtil.Debug(TAG, "[run()] finish.---------------------------------------" );
		// 発話完了時間のセット
		LastRecogDateTime = Calendar.getInstance().getTimeInMillis();

		//LEDを元に戻す
		resetLED();

		//認識結果があるようなら返す
		if((resultNbest != null)){
			// A result whose text form is empty is reported as no result.
			if(resultNbest.toString().length() <=0){
				return null;
			}
		}
		return resultNbest;
	}
	/**
	 * One key ties the LED lock, both LED plays and the unlock together, so resetLED can release
	 * exactly what was locked.
	 */
	String Lockkey = "SpeechRecogHostgetRecognitionNbest";
	CRobotPose oldpose;
//音声認識処理中にLEDを光らせておく
	void setLED(){
		motion.LockLEDHandle(Lockkey, LED_MAP.keySet().toArray(new Byte[0]));
		// Saved only here, so resetLED can restore LEDs only after didReady has run at least once.
		oldpose = motion.getTargetPose();//現在のポーズを保存しておく
		CRobotPose pose = new CRobotPose();
		pose.SetLed(LED_MAP);
		motion.play(pose, 100, Lockkey);//Keyをつくってまとめてモーションを実行する
	}
	//音声認識処理中でないため、LEDを初期化して前に戻す
	void resetLED(){
		// Without a saved pose nothing is restored and the lock is left in place.
		if(oldpose == null){return;}
		CRobotPose pose = new CRobotPose();
		pose.SetLed(oldpose.getLed());
		motion.play(pose, 100, Lockkey);//Keyをつくってまとめてモーションを実行する
		motion.UnLockLEDHandle(Lockkey);//ロックされていたLEDのLockを解除する。
	}

//**************************************************************************************
//文字列のリストから適切なものを選ぶ

	//一致するものを選択（リストに何もないとき「”」）
	public String getRecognition(String[] list , int timeout){
		// Tries each candidate in N-best order against each list entry and returns the first entry
		// found as a substring. Example: candidates {"ハイそうです"} and list {"いいえ","ハイ"} return "ハイ";
		// no hit returns "".
		getRecognitionNbest(timeout);
		if(resultNbest != null) {
			String[] recogs = Nbest2Strings(resultNbest);
			for (String rec : recogs) {
				for (String str : list) {
					if (rec.indexOf(str) >= 0) {
						return str;
					}
				}
			}
		}
		return "";
	}
	//認識結果の最初の結果
	public String getRecognition(int timeout){
		// Returns the top-ranked candidate's surface text, or "" when there is no result or no
		// candidate.
		getRecognitionNbest(timeout);
		if(resultNbest != null) {
			String[] list = Nbest2Strings(resultNbest);
			if(list.length <=0){
				return "";
			}
			return list[0];
		}
		return "";
	}
	public String[] getRecognitions(int timeout){
		// Returns null, not an empty array, when nothing was recognized.
		getRecognitionNbest(timeout);
		if(resultNbest != null) {
			String[] list = Nbest2Strings(resultNbest);
			return list;
		}
		return null;
	}
	public static String[] Nbest2Strings(Nbest nbest) {
		// Field 0 of each word label is the surface form; the Kana variant uses field 1, the
		// reading.
		return Nbest2Strings(nbest,0);
	}
	public static String[] Nbest2StringsKana(Nbest nbest) {
		return Nbest2Strings(nbest,1);
	}
	private static String[] Nbest2Strings(Nbest nbest , int pos) {
		// Keys only, so candidates are de-duplicated and the scores dropped.
		HashMap<String, Double> list = Nbest2Map(nbest,pos);
		if(list!=null){
			Set<String> keys = list.keySet();
			return keys.toArray(new String[0]);
		}
		return null;
	}
	/**
	 * A LinkedHashMap keeps N-best order. If two sentences join to the same text, the later score
	 * replaces the earlier one but the key keeps its first position.
	 */
	private static HashMap<String, Double>   Nbest2Map(Nbest nbest , int pos) {
		//Nbest形式からListとしてとる（N-bestの順）
		HashMap<String, Double> list = new LinkedHashMap<>();
		List<Sentence> sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
		for( Sentence sentence : sentence_list ) {
			String s_text ="";
			List<Word> word_list = sentence.getWordList(); // 単語リスト
			for( Word word : word_list ) {
				CRobotUtil.Debug(TAG, word.getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				String[] aryLabel = word.getLabel().split(";");
				// Words are joined with no separator, so the key is the whole sentence in the
				// chosen field.
				s_text +=aryLabel[pos];
			}
			list.put(s_text,sentence.getScore());
		}
		for(String string : list.keySet()){
			CRobotUtil.Debug(TAG, string);
		}
		return list;
	}

	public static boolean CheckMatch(String str , Nbest nbest){
		// Tests the surface strings first and the readings second, so a pattern written in either
		// script can match.
		if(CheckMatch(str, Nbest2Strings(nbest)) ==true){
			return true;
		}
		if(CheckMatch(str, Nbest2StringsKana(nbest)) ==true){
			return true;
		}
		return false;
	}
	public static boolean CheckContains(String str , Nbest nbest){
		if(CheckContains(str, Nbest2Strings(nbest)) ==true){
			return true;
		}
		if(CheckContains(str, Nbest2StringsKana(nbest)) ==true){
			return true;
		}
		return false;
	}
	//そのどれかに調べる語句が含まれるかとりあえず順番にとる
	public static boolean CheckContains(String str , String[] recog_result){
		for (String rec : recog_result) {
			// Plain substring test; the first candidate containing str ends the search.
			if (rec.contains(str)) {
				CRobotUtil.Debug(TAG, "Contains " + str + " : " + rec);
				return true;
			}
		}
		return false;
	}
	//正規表現を使う
	public static boolean CheckMatch(String str , String[] recog_result){
		for (String rec : recog_result) {
			// String.matches needs the whole candidate to match the regex, so a pattern such as
			// ".*ハイ.*" is needed for a partial match.
			if (rec.matches(str)) {
				CRobotUtil.Debug(TAG, "Mach " + str + " : " + rec);
				return true;
			}
		}
		return false;
	}

	//配列
	public static boolean CheckOrMach(String[] strs , String[] recog_result){
		// True as soon as any one pattern fully matches any candidate.
		for(String str : strs){
			if(CheckMatch(str,recog_result)==true){
				return true;
			}
		}
		return false;
	}

	//最も字面がにている肯定文をとる
	public static String CheckBestContains(String[] strs , Nbest nbest){
		return CheckBest(strs,nbest,false);
	}//一致
	public static String CheckBestMatch(String[] strs , Nbest nbest){
		return CheckBest(strs,nbest,true);
	}
	public static String CheckBest(String[] strs , Nbest nbest , boolean useRegex){
		// Finds, separately for surface texts and for readings, the keyword whose matching
		// candidate has the highest score. Strict '>' keeps the earlier index on ties, and max
		// starts at 0, so candidates scoring 0 or less are never chosen. Null input returns null.
		if((nbest == null) || (strs == null)){
			return null;
		}
		double max = 0;
		int max_pos = -1;
		double max_kana = 0;
		int max_pos_kana = -1;
		HashMap<String, Double> recog_result = Nbest2Map(nbest,0);
		HashMap<String, Double> recog_result_kana = Nbest2Map(nbest,1);

		for(int i=0;i<strs.length;i++){
			// Empty keywords are skipped; without this, contains("") would match every candidate.
			if(strs[i].length() > 0){//空欄でない（本来のKey)
				for (String rec : recog_result.keySet()) {
					if(useRegex == false) {
						if (rec.contains(strs[i])) {
							//同じなら(スコアが大きいものを選択)
							if (max < recog_result.get(rec)) {
								max_pos = i;
								max = recog_result.get(rec);
							}
						}
					}else{
						//正規表現を使用する
						if (rec.matches(strs[i])) {
							//同じなら(スコアが大きいものを選択)
							if (max < recog_result.get(rec)) {
								max_pos = i;
								max = recog_result.get(rec);
							}
						}
					}
				}
			}
		}
		for(int i=0;i<strs.length;i++){
			if(strs[i].length() > 0){//空欄でない（本来のKey)
				for (String rec : recog_result_kana.keySet()) {
					if(useRegex == false) {
						if (rec.contains(strs[i])) {
							//同じなら(スコアが大きいものを選択)
							if (max_kana < recog_result_kana.get(rec)) {
								max_pos_kana = i;
								max_kana = recog_result_kana.get(rec);
							}
						}
					}else{
						//正規表現を使用する
						if (rec.matches(strs[i])) {
							//同じなら(スコアが大きいものを選択)
							if (max_kana < recog_result_kana.get(rec)) {
								max_pos_kana = i;
								max_kana = recog_result_kana.get(rec);
							}
						}
					}
				}
			}
		}
		CRobotUtil.Debug(TAG, "max_pos " + max_pos);
		CRobotUtil.Debug(TAG, "max_pos_kana " + max_pos_kana);
		CRobotUtil.Debug(TAG, "max " + max);
		CRobotUtil.Debug(TAG, "max_kana " + max_kana);
//		漢字のスコアとひらがなのスコアで数値的に大きい方をとる（注）符号化やスコアはどこまで有効なのかは未知です。
		if(max_pos >= 0 ){
			if(max >= max_kana){
				return strs[max_pos];
			}
		}
		if(max_pos_kana >= 0 ){
			if(max < max_kana){
				return strs[max_pos_kana];
			}
		}
		return null;
	}
//****************************************************************************************


	//名前っぽいものの取得（どのように声をかけてくるかわからないため）
	public static String getName(Nbest nbest){
		//名前の取得を試みる」（呼び方とか「可愛い」「好き」のあとにくっつける）
		String[] names = getNames(nbest);
		// Returns the first name of the first sentence that yields one, or null.
		if(names==null){
			return null;
		}
		if(names.length>0) {
			return names[0];
		}
		return null;
	}
	//音声認識で取れた名前リスト
	public static String[] getNames(Nbest nbest){
		// Walks the sentences in N-best order and, within each, stops at the first word whose tags
		// mark a proper-noun surname or given name. It returns that word's reading split on
		// commas, so later sentences are tried only when an earlier one has no such word.
		CRobotUtil.Log(TAG, "getName");
		if(nbest == null) {
			return null;
		}
		List<Sentence> sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
		for( Sentence sentence : sentence_list ) {
			List<Word> word_list = sentence.getWordList(); // 単語リスト
			String name = null;
			for( Word word : word_list ) {
				CRobotUtil.Debug(TAG, word.getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				String[] labels = word.getLabel().split(";");
				if(labels.length <=0){
					continue;
				}
				//固有名詞を条件にする
				//固有名詞が含まれるもの
				String[] types =labels[labels.length-1].split(":");
				// Each tag sets one bit through the else-if chain, checked in order: 名詞 0x01, 固有
				// 0x02, 姓 0x04, 名 0x08. Because 名詞 is checked first, a tag containing it never
				// sets 0x08.
				byte flags = 0;
				for(String type :types){
					CRobotUtil.Debug(TAG, type);
					if(type.contains("名詞")){
						flags |= (byte)(0x01) ;
					}else if(type.contains("固有")){
						flags |= (byte)(0x02) ;
					}else if(type.contains("姓")){
						flags |= (byte)(0x04) ;
					}else if(type.contains("名")){
						flags |= (byte)(0x08) ;
					}
				}
				CRobotUtil.Debug(TAG, "flags " + flags);
				// Example: tags 名詞, 固有, 姓 give 0x07 (surname); 名詞, 固有, 名 give 0x0B (given name).
				// Any extra bit, such as both 姓 and 名 giving 0x0F, fails.
				if((flags == 0x07) || (flags == 0x0B)){
					// Index 1 is the reading, so the name comes back in that script rather than
					// the surface form.
					name = labels[1];
					break;
				}
			}
			if( name != null ) {
				//名前の中息が複数、間で区切られているなら
				if(name.contains(",")){
					String[] strs = name.split(",");
					return strs;
				}else {
					return new String[]{name};
				}
			}
		}
		return null;
	}
	//場所の名前っぽいのリスト
	public static String[] getPlaceName(Nbest nbest){
		//場所の取得を試みる」
		CRobotUtil.Log(TAG, "getPlaceName");
		if(nbest == null) {
			return null;
		}
		List<Sentence> sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
		for( Sentence sentence : sentence_list ) {
			List<Word> word_list = sentence.getWordList(); // 単語リスト
			String name = null;
			for( Word word : word_list ) {
				CRobotUtil.Debug(TAG, word.getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				String[] labels = word.getLabel().split(";");
				if(labels.length <=0){
					continue;
				}
				//固有名詞を条件にする
				//固有名詞が含まれるもの
				String[] types =labels[labels.length-1].split(":");
				byte flags = 0;
				for(String type :types){
					CRobotUtil.Debug(TAG, type);
					if(type.contains("名詞")){
						flags |= (byte)(0x01) ;
					}else if(type.contains("固有")){
						flags |= (byte)(0x02) ;
					}else if(type.contains("地域")){
						flags |= (byte)(0x04) ;
					}else if(type.contains("名")){
						flags |= (byte)(0x08) ;
					}
				}
				CRobotUtil.Debug(TAG, "flags " + flags);
				// Same scan as getNames, but it accepts only noun, proper and region tags together
				// (0x07); the 名 bit 0x08 makes a word fail.
				if(flags == 0x07){
					name = labels[1];
					break;
				}
			}
			if( name != null ) {

				//名前の中息が複数、間で区切られているなら
				if(name.contains(",")){
					String[] strs = name.split(",");
					return strs;
				}else {
					return new String[]{name};
				}
			}
		}
		return null;
	}

	/**
	 * Checked as substrings of the joined reading text, so entries are in the reading's script and
	 * full-width forms are listed alongside ASCII ones.
	 */
	private static final String[] YesList = {"ハイ", "ハーイ", "イエス","ｙｅｓ",
			"ソウデス", "ソウダヨ", "オッケー", "OK", "ＯＫ", "ｏｋ", "イイデス", "イーヨ", "イイヨ", "イヨ", "イイ", "イーオー", "イヨウ", "ウン", "アッテル","アッテマ","ドウゾ"};

	private static final String[] NoList = {"イイエ", "チガウ","チガイ","ソウジャナイ", "ｎｏ" ,"ノー","イエ","ダメデス","ダメ","イヤ"};
	public static String getYesorNo(Nbest nbest){
		//肯定か否定かを調べる
		double YesPoint = 0;
		double NoPoint = 0;
		if(nbest == null) {
			return "";
		}
		List<Sentence> sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
		for( Sentence sentence : sentence_list ) {
			List<Word> word_list = sentence.getWordList(); // 単語リスト
			String text = "";
			for(int i=0; i<word_list.size(); i++ ) {
				CRobotUtil.Debug(TAG, word_list.get(i).getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				String[] labels = word_list.get(i).getLabel().split(";");
				if(labels.length > 1){
					text += labels[1];
				}
			}
			for(String regx : YesList){
				if(text.contains(regx)){
					YesPoint +=  sentence.getScore();
				}
			}
			for(String regx : NoList){
				//Yesの語の一部（イエスのイエ）は数えない
				String notyes = text;
				for(String yes : YesList){
					if(yes.contains(regx)){
						notyes = notyes.replace(yes, "");
					}
				}
				if(notyes.contains(regx)){
					NoPoint +=  sentence.getScore();
				}
			}
		}
		// Example: YesPoint 0.9 and NoPoint 0.4 are both below 1.0, so the answer is undecided
		// even though yes leads.
		if((NoPoint < SpeechRecogHost.ANSWER_TH) && (YesPoint < SpeechRecogHost.ANSWER_TH) ){
			return "";
		}
		if(YesPoint > NoPoint) {
			return SpeechRecogHost.ANSWER_YES;
		}else if(YesPoint < NoPoint) {
			return SpeechRecogHost.ANSWER_NO;
		}
		return "";
	}

//*********************************************************************************************************
	/**
	 * 録音準備完了
	 */
	@Override
	public void didReady() {
		CRobotUtil.Log(TAG, "[didReady()]");
		// Lighting the LEDs here saves the current pose in oldpose, which resetLED needs later.
		setLED();
	}

	/**
	 * 録音中
	 */
	@Override
	public void didRecord(short[] samples) {
		CRobotUtil.Debug(TAG, String.format("[didRecord()] Samples: %d", samples.length));
	}

	/**
	 * 文の区切り
	 */
	@Override
	public void didSentenceEnd() {
		CRobotUtil.Debug(TAG, "[didSentenceEnd()]");
	}

	/**
	 * 認識結果更新
	 */
	private Nbest resultNbest = null;
	/**
	 * May be called several times per run; only the latest N-best is kept and then read by
	 * getRecognitionNbest.
	 */
	@Override
	public void didRecognize(Nbest result) {
		CRobotUtil.Debug(TAG, "[didRecognize()]");
		// 認識結果セット
		resultNbest = result;

	}

	/**
	 * 認識完了
	 */
	@Override
	public void didComplete(SpeechRecException exception) {
		if (exception == null) {
			CRobotUtil.Log(TAG, "[didComplete()] 認識成功");
		} else {
			CRobotUtil.Log(TAG, String.format("[didComplete()] 認識失敗: (%s)(%d)(%s)",
					exception.getType(), exception.getErrorNo(), exception.getErrorMessage()));
		}

		// 認識処理完了
		workStateQueue.add(true);
	}

	/**
	 * Shutdown hook: cancel, stop and release each have their own try, so a failing step does not
	 * skip the later ones.
	 */
	class Shutdown extends Thread {

		@Override
		public void run() {
			if (helper != null) {
				try {
					// キャンセルする
					helper.cancel();
				} catch (SpeechRecException e) {
					e.printStackTrace();
				}
				try {
					// 音声認識を停止する
					helper.stop();
				} catch (SpeechRecException e) {
					e.printStackTrace();
				}
				try {
					// SpeechRecClient をリリースする
					helper.release();
				} catch (SpeechRecException e) {
					e.printStackTrace();
				}
				helper = null;
			}

		}
	}
	public static final String ANSWER_YES = "yes";
	public static final String ANSWER_NO = "no";
	private static final double ANSWER_TH = 1.0;


	/**
	 * Terms checked by checkInturrupt, both as substrings and as regexes; clearInturruptWards
	 * swaps in a new empty list.
	 */
	ArrayList<String> InturruptList=new ArrayList<>();
	ArrayList<String> SystemInturruptList=null;
	public void addInturruptWard(String word){
		InturruptList.add(word);
	}
	public void addInturruptWards(String[] words){
		for(String word:words){
			InturruptList.add(word);
		}
	}
	public void clearInturruptWards(){InturruptList = new ArrayList<>();}

	/**
	 * Filled by Listen: an interrupt result carries only the flag and the matched text, so
	 * isListen is false for it.
	 */
	public static class ListenResult{
		boolean isInturrupt=false;
		Object result=null;
		Nbest nbest=null;
		String inturruptString=null;
		public boolean isListen(){
			if(nbest == null){
				return false;
			}
			return true;
		}
		public Nbest getNbest(){
			return nbest;
		}
		public Object getResult(){
			return result;
		}
		public boolean isInturrupt(){
			return isInturrupt;
		}
		public String getInturruptString(){
			return inturruptString;
		}
	}
	//中断語句が含まれていれば、その認識文字列を返す
	public String checkInturrupt(Nbest nbest){
		// Each term is tried as a substring of the surface text, then of the reading, then as a
		// full regex match on each. The break leaves only the term loop, so the text returned
		// belongs to the last sentence that matched.
		CRobotUtil.Debug(TAG, "checkInturrupt");
		if(nbest == null) {
			return null;
		}
		//中断をチェックしない
		if(InturruptList == null){
			return null;
		}
		String inturruptStr = null;
		List<Sentence> sentence_list = nbest.getSentenceList(); //文章リスト
		CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
		for( Sentence sentence : sentence_list ) {
			List<Word> word_list = sentence.getWordList(); // 単語リスト
			String text = "";
			String text_kana = "";
			for( Word word : word_list ) {
				CRobotUtil.Debug(TAG, word.getLabel()); //品詞解析の結果（書式は「;」区切りで左からトークン表記、発音、語種、品詞、品詞の細分類1、細分類2、細分類3、活用形、数値1、数値2、参照文字
				String[] labels = word.getLabel().split(";");
				if(labels.length > 0){
					// Reads field 1 whenever at least one field exists, so every label is expected
					// to carry a reading.
					text_kana += labels[1];
					text += labels[0];
				}
			}
			for(String inturrupt : InturruptList){
				if(text.contains(inturrupt) ){
					CRobotUtil.Debug(TAG, "inturrupt text contains " );
					inturruptStr = text;
					break;
				}else if(text_kana.contains(inturrupt)){
					CRobotUtil.Debug(TAG, "inturrupt text_kana contains " );
					inturruptStr = text_kana;
					break;
				}else if(text.matches(inturrupt) ){
					CRobotUtil.Debug(TAG, "inturrupt text matches " );
					inturruptStr = text;
					break;
				}else if(text_kana.matches(inturrupt)){
					CRobotUtil.Debug(TAG, "inturrupt text_kana matches " );
					inturruptStr = text_kana;
					break;
				}
			}
		}
		return inturruptStr;
	}
	/**
	 * think returns non-null to accept a result; Listen stops retrying on that value.
	 */
	public abstract static class ListenThink{
		public abstract Object think(Nbest nbest);
	}
	public ListenResult Listen(int numoftry , int TimeOut){
		//上限判定
		if(numoftry > 10){
			numoftry = 10;
		}else  if(numoftry < 1){
			numoftry = 1;
		}
		Nbest nbest = null;
		for (int i=0;i<numoftry;i++){
			//応答に返答してこなければ、再度聞きなおす
			nbest = getRecognitionNbest(TimeOut);
			if(nbest == null){
			}else{
				//中断可否の判定
				String intr = checkInturrupt(nbest);
				if(intr != null){
					ListenResult result = new ListenResult();
					result.isInturrupt = true;
					result.inturruptString = intr;
					return result;
				}
			}
		}
		ListenResult result = new ListenResult();
		result.nbest=nbest;
		return result;
	}
	public static class ListenRespThinkBeenReply extends ListenThink{
		//応答があるかどうか
		public Object think(Nbest nbest){
			if(nbest == null){
			}else{
				String ret = nbest.toString();
				if(ret.length() > 0){
					return ret;
				}
			}
			return null;
		}
	}
	public static class ListenRespThinkName extends ListenThink{
		//名前がわかる
		public Object think(Nbest nbest){
			//名前をとる
			String[] names = getNames(nbest);
			return names;
		}
	}
	public static class ListenRespThinkYesOrNo extends ListenThink{
		//肯定か否定かがわかる
		public Object think(Nbest nbest){
			//肯定か否定かを判定する
			String yesorno = getYesorNo(nbest);
			if(yesorno.contains(SpeechRecogHost.ANSWER_YES)){
				return SpeechRecogHost.ANSWER_YES;
			}else if(yesorno.contains(SpeechRecogHost.ANSWER_NO)){
				return SpeechRecogHost.ANSWER_NO;
			}
			return null;
		}
	}

	public ListenResult Listen(int numoftry , int TimeOut , ListenThink check){
		//上限判定
		if(numoftry > 10){
			numoftry = 10;
		}else  if(numoftry < 1){
			numoftry = 1;
		}
		Nbest nbest=null;
		Object retobj =null;
		for (int i=0;i<numoftry;i++){
			//応答に返答してこなければ、再度聞きなおす
			nbest = getRecognitionNbest(TimeOut);
			if(nbest == null){
			}else{
				retobj = check.think(nbest);
				if(retobj != null) {
					break;
				}else{
					//中断可否の判定
					String intr = checkInturrupt(nbest);
					if(intr != null){
						ListenResult result = new ListenResult();
						result.isInturrupt = true;
						result.inturruptString = intr;
						return result;
					}
				}
			}
		}
		ListenResult result = new ListenResult();
		result.nbest=nbest;
		result.result=retobj;
		return result;
	}

}
