/*
 * Runs the factory operation test. proc() prefers a script on a mounted drive; when mountsda()
 * fails, it runs a local servo/sound test jar and waits for it to end.
 */
package jp.galbevel.config;

import java.io.File;
import java.io.IOException;

import jp.galbevel.RobotLib.CRobotUtil;

public class SotaOperationTest extends SotaConfigBase{
    public SotaOperationTest(SotaAppExec.SotaAppExecListener listener) {
        super(listener);
    }

    static boolean D = true;
    static final String TAG = "SotaUpdate";

    public static void main(String[] args) {
        SotaOperationTest test = new SotaOperationTest(null);
        test.exec();
    }

    public boolean proc(){

        // When the drive mounts, the script on it runs and no local jar is started.
        if(ConfigUtils.mountsda()){
            ConfigUtils.run_sh(new File("/mnt/factory_check.sh"));

            //アンマウントできるまで再試行
            for(int retry=0;retry<10;retry++){
                // Unmount is attempted up to 10 times, with one second between tries. If it still
                // fails, the loop just ends.
                if(ConfigUtils.umountsda())
                {
                    break;
                }
                CRobotUtil.wait(1000);
            }

        }else{

            String[] cmds = null;
            //check commu
            File commutest = new File("/home/galbevel/vstonemagic/operation_test/servosoundtest_commu.jar");
            // If the commu variant of the test jar is present it is run; otherwise the plain
            // servosoundtest.jar is run.
            if(commutest.exists()){
                cmds = new String[]{"java","-Dfile.encoding=UTF8","-Djava.library.path=/usr/local/share/OpenCV/java/","-jar","servosoundtest_commu.jar"};
            }else{
                cmds = new String[]{"java","-Dfile.encoding=UTF8","-Djava.library.path=/usr/local/share/OpenCV/java/","-jar","servosoundtest.jar"};                
            }
            
            try {
                // The working directory is operation_test, so the bare jar name in cmds resolves
                // there. printOutput is called before waitFor.
                Process proc =Runtime.getRuntime().exec(cmds,null,new File("/home/galbevel/vstonemagic/operation_test"));
                ConfigUtils.printOutput(proc);

                proc.waitFor();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        // Always returns false.
        return false;
    }
}
