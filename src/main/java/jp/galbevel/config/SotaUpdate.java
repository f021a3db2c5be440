/*
 * Updates the robot's software packages and reports the outcome by voice. exec_proc() checks the
 * connection and starts a thread that plays filler clips. It then compares installed and available
 * versions with apt or opkg, depending on existSudo(), and installs when newer. After stopping the
 * filler thread it runs an install script from the drive if one mounts. It plays an error, done or
 * no-update clip, restarting the service after an update. proc() instead starts a systemd update
 * service and waits for it.
 */
package jp.galbevel.config;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SotaUpdate extends SotaConfigBase{
    public SotaUpdate(SotaAppExec.SotaAppExecListener listener) {
        super(listener);
    }

    static boolean D = true;
    static final String TAG = "SotaUpdate";

    public static void main(String[] args) {
        SotaUpdate up = new SotaUpdate(null);
        // main runs exec_proc directly.
        up.exec_proc();
    }


    /**
     * Blocks until the systemctl command ends and then returns true, even when the wait is
     * interrupted.
     */
    public boolean proc(){
        String run = "systemctl start sotaupdate.service";

        CRobotUtil.Log(TAG, "run "+run);

        Process proc =ConfigUtils.runCmdBackGround(run ,"/home/galbevel/vstonemagic/update");

        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Returns true only when something was updated and the service restart was issued. It returns
     * false with no internet, on error, or when nothing changed.
     */
    public boolean exec_proc(){
        if(!ConfigUtils.checkInterNet())
        {
            CPlayWave.PlayWave("/home/galbevel/vstonemagic/ipvoice/internet_not_connected.wav");
            return false;
        }

        //standby sound
        BackGroundSound task = new BackGroundSound();
        // The filler thread keeps playing until task.end is set further down.
        Thread th=new Thread(task);
        th.start();		

        boolean update = false;
        boolean error = false;

        // The apt path is taken when existSudo() is true; otherwise opkg is used.
        if(ConfigUtils.existSudo()){
            //update
            ConfigUtils.printOutput( ConfigUtils.runCmd("apt-get update") );

            String[] version = ConfigUtils.getOutputStrings( 
                    ConfigUtils.runCmd("apt-cache show vsmd-rpi | grep Version") );

            String[] version_now = ConfigUtils.getOutputStrings( ConfigUtils.runCmd("dpkg -l | grep vsmd-rpi") );

            // Tabs and runs of spaces collapse to single spaces, so the dpkg line splits into
            // fields with the version at index 2.
            version_now = version_now[0].replaceAll("\t", " ").replaceAll(" {2,}", " ").split(" ");

            // Each "Version: x.y.z" line is split on ':' and the leading space left over is
            // removed in versionCheck. The first newer version triggers the install and stops the
            // loop.
            if(version.length>=2){
                for(String  newstr:version)
                {
                    if(versionCheck(version_now[2], newstr.split(":")[1])){
                        update = true;
                        ConfigUtils.printOutput( ConfigUtils.runCmd("apt-get install facedetect-rpi -y") );
                        ConfigUtils.printOutput( ConfigUtils.runCmd("apt-get install vsmd-rpi -y") );
                        break;
                    }
                }
            }else{
                // Fewer than two version lines only prints a message; error stays false, so the
                // no-update clip plays.
                System.out.println("error");
                update = false;
            }


            //コミュパック用処理
            Process process = ConfigUtils.runCmd("dpkg -l commu-pack");

            //コミュパックが入っていたらアップデート
            String[] list = ConfigUtils.getErrorStrings(process);
            for(String string:list){
                System.out.println(string);
            }
            // The package is treated as installed unless dpkg's first error line says no package
            // matched.
            if( list.length == 0 || list[0].indexOf("no packages found matching")<0 ){
                String[] installed = ConfigUtils.getOutputStrings(process);

                // The listing is taken before the install and again after it. update is set only
                // when the two differ, so a reinstall of the same version does not count.
                ConfigUtils.printOutput( ConfigUtils.runCmd_withOut("apt-get install commu-pack", new String[]{"yes"}) );
                //入れ替わったときだけ更新あり
                if(!Arrays.equals(installed, ConfigUtils.getOutputStrings(ConfigUtils.runCmd("dpkg -l commu-pack")))){
                    update = true;
                }
            }
        }else{

            //update
            ConfigUtils.printOutput( ConfigUtils.runCmd("opkg update"));

            //3項目がバージョン
            String[] newver = ConfigUtils.getOutputStrings( 
                    ConfigUtils.runCmd("opkg list | grep vsmd | cut -d ' ' -f 3") );
            String[] oldver = ConfigUtils.getOutputStrings(
                    ConfigUtils.runCmd("opkg list-installed | grep vsmd | cut -d ' ' -f 3") );

            // If either list is empty, error is set and the error clip plays at the end.
            if(newver.length>0 && oldver.length>0)
            {
                System.out.println(newver[0]);
                System.out.println(oldver[0]);

                // Only the first matching line of each list is compared.
                update = versionCheck(oldver[0], newver[0]);

                if(update)
                {
                    ConfigUtils.printOutput(
                            ConfigUtils.runCmd("opkg install libmcrypt4 bash glibc-locale-ja glibc-localedata-ja-jp glibc-charmap-utf-8 localedef"));
                    ConfigUtils.printOutput( 
                            ConfigUtils.runCmd("opkg install facedetect-edison") );
                    ConfigUtils.printOutput( 
                            ConfigUtils.runCmd("opkg install vsmd-edison") );

                    // Only the opkg path saves the version file after installing.
                    ConfigUtils.saveVersionFile();
                }
            }else{
                error = true;
            }
        }

        // end is volatile so the filler thread sees it. It checks every 100 ms, but a clip already
        // playing finishes first, so the wait can take one clip's length.
        task.end = true;
        while(th.isAlive()){
            CRobotUtil.wait(100);
        }

        // Runs after both update paths, whether or not anything was installed.
        if(ConfigUtils.mountsda()){

            ConfigUtils.run_sh(new File("/mnt/inst_usb.sh"));

            //アンマウントできるまで再試行
            for(int retry=0;retry<10;retry++){
                if(ConfigUtils.umountsda())
                {
                    break;
                }
                CRobotUtil.wait(1000);

            }
        }

        CRobotUtil.wait(1000);

        // error takes priority over update in choosing the clip.
        if(error)
        {
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/Error_Update.wav");
        }
        else if(update){
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/Ending_Update.wav");

            // The same existSudo() check picks which service to restart, matching the package
            // manager used above.
            if(ConfigUtils.existSudo()){
                ConfigUtils.printOutput( ConfigUtils.runCmd("sudo systemctl restart vsmd_rpi.service") );
            }else{
                ConfigUtils.printOutput( ConfigUtils.runCmd("systemctl restart vsmd_edison") );
            }

            return true;
        }else{
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/No_Update.wav");
        }

        return false;
    }

    /**
     * バージョンチェックを行い、更新必要であればtrue
     * @param now_str
     * @param new_str
     * @return
     */
    boolean versionCheck(String now_str, String new_str){
        // Compares major, then minor, then patch as integers. For now "1.2.9" and new "1.3.0", the
        // majors tie and 3 > 2, so the result is true. Equal versions give false. Each compared
        // part must parse as an integer.
        boolean update = false;

        System.out.println("now:"+now_str+" , new:"+new_str);

        // Spaces are removed first, so " 1.3.0" from a "Version: 1.3.0" split parses as 1, 3 and
        // 0.
        String[] newvi = new_str.replaceAll(" ", "").split("\\.");
        String[] oldvi = now_str.replaceAll(" ", "").split("\\.");

        // The patch part is read only when both major and minor are equal, because of the &&
        // short-circuit.
        if(Integer.valueOf(newvi[0])>Integer.valueOf(oldvi[0])){
            update = true;
        }else if(Integer.valueOf(newvi[0]).equals(Integer.valueOf(oldvi[0]))){
            if(Integer.valueOf(newvi[1])>Integer.valueOf(oldvi[1])){
                update = true;
            }else if(Integer.valueOf(newvi[1]).equals(Integer.valueOf(oldvi[1]))
                    && Integer.valueOf(newvi[2])>Integer.valueOf(oldvi[2])){
                update = true;
            }
        }

        return update;
    }



    class BackGroundSound implements Runnable{
        /**
         * Set by the updating thread and read here. volatile makes the write visible without
         * locking.
         */
        volatile boolean end = false;
        public void run() {
            Random rand = new Random();
            String path="/home/galbevel/vstonemagic/update/";

            while(!end){
                // 150 waits of 100 ms give the roughly 15-second gap between clips, checking end
                // after each wait.
                for(int i=0 ;i < 150 ;i++){//約15sec
                    CRobotUtil.wait(100);
                    if(end)
                    {
                        return;
                    }
                }

                // Picks one of five clips at random for each gap.
                switch(rand.nextInt(5)){
                case 0:
                    CPlayWave.PlayWave_wait(path+"e.wav");		
                    break;
                case 1:
                    CPlayWave.PlayWave_wait(path+"f.wav");
                    break;
                case 2:
                    CPlayWave.PlayWave_wait(path+"b.wav");
                    break;
                case 3:
                    CPlayWave.PlayWave_wait(path+"c.wav");
                    break;
                case 4:
                    CPlayWave.PlayWave_wait(path+"d.wav");
                    break;
                }
            }
        }
    }	
}
