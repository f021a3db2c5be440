// Stand-in for the robot maker's CRobotMotion: keeps the LEDs of the last pose played and prints
// LED changes, locks and unlocks.
package jp.galbevel.RobotLib;

import java.util.Arrays;

public class CRobotMotion {
	static final String TAG = "Motion";
	private final CRobotPose current = new CRobotPose();

	public void play(CRobotPose pose, int ms) {
		synchronized (current) {
			current.SetLed(pose.getLed());
		}
		CRobotUtil.Log(TAG, "LED " + pose + " in " + ms + "ms");
	}

	public void play(CRobotPose pose, int ms, String key) {
		play(pose, ms);
	}

	public CRobotPose getTargetPose() {
		CRobotPose pose = new CRobotPose();
		synchronized (current) {
			pose.SetLed(current.getLed());
		}
		return pose;
	}

	public void LockLEDHandle(String key, Byte[] ids) {
		CRobotUtil.Log(TAG, "LED lock " + key + " " + Arrays.toString(ids));
	}

	public void UnLockLEDHandle(Byte[] ids) {
		CRobotUtil.Log(TAG, "LED unlock " + Arrays.toString(ids));
	}

	public void UnLockLEDHandle(String key) {
		CRobotUtil.Log(TAG, "LED unlock " + key);
	}
}
