/*
 * Wraps an asynchronous speech recognition client helper so callers can run one blocking
 * recognition at a time and then interpret its N-best hypotheses. When a serial code is available,
 * the constructor calls init, which creates the helper and registers this object as its listener.
 * getRecognitionNbest starts a run and waits on a queue that the didComplete callback fills, while
 * didRecognize stores the hypotheses in a shared field that is read afterwards. Static helpers
 * turn those hypotheses into per-sentence strings, match patterns against them, and pick names,
 * places or a yes/no answer. Listen adds retries and an interrupt-word check on top, and an LED
 * task is switched on when the engine is ready and reset after each run.
 */
package jp.galbevel.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.nttit.speechrec.Nbest;
import jp.co.nttit.speechrec.SRClientHelper;
import jp.co.nttit.speechrec.SRClientHelperListener;
import jp.co.nttit.speechrec.Sentence;
import jp.co.nttit.speechrec.SpeechRecException;
import jp.co.nttit.speechrec.Word;
import jp.galbevel.RobotLib.CRobotMotion;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.SpeechRecog;

public class SpeechRecogHost extends SRClientHelperListener {
    private static final String TAG ="SpeechRecogHost";

    /**
     * Created in init, replaced after a failed run and set to null by the shutdown hook; it stays
     * null when the serial code was missing, so every call that uses it depends on init having
     * run.
     */
    SRClientHelper helper;

    private static final boolean USE_SSL = true;

    public static String CONFIG_FILE = "/home/galbevel/sotavoice/speechrecog.ini";
    public static String CONFIG_FILE_WSS = "/home/galbevel/sotavoice/speechrecog_wss.ini";
    public static String CONFIG_FILE_ONPRE = "/home/galbevel/sotavoice/speechrecog_onpre.ini";
    public static final String CONFIG_FILE_WIN = "\\GalbevelMagicData\\speechrecog.ini";
    public static final String CONFIG_FILE_ONPRE_WIN = "\\GalbevelMagicData\\speechrecog_mod.ini";

    private static String server_address = "recog.service.example";
    private static int server_port = 23999;
    private static String server_wssuri = "wss://recog.service.example:23998";

    private String User = "sample";
    private static String User_agent = null;


    /**
     * Carries the completion signal from didComplete to the waiting caller; getRecognitionNbest
     * swaps in a fresh queue before each start, so a signal left over from an earlier run cannot
     * end the new wait early.
     */
    private BlockingQueue<Boolean> workStateQueue = new LinkedBlockingQueue<>();

    Thread serverTh=null;

    LEDColorTask ledcolortask;

    public SpeechRecogHost(LEDColorTask colortask) {
        ledcolortask = colortask;
        CRobotUtil.setDebugOut(TAG, true);
        CRobotUtil.Log(TAG, "SpeechRecog");
        // The hook cancels, stops and releases the helper when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Shutdown());

            // On Windows the default and on-premise config paths are rebuilt under the user's home
            // directory; the WSS path is left unchanged.
            if(CRobotUtil.isWindows()) {
                String userProfile = System.getProperty("user.home");
                 CONFIG_FILE = userProfile+CONFIG_FILE_WIN;
                CONFIG_FILE_ONPRE = userProfile+CONFIG_FILE_ONPRE_WIN;
            }

        String code = CRobotUtil.getSerialCode();
        // Without a serial code init is skipped, so helper stays null and recognition calls cannot
        // work.
        if(code==null){
            CRobotUtil.Log(TAG, "ERROR:Invalid Sota SerealCode");
        }else{
            // The serial code forms the id sent as the "user_id" option in init.
            User = "Sota"+code;
            init();
        }
    }

