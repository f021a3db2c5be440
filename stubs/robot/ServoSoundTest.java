// Stand-in for the robot's operation test program (servosoundtest.jar): says that it moved the servos
// and played the test sound, and exits.
public class ServoSoundTest {
	public static void main(String[] args) {
		System.out.println("servosoundtest: moved the servos and played the test sound");
	}
}
