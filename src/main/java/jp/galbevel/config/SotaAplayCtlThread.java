/*
 * Plays and stops wav files on request from other processes through a named pipe. The constructor
 * registers a shutdown hook that deletes the pipe, recreates it with mkfifo and empties the PID
 * directory. `run` calls `exec` repeatedly, pausing 3 seconds between calls. `exec` reads text
 * from the pipe, queues each line in `cmdlist`, and handles comma-separated "play,key,file" and
 * "stop,key" commands. `processmap` maps each key to the aplay processes it started, and entries
 * whose processes have all exited are pruned before each read.
 */
package jp.galbevel.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import jp.galbevel.RobotLib.CRobotUtil;

/**
 * FIFO経由で受け取ったコマンドでwavの再生と停止を行うスレッド
 *
 */
public class SotaAplayCtlThread extends Thread {

    static final String TAG = "SotaAplayCtlThread";

    private static final String FIFO_NAME = "/home/galbevel/vstonemagic/wavplay.fifo";
    private static final String PID_DIR = "/var/run/vswave";

    /**
     * Both the run loop and the read loop in exec continue while this stays true.
     */
    boolean EndFlag = true;

	/**
	 * Key from a play command mapped to the aplay processes it started; exec prunes entries whose
	 * processes have all exited.
	 */
	HashMap<String,Process[]> processmap=null;

