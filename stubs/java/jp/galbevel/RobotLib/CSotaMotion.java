// Stand-in for the robot maker's CSotaMotion: Sota's body, see CRobotMotion.
package jp.galbevel.RobotLib;

public class CSotaMotion extends CRobotMotion {
	public CSotaMotion(CRobotMem mem) {
	}

	public boolean InitRobot_Sota() {
		CRobotUtil.Log(TAG, "InitRobot_Sota");
		return true;
	}
}
