/*
 * Reads the version aloud. proc() calls saveVersionFile() when the version file is missing. It
 * then reads the file's first line and plays an intro clip, one clip per character with '.' spoken
 * as dot, and a closing clip.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.galbevel.RobotLib.CPlayWave;

public class SotaVersion extends SotaConfigBase{
    public SotaVersion(SotaAppExec.SotaAppExecListener listener) {
        super(listener);
    }

    public boolean proc(){
        // saveVersionFile() is called only when the file does not exist yet.
        if(!(new File("/home/galbevel/vstonemagic/version")).exists()){
            ConfigUtils.saveVersionFile();
        }

        BufferedReader br=null;
        try {
            br = new BufferedReader(new FileReader("/home/galbevel/vstonemagic/version"));
            String ret;
            // Only the first line is used. An empty file plays nothing.
            if((ret = br.readLine()) != null) {
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/my_version_is.wav");

                //バージョン読み上げ
                for(int i=0;i<ret.length();i++){
                    String sub = ret.substring(i, i+1);
                    // For "1.2.3" the clips are 1, dot, 2, dot and 3.
                    if(sub.contains(".")){
                        sub = "dot";
                    }

                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+sub+".wav");
                }


                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_desu.wav");
            } 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Any error while closing is ignored, including br still being null after a failed
            // open.
            try{ br.close(); }catch(Exception e){}
        }

        // Returns true even when the file could not be read.
        return true;
    }
}