    public SotaAplayCtlThread(){
        Runtime.getRuntime().addShutdownHook(new Shutdown());
        processmap=new HashMap<String, Process[]>();
        File fifo=new File(FIFO_NAME);
        if (fifo.exists()){
            // Any existing pipe is deleted first so that mkfifo creates a new named pipe at the
            // same path.
            fifo.delete();
        }
        ConfigUtils.runCmd("mkfifo "+FIFO_NAME);
        File dir=new File(PID_DIR);
        if (!dir.exists()){
            dir.mkdir();
        }else{
            // Files left in the PID directory from an earlier run are deleted.
            File[] files=dir.listFiles();
            for(int i=0;i<files.length;i++) {
                files[i].delete();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // exec returns when the pipe cannot be opened, and the 3-second wait spaces out the
        // retries.
        while(EndFlag){
            exec();
            CRobotUtil.wait(3000);
        }

    }

	/**
	 * Reads the private "pid" field of the process class by reflection and returns -1 if the field
	 * is missing or unreadable; the result is only written to debug logs.
	 */
	private static Integer getPid(Process p) {
		try {
			Class<?> cProcessImpl = p.getClass();
			Field fPid = cProcessImpl.getDeclaredField("pid");
			if (!fPid.isAccessible()) {
				fPid.setAccessible(true);
			}
			return fPid.getInt(p);
		} catch (Exception e) {
			return -1;
		}
	}

    /**
     * Queue of received lines still to handle; it lives in a field, so it persists across exec
     * calls.
     */
    ArrayList<String> cmdlist = new ArrayList<String>();
    public boolean exec(){

        CRobotUtil.setDebugOut(TAG, true);
        CRobotUtil.Log(TAG,"start");

        SotaAppManager.NamedPipeUtil fifo = new SotaAppManager.NamedPipeUtil(FIFO_NAME);
        if (!fifo.openFifo()){
            CRobotUtil.Err(TAG,"Can not open Bottun Fifo");
            return false;
        }
        while (EndFlag) {


			// Keys are collected first and removed afterwards, because removing from the HashMap
			// while iterating its key set would throw ConcurrentModificationException.
			ArrayList<String> remove = new ArrayList<String>();
			for (String string:processmap.keySet()) {
				Process[] p = processmap.get(string);
				if (p != null) {
				boolean Alive = false;
				for (Process process : p) {
					if(process.isAlive()){
						Alive = true;
					}
				}
				if (!Alive) {
					remove.add(string);
				}
				}
			}

			for (String object:remove) {
				processmap.remove(object);
			}
            String str = null;
            while (EndFlag) {
                // A null read is treated as end of input after the writer closes, so the pipe is
                // reopened to wait for the next writer.
                str=fifo.popFifo();
                CRobotUtil.Log(TAG,"into fifo " + str);
                if (str != null) {
                    break;
                }
                fifo.closeFifo();
                if (!fifo.openFifo()) {
                    CRobotUtil.Err(TAG, "Can not open Bottun Fifo");
                    return false;
                }
            }

            // One read can carry several commands, for example "play,bgm,a.wav\nstop,se" queues
            // two lines.
            String[] lines = str.split("\n");
            CRobotUtil.Log(TAG,"lines "+lines.length);
            for(String string: lines){
                CRobotUtil.Log(TAG,string);
                cmdlist.add(string);
            }

            int sizetemp = cmdlist.size();
            // The size is taken once, and each pass handles the head and removes it, so each
            // queued line is handled once, in arrival order.
            for(int i=0;i< sizetemp;i++){
                String[] cmds = cmdlist.get(0).split(",");
                CRobotUtil.Log(TAG,"cmds "+cmds.length);
                for(String string: cmds){
                    CRobotUtil.Log(TAG,string);
                }
                CRobotUtil.Debug(TAG,"switch");
                // Matching is by substring; a play line needs at least three fields, key at index
                // 1 and file at index 2, and shorter lines are ignored.
                if (cmds[0].contains("play")) {
                    try {
                        if (cmds.length >= 3 ) {
                            CRobotUtil.Debug(TAG, "aplay");
                            CRobotUtil.Log(TAG, "aplay "+ cmds[2]+" 2>&1");
                            aplay(cmds[2], cmds[1]);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cmds[0].contains("stop")) {
                    CRobotUtil.Debug(TAG, "stop");
                    try {
                       	// Kills every live process stored under the key; a stop line with no key
                       	// field throws inside the try and is only printed.
                       	Process[] process = processmap.get(cmds[1]);
						if (process != null) {
							for (Process process2 : process) {
								if (process2.isAlive()) {
									ConfigUtils.killProcess(process2);
								}
							}
						}

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cmdlist.remove(0);
            }

        }
        fifo.closeFifo();
        CRobotUtil.Log(TAG,"end");
        return true;
    }

	private Process aplay(String file, String key) {
		// On Edison one aplay plays on the default device; otherwise a second aplay plays the same
		// file on the "onbord" device, and both are stored under the key.
		if (CRobotUtil.isEdison()) {
			ProcessBuilder pb = new ProcessBuilder("aplay", file);
			pb.directory(new File("/home/galbevel/vstonemagic"));
			try {
				pb.redirectErrorStream(true);
				Process process = pb.start();
				CRobotUtil.Debug(TAG, "aplay " + getPid(process));
				// put replaces any array already stored under the same key, so a later stop
				// reaches only the newest processes.
				processmap.put(key, new Process[]{process});
				return process;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			ProcessBuilder pb = new ProcessBuilder("aplay", file);
			ProcessBuilder pb2 = new ProcessBuilder("aplay","-D","onbord", file);
			pb.directory(new File("/home/galbevel/vstonemagic"));
			pb2.directory(new File("/home/galbevel/vstonemagic"));
			try {
				pb.redirectErrorStream(true);
				Process process = pb.start();
				Process process2 = pb2.start();
				CRobotUtil.Debug(TAG,"aplay rpi " + getPid(process));
				processmap.put(key,new Process[]{process,process2});
				return process;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when starting aplay threw an IOException.
		return null;
    }

    /**
     * Largest dmesg timestamp already acted on; only lines with a later timestamp trigger a USB
     * reset.
     */
    double LastDmesgError=0;
    private void checkDmesg() {
        boolean beReload=false;
        Process process= ConfigUtils.runCmd("dmesg | grep ' Signal while waiting for configure endpoint command'");
        String[] lines = ConfigUtils.getOutputStrings(process);
        for(String str:lines){
            CRobotUtil.Debug(TAG,str);
            String[] strs = str.split(" ");
            if(strs[0]!=null){
                try{
                    // A first token such as "[1234.56]" becomes 1234.56; a token that does not
                    // parse is skipped by the empty catch.
                    double tmp = Double.parseDouble(strs[0].replace("[", "").replace("]", "").replace(" ", ""));
                    if(tmp>LastDmesgError){
                        LastDmesgError=tmp;
                        if (!beReload) {
                            CRobotUtil.Debug(TAG, "restart USB");
                            // Unbinds and rebinds USB device 1-1.1, waiting one second after each
                            // step.
                            ConfigUtils.runCmd("echo -n '1-1.1' > /sys/bus/usb/drivers/usb/unbind");
                            CRobotUtil.wait(1000);
                            ConfigUtils.runCmd("echo -n '1-1.1' > /sys/bus/usb/drivers/usb/bind");
                            CRobotUtil.wait(1000);
                        }
                    }

                }
                catch (Exception e){

                }
            }
       }
    }

    /**
     * Runs at JVM exit and deletes the pipe the constructor created.
     */
    private class Shutdown extends Thread {
        @Override
        public void run() {
            File fifo=new File(FIFO_NAME);
            if (fifo.exists()){
                fifo.delete();
            }
        }
    }
}
