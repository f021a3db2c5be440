// Stand-in for the robot maker's CameraCapture: the robot's camera, whose frames here are the image
// file named by the system property camera.image.
package jp.galbevel.camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraCapture {
	private File source;
	private BufferedImage frame;

	public CameraCapture(int format, int size) {
	}

	public void openDevice(String dev) throws IOException {
		String path = System.getProperty("camera.image");
		if (path == null || !new File(path).canRead()) {
			throw new IOException("no camera at " + dev + " (set camera.image)");
		}
		source = new File(path);
	}

	public void snap() throws IOException {
		if (source == null) {
			throw new IOException("camera not open");
		}
		frame = ImageIO.read(source);
	}

	public BufferedImage RawtoBufferedImage() {
		return frame;
	}

	public void close() {
		source = null;
	}
}
