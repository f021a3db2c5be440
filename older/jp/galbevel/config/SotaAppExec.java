/*
 * Starts an app jar as a separate `java -jar` process, forwards its output to the robot log, and
 * stops it again. `start` notifies the listener, launches the process in the app's own directory,
 * and starts two `LogOutTask` threads that copy stdout and stderr lines to `CRobotUtil.Log`. For a
 * "oneshot" app, a timer calls `stop` ten seconds after launch. `stop` notifies the listener,
 * kills the process by PID and cancels any pending timer. The title helpers give the app name and
 * a sound file to announce it.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.TextToSpeechSota;

/**
 * アプリの起動と終了を行う
 *
 */
public class SotaAppExec{
    
    static final String TAG="SotaAppExec";
    
    /**
     * Supplies the jar name, its directory under the app jar root, the launch type, an optional
     * title sound file and the display name.
     */
    SotaAppManager.appParam appparam;
    private Process process = null;
    /**
     * Index used only to build the fallback title sound path.
     */
    private int pos;

    private Timer timer;
    private TimerTask timertask;

    SotaAppExecListener listener=null;

    public void setListener(SotaAppExecListener listener){
        this.listener=listener;
    }

    public void removeListener(){
        listener=null;
    }

    private void doBeforeStart(){
        if (listener!=null){
            listener.beforeStart();
        }
    }
    private void doBeforeStop(){
        if (listener!=null){
            listener.beforeStop();
        }
    }

    public SotaAppExec(SotaAppManager.appParam _appparam,int _pos){
        appparam=_appparam;
        pos=_pos;
    }
    /**
     * Execを開始する
     */
    public void start(){
        // beforeStart fires before the launch is attempted; if the launch then fails, beforeStop
        // follows straight away.
        doBeforeStart();
        startShell();
    }

    private void startShell() {
        String[] cmds = new String[]{
                "java",
                "-Dfile.encoding=UTF8",
                "-jar",
                appparam.exec};
        try {
            // A null environment makes the child inherit this JVM's environment variables.
            process = Runtime.getRuntime().exec(cmds,null,new File("/home/galbevel/vstonemagic/app/jar/"+appparam.dir));
        } catch (IOException e) {
            e.printStackTrace();
            // 起動できなければ終了扱い
            doBeforeStop();
            return;
        }

        // Both pipes are drained on their own threads, because a child that fills an unread output
        // pipe can block.
        startLogOutTask(process);

        // String.valueOf turns a null type into "null", which falls to the default branch instead
        // of throwing.
        switch (String.valueOf(appparam.type)){
            case "oneshot":

                // 10秒後にアプリを終了する
                timertask = new TimerTask() {
                    public void run() {
                        // Cancelling the Timer from inside its own task lets this run finish and
                        // then ends the timer thread.
                        stop();
                        if(timer!=null){
                            timer.cancel();
                        }
                    }
                };
                timer = new Timer("遅延タイマー");
                System.out.println("main start："+new Date());
                timer.schedule(timertask, TimeUnit.SECONDS.toMillis(10));
                break;

            case "app":
            default:
                break;
        }
    }

    Thread thread=null;

    private void startLogOutTask(Process _process){
        try{
        	LogOutTask outtask = new LogOutTask();
        	outtask.logtag="App";
        	outtask.is = _process.getInputStream();
        	LogOutTask errortask = new LogOutTask();
        	errortask.logtag="App:Error";
        	errortask.is = _process.getErrorStream();

        	outtask.start();
        	errortask.start();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /***
     * Logの書き出しを行う
     *
     *
     */
    class LogOutTask extends Thread{
    	/**
    	 * The read loop also ends when the process has exited or the stream reaches end of input.
    	 */
    	boolean beEnd=false;
    	String logtag=null;
		InputStream is = null;
    	@Override
    	public void run(){
            BufferedReader br = null;
    		// Reads the enclosing instance's process field, so a task started before a successful
    		// launch exits at once.
    		if(process==null || is==null || logtag==null){
    			return;
    		}
    		try {
                br = new BufferedReader(new InputStreamReader(is));
    		} catch (Exception e) {
                e.printStackTrace();
                return;
    		}
            try {
                while(!beEnd){
                	// Liveness is checked before each blocking read; lines still buffered after
                	// the child exits are not logged.
                	if(!process.isAlive()){
                		return;
                	}
                    String line = br.readLine();
                    if(line ==null){
                    	return;
                    }
                    CRobotUtil.Log(logtag, line);
                }
            } catch (IOException e) {
                // A read error ends this thread with an unchecked exception, and the finally block
                // still closes the reader.
                throw new RuntimeException(e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    	}
    }

    /**
     * Execのリスナ
     */
    public interface SotaAppExecListener extends EventListener{
        public void beforeStart();
        public void beforeStop();
    }
    
    /**
     * Returns false before start and after a launch that threw.
     */
    public boolean isAlive(){
        if(process!=null){
            return process.isAlive();
        }
        return false;
    }
    
    /**
     * Execを終了する
     */
    public void stop(){
        // The listener runs before the kill, and the timer is cancelled afterwards so a manual
        // stop keeps a oneshot timer from firing a second stop.
        doBeforeStop();
        ConfigUtils.killPid(ConfigUtils.getPid(process));
        if(timer!=null){
            timer.cancel();
        }
        if(timertask!=null){
            timertask.cancel();
        }
    }

    /**
     * Execのタイトルのファイルを取得する
     */
    public String getTitleSoundPath() {
        // Resolution order: the configured sound file, then a TTS file for the title if licensed,
        // then a numbered wav; for example, pos 3 with neither available gives 3.wav in the
        // ipvoice directory.
        String FilePath = appparam.soundfile;
        if (FilePath==null) {
            if (ConfigUtils.isTTSLicense()) {
                FilePath = TextToSpeechSota.getTTSFile(getTitle());
            }

            if(FilePath==null) {
                FilePath = "/home/galbevel/vstonemagic/ipvoice/" + pos + ".wav";
            }
        }
        return FilePath;
    }

    /**
     * タイトルを取得する
     */
    public String getTitle() {
        return appparam.name;
    }
}
