// Stand-in for the robot maker's CPlayWave: the robot's speaker, here one printed line a sound.
package jp.galbevel.RobotLib;

public class CPlayWave {
	private final String path;

	private CPlayWave(String path) {
		this.path = path;
		System.out.println("play " + path);
	}

	public static CPlayWave PlayWave(String path) {
		return new CPlayWave(path);
	}

	public static void PlayWave_wait(String path) {
		new CPlayWave(path);
	}

	public void stop() {
		System.out.println("stop " + path);
	}
}
