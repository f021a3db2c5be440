/*
 * Keeps a disk cache of synthesized speech audio that maps each spoken text to a timestamp-named
 * .wav file in the cache directory, along with that file's byte size. Construction first reads the
 * size limit from a properties file. It then rebuilds the map from an index file and deletes every
 * directory file the index does not list. writeCache copies new audio in, records it and rewrites
 * the whole index. When the summed sizes exceed the limit, the map drops the oldest-inserted entry
 * together with its file.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jp.galbevel.RobotLib.CRobotUtil;

public class TextToSpeechCashe {
	private static final String TAG = "TextToSpeechHost";
	private HashMap<String,String> ttsconf;

	private String cachePath = "/var/sota/tts";
	/**
	 * Default limit in bytes, which LoadProperties replaces when parsing succeeds; being static,
	 * it is shared by all instances.
	 */
	private static long CacheMaxSize = 32 * 1000 * 1000;
	private String cachefilename = "cache.conf";
	/**
	 * Each value is {id, size}, indexed by CACHE_ID and CACHE_FILE_SIZE; entries stay in insertion
	 * order, which both eviction and the saved index follow.
	 */
	LinkedHashMapWithLimit<String,Long[]> cacheHash = null;
	final int CACHE_ID=0;
	final int CACHE_FILE_SIZE=1;
	//プロパティファイルのパス

	private static final String urlsetfile = "/home/galbevel/sotavoice/tts.conf";

	//最終更新日時を記録する為のキー

	private static final String LAST_UPDATE = "update:";
	/**
	 * コンストラクタ。
	 */
	public TextToSpeechCashe(){
		CRobotUtil.setDebugOut(TAG,true);
		cacheHash = new LinkedHashMapWithLimit<String,Long[]>();
		LoadProperties();
		loadCacheList();
	}
	private class LinkedHashMapWithLimit<K,V> extends LinkedHashMap<K,V> {
		private static final long serialVersionUID = 6594016639047004267L;
		
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest){
			
			// LinkedHashMap calls this after each put, and the sum already includes the new entry;
			// at most one entry is evicted per put, even if the total is still over the limit.
			if(isCacheFull()){
				Long[] ln = (Long[])get( eldest.getKey());
				try{
					// キャッシュファイルの削除
					CRobotUtil.Debug(TAG, "delete cache:"+getCacheName(ln[CACHE_ID]));
					File f=new File(getCacheName(ln[CACHE_ID]));
					// A failed delete is ignored, and the entry is still dropped from the map.
					f.delete();
				}catch(Exception e){
				}
				return true;
			}
			return false;
		}
		private boolean isCacheFull(){
			LinkedHashMapWithLimit<String,Long[]> map = (LinkedHashMapWithLimit<String,Long[]>)this;
			long sum =0;
			for(String key:map.keySet()){
				Long[] values = map.get(key);
				// For example, with a 32,000,000 limit, entries of 20,000,000 and 15,000,000 bytes
				// sum to 35,000,000, so the eldest is evicted.
				sum += values[CACHE_FILE_SIZE];
			}
			CRobotUtil.Debug(TAG, "CacheMaxSize: "+CacheMaxSize+" sum:"+sum);
			return (CacheMaxSize < sum);
		}
	}

	/**
	 * 指定したKeyから、Cacheファイルのパスを取得
	 * @param text  発話したテキスト
	 * @return	Cacheファイルのフルパス　（キャッシュ存在しないときnull)
	 */
	public synchronized String getCache(String text){
		// Returns null for text never cached or already evicted; get does not reorder entries,
		// since the map is insertion-ordered.
		Long[] values = cacheHash.get(text);
		if(values != null){
			return getCacheName(values[CACHE_ID]);
		}

		return null;

	}
	private void saveCacheList(){
		CRobotUtil.Debug(TAG, "saveCachList ");
		FileWriter filewriter = null;
		try {
			long id = Calendar.getInstance().getTimeInMillis();
			filewriter = new FileWriter(cachePath+"/"+cachefilename,false);
			// loadCacheList only checks that this first line contains the update marker; the
			// timestamp itself is not read back.
			filewriter.write(LAST_UPDATE+id+"\n");
			for(String key:cacheHash.keySet()){
				CRobotUtil.Debug(TAG, "key:"+key);
				Long[] values = cacheHash.get(key);
				// Each entry takes two lines, "id,size" and then the text, which is the pairing
				// loadCacheList expects.
				filewriter.write(values[CACHE_ID]+","+values[CACHE_FILE_SIZE]+"\n"+key+"\n");
				CRobotUtil.Debug(TAG, key+" : "+values[CACHE_ID]+" : "+values[CACHE_FILE_SIZE]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(filewriter!=null){
				try {
					filewriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void LoadProperties() {
		CRobotUtil.Debug(TAG, "LoadProperties ");
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(urlsetfile));
			prop.load(in);
			in.close();
			// The property is in megabytes and is capped at 100 before scaling, so 50 becomes
			// 50,000,000 and 250 becomes 100,000,000. A missing key makes parseLong throw
			// NumberFormatException, which keeps the default.
			CacheMaxSize = Long.parseLong(prop.getProperty("cacheMaxSize"));
			if(CacheMaxSize > 100){
				CacheMaxSize = 100;	// 上限チェック
			}
			CacheMaxSize = CacheMaxSize * 1000 *1000;
			prop.getProperty("VoiceModel");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Cachファイルの読み込み
	 * 異常ファイルが検出（プログラムが途中で終了するなど）された場合、キャッシュの初期化
	 */
	private void loadCacheList(){
		CRobotUtil.Debug(TAG, "loadCashList");
		BufferedReader br = null;
		HashMap<String,Boolean> temphash = new HashMap<String,Boolean>();
		if(cacheHash != null){
			cacheHash.clear();
		}else{
			cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
		}

		if(new File(cachePath+"/"+cachefilename).exists()){
			try {
				String str = null;
				br = new BufferedReader(new FileReader(cachePath+"/"+cachefilename));
				str=br.readLine();
				if(str==null){
					return;
				}
				// Without the header the map stays empty, so the sweep below deletes every file
				// except the index.
				if(str.contains(LAST_UPDATE)){
					while((str=br.readLine())!=null){
						String[] fields = str.split(",");	// ID,filesize
						// A line that does not split into two fields is skipped without consuming
						// a text line.
						if(fields.length==2){
							str=br.readLine();	// テキストの読み出し
							if(str!=null){
								long id = Long.parseLong(fields[0]);
								long filesize = Long.parseLong(fields[1]);
								cacheHash.put(str,new Long[]{id,filesize});
								CRobotUtil.Debug(TAG, str+" : "+id+" : "+filesize);
								// Records the path built by getCacheName, which the sweep compares
								// with getAbsolutePath, so the two match only while cachePath is
								// absolute.
								temphash.put(getCacheName(Long.parseLong(fields[0])),true);	// 存在するキャッシュを記録しておく
							}
						}
					}
				}else{
					cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
				cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
			} finally{
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		// cachファイルリストとキャッシュディレクトリの照合
		File dir = new File(cachePath);
		File[] files =dir.listFiles();
		if(files == null){
			return;
		}
		// 照合で存在しないキャッシュは全削除
		for(int i=0;i<files.length;i++){
			String name = files[i].getAbsolutePath();
			Boolean b =  temphash.get(name);
			// The index file is spared because its name appears in the path.
			if((name.indexOf(cachefilename)<0) && (b==null)){
				CRobotUtil.Debug(TAG, "delete "+name);
				files[i].delete();
			}
		}
	}

	/**
	 * キャッシュの書き込み
	 * @param text 発話内容のテキスト
	 * @param textRamFile 合成した音声ファイルのあるパス
	 */
	public synchronized void writeCache(String text,String textRamFile){
		long id = Calendar.getInstance().getTimeInMillis();

		try {
			File fromfile=new File(textRamFile);
			File tofile=new File(getCacheName(id));

			if(tofile.exists()){
				// キャッシュファイルの削除
				tofile.delete();
			}
			CRobotUtil.Debug(TAG, "[writeCache] text:"+text+" src:"+textRamFile+" dist:"+getCacheName(id));

			// フォルダ内のファイルを上書きコピーする。
			Files.copy(fromfile.toPath(),tofile.toPath(),StandardCopyOption.REPLACE_EXISTING);

			// The size is taken from the source file; this put may evict the eldest entry.
			cacheHash.put(text, new Long[]{id,new File(textRamFile).length()});
			// The full index is rewritten after every successful write.
			saveCacheList();

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
	private String getCacheName(long num){
		// For example, id 12345 gives "/var/sota/tts/12345.wav".
		return cachePath+"/"+num+".wav";
	}


}
