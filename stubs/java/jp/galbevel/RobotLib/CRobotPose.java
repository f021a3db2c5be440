// Stand-in for the robot maker's CRobotPose: here only the LED values of a pose.
package jp.galbevel.RobotLib;

import java.awt.Color;
import java.util.TreeMap;

public class CRobotPose {
	private final TreeMap<Byte, Short> leds = new TreeMap<Byte, Short>();

	public void SetLed(Byte[] ids, Short[] values) {
		for (int i = 0; i < ids.length && i < values.length; i++) {
			leds.put(ids[i], values[i]);
		}
	}

	public void SetLed(TreeMap<Byte, Short> values) {
		leds.putAll(values);
	}

	public TreeMap<Byte, Short> getLed() {
		return leds;
	}

	/** LEDs 0-2 power button, 8-10 left eye, 11-13 right eye (R,G,B), 14 mouth. */
	public void setLED_Sota(Color leftEye, Color rightEye, int mouth, Color power) {
		setColor(0, power);
		setColor(8, leftEye);
		setColor(11, rightEye);
		leds.put((byte) 14, (short) mouth);
	}

	public void setLED_Telenoid(Color color) {
		setColor(0, color);
		setColor(8, color);
		setColor(11, color);
	}

	private void setColor(int id, Color c) {
		SetLed(new Byte[] { (byte) id, (byte) (id + 1), (byte) (id + 2) },
				new Short[] { (short) c.getRed(), (short) c.getGreen(), (short) c.getBlue() });
	}

	@Override
	public String toString() {
		return leds.toString();
	}
}