    private void init(){
        CRobotUtil.Log(TAG,"init");

        try{

            // The hardware code is looked up once and cached in a static field shared by all
            // instances; a failure here is only printed and leaves the agent unset.
            if (User_agent == null) {
                User_agent=ConfigUtils.getHwCode();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            helper = SRClientHelper.createHelper();
            helper.setListener(this);

            // The presence of the on-premise config file decides the mode: if it exists, it is
            // used on its own with no user id or agent options; otherwise the WSS config is loaded
            // and the user id and, when known, the user agent are set as options.
            if(new File(SpeechRecogHost.CONFIG_FILE_ONPRE).exists()){
//                オンプレ用例（テスト用)
                helper.initWithDevice(CONFIG_FILE_ONPRE);
            }else{
                helper.initWithDevice(CONFIG_FILE_WSS);
                helper.setOption("user_id",User);
                CRobotUtil.Debug(TAG, "ws_proxy_uri:"+server_wssuri);
                if (User_agent != null) {
                    helper.setOption("user_agent", User_agent);
                    CRobotUtil.Log(TAG, "user_agent "+User_agent);

                }

            }




        } catch (SpeechRecException e) {
            e.printStackTrace();
        }
    }


    /**
     * Time in milliseconds when the previous run finished; together with RestartWaittime it
     * enforces at least 1500 ms between the end of one run and the start of the next.
     */
    private long LastRecogDateTime = 0;
    private static final long RestartWaittime = 1500;


    /**
     * True while getRecognitionNbest is running; the getter reads it without taking the lock.
     */
    boolean isRecognizing = false;
    public boolean isRecognizing(){
        return isRecognizing;
    }


    /**
     * Copies the hypotheses into the app's RecogResult: each sentence keeps its score, and each
     * word label is split on ";" into Labels, with types taken from the last field split on ":".
     * For a label "x;y;a:b", Labels is {x,y,a:b} and types is {a,b}. A null input gives recognized
     * false and no sentence list.
     */
    static SpeechRecog.RecogResult Nbest2Result(Nbest nbest) {
        SpeechRecog.RecogResult result = new SpeechRecog.RecogResult();
        if (nbest == null) {
            result.recognized = false;
            return result;
        }
        result.recognized = true;
        result.basicresult = nbest.toString();

        result.Sentencelist = new ArrayList<SpeechRecog.Sentence>();
        List<Sentence> from_sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + from_sentence_list.size());
        for (Sentence from_sent : from_sentence_list) {

            SpeechRecog.Sentence to_sent = new SpeechRecog.Sentence();
            to_sent.score = from_sent.getScore();
            to_sent.wordlist = new ArrayList<SpeechRecog.Word>();
            List<Word> from_word_list = from_sent.getWordList();
            for (Word from_word : from_word_list) {
                SpeechRecog.Word to_word = new SpeechRecog.Word();

                CRobotUtil.Debug(TAG, from_word.getLabel());
                to_word.Labels = from_word.getLabel().split(";");
                if (to_word.Labels.length > 0) {
                    to_word.types = to_word.Labels[to_word.Labels.length - 1].split(":");
                }
                to_sent.wordlist.add(to_word);
            }
            result.Sentencelist.add(to_sent);
        }

        return result;
    }


