/*
 * Speaks the robot's current IP address aloud, one digit at a time. proc() runs ifconfig for the
 * wired interface on the two known boards and falls back to the wireless interface when no wired
 * address is found. It then pulls the four octets out of the second output line and plays one wave
 * file per digit. It ends with an extra clip when the address came from the wired interface.
 */
package jp.galbevel.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SotaIPAddress extends SotaConfigBase{

    public SotaIPAddress(SotaAppExec.SotaAppExecListener listener) {
        super(listener);
    }

    static boolean D = true;
    static final String TAG = "SotaIPAddress";

    public static void main(String[] args) {
        SotaIPAddress ip = new SotaIPAddress(null);
        ip.exec(); 

    }


    /**
     * Always returns false, whichever path is taken.
     */
    public boolean proc(){
        CRobotUtil.setDebugOut(TAG, true);

        boolean isEth = false;
        
        //IPアドレス読み込み
        String[] results = null;
        // The grep pattern depends on the board: eth on one, enp on the other. On any other board
        // results stays null, so the wireless lookup below is used.
        if(CRobotUtil.isRpi())
        {
        	results  = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep eth -A 1", "/home/galbevel/vstonemagic/ipvoice"));
        }else if(CRobotUtil.isEdison()){
        	results  = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep enp -A 1", "/home/galbevel/vstonemagic/ipvoice"));
        }

        //有線で接続されている場合は有線IPアドレス、それ以外は無線IPアドレス読み込み
        if(results != null && results.length > 1 && results[1].contains("inet addr:")){
        	isEth = true;
        }else{
        	// Reached when the wired lookup printed fewer than two lines or its second line has no
        	// "inet addr:". The address line is the one after the interface name, which is why -A
        	// 1 is used and results[1] is checked.
        	results  = ConfigUtils.getOutputStrings(ConfigUtils.runCmd("ifconfig | grep wlan -A 1", "/home/galbevel/vstonemagic/ipvoice"));
        }

        CRobotUtil.Debug(TAG, "get String");
        for(String string:results)
        {
            CRobotUtil.Debug(TAG, string);            
        }

        //ipadress 読み込み成功
        if(results != null && results.length > 1 && results[1].contains("inet addr:"))
        {
             //xxx:xxx.xxx.xxx inet addr:Xx.x.x.x Bcast:x.x.x
             String regex = "([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)";
             Pattern p = Pattern.compile(regex);
             Matcher m = p.matcher(results[1]);
             if(m.find()){
                 CRobotUtil.Debug(TAG, "1:"+m.group(1));                 
                 CRobotUtil.Debug(TAG, "2:"+m.group(2));                 
                 CRobotUtil.Debug(TAG, "3:"+m.group(3));                 
                 CRobotUtil.Debug(TAG, "4:"+m.group(4));                 
                 
                 // Each group is spoken digit by digit: 192 plays 1.wav, 9.wav and 2.wav, each
                 // finishing before the next starts.
                 for(int i=1;i<=4;i++){
                     String num = m.group(i);
                     for(int j=0;j<num.length();j++){
                         CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+num.substring(j, j+1)+".wav");
                     }
                     
                     // One second of silence separates octets, with none after the fourth.
                     if(i!=4){
                         CRobotUtil.wait(1000);
                     }
                 }
                 // isEth is true only when the wired lookup matched, so a wireless address gets no
                 // trailing clip.
                 if(isEth)
                 CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/eth.wav");
                 
             }
        }else{
        	
            // Played when neither interface showed "inet addr:" on its second line.
            CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/ip_not_connected.wav");
        }
        
        return false;
    }

}
