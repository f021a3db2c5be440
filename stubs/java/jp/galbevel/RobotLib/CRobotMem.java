// Stand-in for the robot maker's CRobotMem: the link to the robot's body, always there.
package jp.galbevel.RobotLib;

public class CRobotMem {
	public boolean Connect() {
		return true;
	}
}