    /**
     * SpeechRecogぶどう音声認識のタスク
     */
    synchronized Nbest getRecognitionNbest(int timeout) {
        // Synchronized, so only one recognition runs per instance and other callers block until it
        // ends. It clears resultNbest, starts the helper, waits for didComplete and returns
        // whatever didRecognize stored.
        CRobotUtil.Debug(TAG, "[run()] start.-----------------------------------------");

        isRecognizing = true;

        resultNbest = null;


        try {
            // The timeout is clamped to 5000–20000 ms, so 3000 becomes 5000 and 30000 becomes
            // 20000; the same value feeds all three engine timeouts.
            if (timeout > 20000) {
                timeout = 20000;
            } else if (timeout < 5000) {
                timeout = 5000;
            }

            helper.setOption("recognition_timeout", String.valueOf(timeout));                    //吸い込み時間
            helper.setOption("sentence_timeout", String.valueOf(timeout)); //タイムアウト時間
            helper.setOption("complete_timeout", String.valueOf(timeout));

            // wait until the restart interval since the last recognition has passed
            while (LastRecogDateTime + RestartWaittime > Calendar.getInstance().getTimeInMillis()) {
                // Polls every 100 ms until 1500 ms have passed since LastRecogDateTime.
                CRobotUtil.wait(100);
            }

            workStateQueue = new LinkedBlockingQueue<Boolean>();
            helper.start();


            // Waits up to twice the timeout for didComplete, for example 10000 ms for a 5000 ms
            // timeout. A null from poll means no completion arrived, so the run is cancelled;
            // after a normal completion resultNbest can still be null when nothing was recognised.
            Boolean isComplete = workStateQueue.poll(timeout * 2, TimeUnit.MILLISECONDS);
            if (isComplete == null) {
                CRobotUtil.Debug(TAG, "[run()] Warning: wait complete timeout.");
                helper.cancel();
                CRobotUtil.Debug(TAG, "[run()] Stoped");
            } else if (resultNbest == null) {
                CRobotUtil.Debug(TAG, "[run()] error: result null");
            } else {
                CRobotUtil.Debug(TAG, "[run()] OK:");
            }
        } catch (Exception e) {
            CRobotUtil.Debug(TAG, String.format("[run()] Exception : %s", e.getMessage()));
            e.printStackTrace();
            // Any exception releases the helper and calls init to create a new one, so the next
            // call starts with a fresh session.
            try {
                helper.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            init();

        }
        CRobotUtil.Debug(TAG, "[run()] finish.---------------------------------------");

            // Stamped on every exit path, including after an exception, so the restart wait always
            // counts from the end of this run.
            LastRecogDateTime= Calendar.getInstance().getTimeInMillis();

        ledcolortask.resetSpeechrecLED();
        isRecognizing = false;
        // An N-best whose text form is empty is returned as null, while the resultNbest field
        // itself keeps the object.
        if (resultNbest != null && resultNbest.toString().length() <= 0) {
            return null;
        }
        return resultNbest;
    }

    /**
     * Releases the motion LED handle held under Key and then cancels its own timer, so it runs
     * once; it leaves the LED alone when Key or _motion is unset.
     */
    class UnLockLEDHandleTask extends TimerTask {
        CRobotMotion _motion;
        String Key = null;


        @Override
        public void run() {
            if (Key!=null && _motion != null) {
                _motion.UnLockLEDHandle(Key);
            }
            if(timer!=null) {
                timer.cancel();
            }
        }

        Timer timer;
    }
    /**
     * Reads the resultNbest field the run left behind rather than the returned value. Hypotheses
     * are checked in N-best order and, for each one, the list entries in order; the first entry
     * found as a substring is returned, so earlier hypotheses take priority over earlier list
     * entries. Returns "" when nothing matches or there was no result.
     */
    public String getRecognition(String[] list,int timeout){
        getRecognitionNbest(timeout);
        if(resultNbest!=null){
            String recogs[] = Nbest2Strings(resultNbest);
            for(String rec:recogs){
                for(String str:list){
                    if(rec.indexOf(str)>=0){
                        return str;
                    }
                }
            }
        }
        return "";
    }


    /**
     * Returns the first field-0 text in N-best order, or "" when there is no result.
     */
    public String getRecognition(int timeout){
        getRecognitionNbest(timeout);
        if(resultNbest!=null) {
            String[] list = Nbest2Strings(resultNbest);
            if(list.length<=0)return "";
            return list[0];
        }
        return "";
    }

    /**
     * Returns the field-0 texts of all hypotheses in N-best order, or null when nothing was
     * recognised.
     */
    public String[] getRecognitions(int timeout){
        getRecognitionNbest(timeout);
        if(resultNbest!=null) {
            return Nbest2Strings(resultNbest);
        }
        return null;
    }

    /**
     * pos 0 takes the first ";"-separated field of each word label; Nbest2StringsKana takes field
     * 1 instead.
     */
    public static String[] Nbest2Strings(Nbest nbest){
        return Nbest2Strings(nbest,0);
    }
    public static String[] Nbest2StringsKana(Nbest nbest){
        return Nbest2Strings(nbest,1);
    }
    /**
     * The map keys come out in insertion order, so the array follows the N-best order and each
     * duplicate text appears once.
     */
    private static String[] Nbest2Strings(Nbest nbest,int pos) {

        HashMap<String,Double>  list = Nbest2Map(nbest,pos);
        if(list!=null){
            Set<String> keyset = list.keySet();
            return keyset.toArray(new String[0]);
        }
        return  null;
    }
    /**
     * Builds one string per sentence by joining field pos of every word label, and maps it to the
     * sentence score. For example, words "a;A" and "b;B" with pos 1 give "AB". LinkedHashMap keeps
     * the first-seen order; when two sentences give the same text, the later score replaces the
     * earlier one but the key keeps its first position. A label with fewer than pos+1 fields
     * throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String,Double> Nbest2Map(Nbest nbest,int pos) {

        // N-bestの順に並べる
        HashMap<String,Double>  list = new LinkedHashMap<String,Double>();

        List<Sentence> sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
        for (Sentence sentence:sentence_list) {

            String s_text="";
            List<Word> word_list = sentence.getWordList();
            for (Word word:word_list) {

                CRobotUtil.Debug(TAG, word.getLabel());
                String[] aryLabel = word.getLabel().split(";");
                s_text += aryLabel[pos];

            }
            list.put(s_text,sentence.getScore());
        }
        for(String k:list.keySet()){
            CRobotUtil.Debug(TAG,k);
        }
        return list;
    }

    /**
     * True if the regex str matches a whole field-0 text; otherwise the kana texts are tried.
     * nbest must not be null.
     */
    public static boolean CheckMatch(String str,Nbest nbest){
        if(CheckMatch(str,Nbest2Strings(nbest)))return true;
        if(CheckMatch(str,Nbest2StringsKana(nbest)))return true;
        return false;
    }
    public static boolean CheckContains(String str,Nbest nbest){
        if(CheckContains(str,Nbest2Strings(nbest)))return true;
        if(CheckContains(str,Nbest2StringsKana(nbest)))return true;
        return false;
    }




    /**
     * Substring test against each recognised text that returns true on the first hit; an empty str
     * hits any non-empty array.
     */
    public static boolean CheckContains(String str,String[] recog_result){

        for(String rec:recog_result){
            if(rec.contains(str)){
                CRobotUtil.Debug(TAG, "Contains "+str+" : "+rec);
                return true;
            }
        }
        return false;
    }
    /**
     * String.matches needs the whole text to match, so "ハイ" does not match "ハイソウデス" but "ハイ.*"
     * does.
     */
    public static boolean CheckMatch(String str,String[] recog_result){
        for(String rec:recog_result){
            if(rec.matches(str)){
                CRobotUtil.Debug(TAG, "Mach "+str+" : "+rec);
                return true;
            }
        }
        return false;
    }

    /**
     * True if any pattern in strs fully matches any recognised text.
     */
    public static boolean CheckOrMach(String strs[],String[] recog_result){
        for(String str:strs){
            if(CheckMatch(str,recog_result)) {
                return true;
            }
        }
        return false;
    }
    public static String CheckBestContains(String strs[],Nbest nbest){
        return CheckBest(strs,nbest,false);
    }
    public static String CheckBestMatch(String strs[],Nbest nbest){
        return CheckBest(strs,nbest,true);
    }
    /**
     * Picks the candidate in strs that best fits the hypotheses. It scans field-0 texts and kana
     * texts separately, and within each keeps the candidate whose matching text has the highest
     * sentence score. The comparison is strictly greater and max starts at 0, so the earliest
     * candidate wins ties and texts scoring 0 or less never count. Empty candidates are skipped.
     */
    public static String CheckBest(String strs[],Nbest nbest,boolean useRegex){
        if(nbest==null || strs==null)return null;

        HashMap<String,Double> recog_result = Nbest2Map(nbest,0);
        HashMap<String,Double> recog_result_kana = Nbest2Map(nbest,1);

        double max=0;
        int max_pos=-1;
        for(int i=0;i<strs.length;i++){
            if(strs[i].length()>0){
                for(String rec:recog_result.keySet()){

                    if(useRegex==false){
                        if(rec.contains(strs[i]) && max < recog_result.get(rec)){
                            max_pos = i;
                            max =  recog_result.get(rec);
                        }
                    }else {
                        if (rec.matches(strs[i]) && max < recog_result.get(rec)) {
                            max_pos = i;
                            max =  recog_result.get(rec);
                        }
                    }
                }
            }
        }
        double max_kana=0;
        int max_pos_kana=-1;
        for(int i=0;i<strs.length;i++){
            if(strs[i].length()>0){

                for(String rec:recog_result_kana.keySet()){

                    if(useRegex==false){
                        if(rec.contains(strs[i]) && max_kana < recog_result_kana.get(rec)){
                            max_pos_kana = i;
                            max_kana =  recog_result_kana.get(rec);
                        }
                    }else {
                        if (rec.matches(strs[i]) && max_kana < recog_result_kana.get(rec)) {
                            max_pos_kana = i;
                            max_kana =  recog_result_kana.get(rec);
                        }
                    }
                }
            }
        }
        CRobotUtil.Debug(TAG, "max_pos "+max_pos);
        CRobotUtil.Debug(TAG, "max_pos_kana "+max_pos_kana);
        CRobotUtil.Debug(TAG, "max "+max);
        CRobotUtil.Debug(TAG, "max_kana "+max_kana);

        // The field-0 pick wins when its score is at least the kana score. For example, field-0
        // best 0.8 for strs[2] against kana best 0.9 for strs[0] returns strs[0], while 0.9
        // against 0.9 returns strs[2]; the result is null when neither scan matched.
        if(max_pos>=0) {
            if (max >= max_kana) {
                return strs[max_pos];
            }
        }
        if(max_pos_kana>=0){
            if (max < max_kana) {
                return strs[max_pos_kana];
            }
        }
        return null;
    }


    /**
     * Returns the first name from getNames, or null.
     */
    public static String getName(Nbest nbest){


        String names[]=getNames(nbest);
        if(names==null){
            return null;
        }
        if(names.length>0) {
            return names[0];
        }

        return null;
    }
    /**
     * Finds the first word, across sentences in N-best order, whose last label field holds
     * ":"-separated tags forming a name. Each tag sets one bit: "名詞" 1, "固有" 2, "姓" 4, "名" 8. They
     * are tested in that order, so a tag containing "名詞" sets only bit 1. A word with flags 7 or
     * 11 qualifies, and its label field 1 is taken.
     */
    public static String[] getNames(Nbest nbest){

        CRobotUtil.Log(TAG, "getName");


        if(nbest == null){
            return null;
        }


        List<Sentence> sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
        String name=null;
        for (Sentence sentence:sentence_list) {

            List<Word> word_list = sentence.getWordList();
            for (Word word:word_list) {

                CRobotUtil.Debug(TAG, word.getLabel());
                String[] labels = word.getLabel().split(";");
                if (labels.length > 0) {
                    String[] types=labels[labels.length-1].split(":");
                    byte flags=0;
                    for(String type:types){
                        CRobotUtil.Debug(TAG, type);
                        if(type.contains("名詞")){
                            flags|=1;
                        }else
                            if(type.contains("固有")){
                                flags|=2;
                            }else
                            if(type.contains("姓")){
                                flags|=4;
                            }else
                            if(type.contains("名")){
                                flags|=8;
                            }
                    }
                    CRobotUtil.Debug(TAG, "flags "+flags);
                    // The test is exact equality, so a word whose tags set both 4 and 8, giving
                    // 15, is not taken.
                    if(flags==7 || flags==11){
                        name =labels[1];
                        break;
                    }
                }
            }
            if(name!=null){
                break;
            }

        }

        // A field containing commas is split into several names, otherwise a one-element array is
        // returned; the result is null when nothing qualifies or nbest is null.
        if(name!=null){
            if(name.contains(",")){
                return name.split(",");
            }

            return new String[]{name};
        }


        return null;
    }
    // GET Place Name
    public static String[] getPlaceName(Nbest nbest){

        // Runs the same scan as getNames, but bit 4 comes from "地域" and only flags exactly 7
        // qualify, so a word that also carries a "名" tag (15) is skipped.
        CRobotUtil.Log(TAG, "getPlaceName");


        if(nbest == null){
            return null;
        }


        List<Sentence> sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
        String name=null;
        for (Sentence sentence:sentence_list) {

            List<Word> word_list = sentence.getWordList();
            for (Word word:word_list) {

                CRobotUtil.Debug(TAG, word.getLabel());
                String[] labels = word.getLabel().split(";");
                if (labels.length > 0) {
                    String[] types=labels[labels.length-1].split(":");
                    byte flags=0;
                    for(String type:types){
                        CRobotUtil.Debug(TAG, type);
                        if(type.contains("名詞")){
                            flags|=1;
                        }else
                        if(type.contains("固有")){
                            flags|=2;
                        }else
                        if(type.contains("地域")){
                            flags|=4;
                        }else
                        if(type.contains("名")){
                            flags|=8;
                        }
                    }
                    CRobotUtil.Debug(TAG, "flags "+flags);
                    if(flags==7){
                        name =labels[1];
                        break;
                    }
                }
            }
            if(name!=null){
                break;
            }

        }

        if(name!=null){
            if(name.contains(",")){
                return name.split(",");
            }

            return new String[]{name};
        }


        return null;
    }
////////yes No判定/////////////////////////////////////////////////////////////////

    private static final String YesList[] = {
            "ハイ",
            "ハーイ",
            "イエス",
            "ｙｅｓ",
            "ソウデス",
            "ソウダヨ",
            "オッケー",
            "OK",
            "ＯＫ",
            "ｏｋ",
            "イイデス",
            "イーヨ",
            "イイヨ",
            "イヨ",
            "イイ",
            "イーオー",
            "イヨウ",
            "ウン",
            "アッテル",
            "アッテマ",
            "ドウゾ",
    };

    /**
     * Substrings looked for in the kana text; some are parts of YesList entries, such as "イエ"
     * inside "イエス", which getYesorNo strips before counting.
     */
    private static final String NoList[] = {
            "イイエ",
            "チガウ",
            "チガイ",
            "ソウジャナイ",
            "ｎｏ",
            "ノー",
            "イエ",
            "ダメデス",
            "ダメ",
            "イヤ"
    };


    /**
     * Checks each sentence's kana text, built from label field 1 with words lacking that field
     * skipped, against both lists. Every contained list entry adds the sentence score once, so
     * overlapping entries add it several times: a text containing "イイヨ" also contains "イヨ" and
     * "イイ", so the score is added three times. Before a No entry is tested, every Yes entry
     * containing it is removed from the text.
     */
    public static String getYesorNo(Nbest nbest) {

        if (nbest == null) {
            return "";
        }

        double YesPoint = 0.0, NoPoint = 0.0;
        List<Sentence> sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
        for (Sentence sentence : sentence_list) {
            List<Word> word_list = sentence.getWordList();
            String text = "";
            for (int i = 0; i < word_list.size(); i++) {

                CRobotUtil.Debug(TAG, word_list.get(i).getLabel());
                String[] labels = word_list.get(i).getLabel().split(";");
                if (labels.length > 1) {
                    text += labels[1];
                }
            }

            for (String regx : YesList) {
                if (text.contains(regx)) {
                    YesPoint += sentence.getScore();
                }
            }
            for (String regx : NoList) {
                // Yesの語の一部（イエスのイエ）は数えない
                String notyes = text;
                for (String yes : YesList) {
                    if (yes.contains(regx)) {
                        notyes = notyes.replace(yes, "");
                    }
                }
                if (notyes.contains(regx)) {
                    NoPoint += sentence.getScore();
                }
            }
        }

        // At least one total must reach ANSWER_TH (1.0): one sentence scoring 0.6 for "ハイ" gives
        // "", while two such sentences give 1.2 and "yes". Equal totals also give "".
        if (NoPoint < ANSWER_TH && YesPoint < ANSWER_TH)
            return "";

        if (YesPoint > NoPoint) {
            return ANSWER_YES; // yes
        } else if (YesPoint < NoPoint) {
            return ANSWER_NO; // no
        } else {
            return "";
        }
    }


    public static final String ANSWER_YES = "yes";
    public static final String ANSWER_NO = "no";

    private static final double ANSWER_TH = 1.0;

    /**
     * SpeechRecogぶどう音声認識の準備完了のコールバックメソッド
     */
    public void didReady() {
        // Called by the helper when the engine is ready; it turns the recognition LED on, and
        // getRecognitionNbest resets it when the run ends.
        CRobotUtil.Log(TAG, "[didReady()]");
        ledcolortask.setSpeechrecLED();
    }


    /**
     * SpeechRecogぶどう音声認識のサンプルフレームのコールバックメソッド
     * @param samples サンプルフレームが格納された配列
     */
    public void didRecord(short[] samples) {
        // Only logs the frame length; the samples are neither stored nor passed on.
        CRobotUtil.Debug(TAG, String.format("[didRecord()] Samples: %d", samples.length));
    }

    /**
     * SpeechRecogぶどう音声認識の文章終了のコールバックメソッド（連続認識時）
     */
    public void didSentenceEnd() {
        // Only logged; no state changes.
        CRobotUtil.Debug(TAG, "[didSentenceEnd()]");
    }



    private Nbest resultNbest = null;

    /**
     * SpeechRecogぶどう音声認識の認識結果のコールバックメソッド
     *
     * @param result 認識結果のNbest
     */
    public void didRecognize(Nbest result) {

        CRobotUtil.Debug(TAG, "[didRecognize()]");

        // Stores the hypotheses in the field that the waiting getRecognitionNbest reads once
        // didComplete has signalled.
        resultNbest=result;


    }

    /**
     * SpeechRecogぶどう音声認識の処理完了のコールバックメソッド
     * @param exception SpeechRecExceptionオブジェクト
     */
    public void didComplete(SpeechRecException exception) {

        if (exception == null) {
            CRobotUtil.Log(TAG, "[didComplete()] 認識成功");
        } else {
            CRobotUtil.Log(TAG, String.format("[didComplete()] 認識失敗: (%s)(%d)(%s)", exception.getType(), exception.getErrorNo(), exception.getErrorMessage()));
        }

        // Success and failure both signal completion, so the waiting caller wakes either way; a
        // failure shows only as resultNbest staying null.
        workStateQueue.add(true);
    }




    /**
     * Each helper call has its own try block, so a failure in cancel or stop still lets release
     * run; helper is set to null afterwards.
     */
    class Shutdown extends Thread{
        public void run(){
            if (helper != null) {
                try {
                    helper.cancel();
                } catch (SpeechRecException e) {
                    e.printStackTrace();
                }
                try {
                    helper.stop();
                } catch (SpeechRecException e) {
                    e.printStackTrace();
                }
                try {
                    helper.release();
                } catch (SpeechRecException e) {
                    e.printStackTrace();
                }
                helper = null;
            }
        }
    }






    /**
     * Words or regexes that checkInturrupt tests against every hypothesis; clearInturruptWards
     * replaces the list rather than emptying it.
     */
    ArrayList<String> InturruptList =new ArrayList<>();
    ArrayList<String> SystemInturruptList=null;
    public void addInturruptWard(String word){
        InturruptList.add(word);
    }
    public void addInturruptWards(String word[]){
        for(String str:word){
            InturruptList.add(str);
        }
    }
    public void  clearInturruptWards(){
        InturruptList =new ArrayList<>();
    }

    /**
     * Outcome of Listen. An interrupt result carries only the matched text with nbest null, so
     * isListen is false for it; otherwise nbest holds the last try's hypotheses and result holds
     * the think output, if any.
     */
    public static class ListenResult{
        boolean isInturrupt=false;
        Object result = null;
        Nbest nbest = null;
        String inturruptString=null;
        public boolean isListen(){
            if(nbest!=null)return true;
            return false;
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
        public String getInturruptString(){ return inturruptString;}
    }
    /**
     * Builds field-0 and kana texts for each sentence, then tests each interrupt entry as a
     * substring of both and then as a full regex on both. The first entry that hits stops the
     * entry loop for that sentence, but later sentences are still checked, so the returned text
     * comes from the last sentence that hit. Each word label needs a field 1; the result is null
     * when nothing hits.
     */
    public  String checkInturrupt(Nbest nbest){
        CRobotUtil.Debug(TAG, "checkInturrupt");

        if(nbest == null){
            return null;
        }
        if(InturruptList==null){
            return null;
        }
        String inturruptStr=null;

        List<Sentence> sentence_list = nbest.getSentenceList();
        CRobotUtil.Debug(TAG, "sentense list " + sentence_list.size());
        for (Sentence sentence:sentence_list) {

            List<Word> word_list = sentence.getWordList();
            String text="";
            String text_kana="";
            for(Word word:word_list){
                CRobotUtil.Debug(TAG, word.getLabel());
                String[] labels = word.getLabel().split(";");
                if(labels.length>0 ){
                     text_kana+=labels[1];
                    text+=labels[0];

                }

            }
            for(String inturrupt:InturruptList){
                if(text.contains(inturrupt)){
                    CRobotUtil.Debug(TAG, "inturrupt text contains ");
                    inturruptStr=text;
                    break;
                }else if(text_kana.contains(inturrupt)){
                    CRobotUtil.Debug(TAG, "inturrupt text_kana contains ");
                    inturruptStr=text_kana;
                    break;
                }else if(text.matches(inturrupt)){
                    CRobotUtil.Debug(TAG, "inturrupt text matches ");
                    inturruptStr=text;
                    break;
                }else if(text_kana.matches(inturrupt)){
                    CRobotUtil.Debug(TAG, "inturrupt text_kana matches ");
                    inturruptStr=text_kana;
                    break;
                }
            }
        }

        return inturruptStr;
    }

    /**
     * The check that Listen runs on each non-null result; a non-null return ends the retries and
     * becomes ListenResult.result.
     */
    public static abstract class ListenThink{
        public abstract Object think(Nbest nbest);
    }

    /**
     * Accepts any non-empty recognition and returns its text form.
     */
    public static class ListenRespThinkBeenReply extends ListenThink{
        public Object think(Nbest nbest){
            if(nbest==null)return null;
            String ret= nbest.toString();
            if(ret.length()<=0)return null;
            return ret;
        }
    }
    public static class ListenRespThinkName extends ListenThink{
        public Object think(Nbest nbest){
            return getNames(nbest);
        }
    }
    /**
     * Maps getYesorNo to "yes", "no" or null, so an unclear answer causes another try.
     */
    public static class ListenRespThinkYesOrNo extends ListenThink{
        public Object think(Nbest nbest){
            String yesorno = SpeechRecogHost.getYesorNo(nbest);
            if(yesorno.contains("yes"))return"yes";
            if(yesorno.contains("no"))return"no";
            return null;
        }
    }


    /**
     * Tries are clamped to 1–10, so 0 becomes 1 and 15 becomes 10. Every try runs, even after a
     * successful recognition, unless an interrupt word is heard, so the result holds only the last
     * try's hypotheses, which may be null.
     */
    public ListenResult Listen(int numoftry,int TimeOut){

        if(numoftry>10){
            numoftry=10;
        }else if(numoftry<1){
            numoftry=1;
        }

        Nbest nbest=null;
        for(int i=0;i<numoftry;i++) {
            nbest = getRecognitionNbest(TimeOut);
            if (nbest != null) {
                String intr = checkInturrupt(nbest);
                if (intr != null) {
                    ListenResult result = new ListenResult();
                    result.isInturrupt = true;
                    result.inturruptString = intr;
                    return result;
                }
            }
        }

        ListenResult result = new ListenResult();
        result.nbest = nbest;
        return result;
    }

    /**
     * Works like the Listen above but stops early once check returns non-null. The interrupt test
     * runs only on tries where check found nothing, so a match for check takes priority over an
     * interrupt word; check must not be null.
     */
    public ListenResult Listen(int numoftry,int TimeOut,ListenThink check){

        if(numoftry>10){
            numoftry=10;
        }else if(numoftry<1){
            numoftry=1;
        }

        Nbest nbest=null;
        Object retobj=null;
        for(int i=0;i<numoftry;i++) {
            nbest = getRecognitionNbest(TimeOut);
            if (nbest != null) {
                retobj = check.think(nbest);
                if (retobj != null) {
                    break;
                }else{
                    String intr = checkInturrupt(nbest);
                    if(intr!= null){
                        ListenResult result = new ListenResult();
                        result.isInturrupt = true;
                        result.inturruptString =intr;
                        return result;
                    }

                }
            }
        }
        ListenResult result = new ListenResult();
        result.nbest = nbest;
        result.result=retobj;
        return result;

    }
}
