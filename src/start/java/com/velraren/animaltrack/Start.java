/*
 * Boots the whole app once inside Robolectric so its first screen can be inspected without a
 * device. Order matters: the tracker server is started and ApiConnector is pointed at its port
 * before MainActivity is built, so the live port is already set when the app first uses it. Once
 * the main looper has drained, the view tree is walked for its texts and the decor view is drawn
 * into a bitmap.
 */
package com.velraren.animaltrack;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velraren.animaltrack.activity.MainActivity;
import com.velraren.animaltrack.network.ApiConnector;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import trackerstub.TrackerServer;

/**
 * Starts the program under Robolectric, its host: the tracker server stand-in on 127.0.0.1 with
 * the sample data, then App and MainActivity. Prints the texts on screen and writes a PNG of the
 * window to target/start-screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 is passed instead of a fixed number, and the port actually used is whatever
		// begin() returns.
		TrackerServer server = new TrackerServer("127.0.0.1", 0,
				TrackerServer.load(new File("stubs/tracker/sample-data.json")));
		ApiConnector.IP = "127.0.0.1";
		ApiConnector.PORT = String.valueOf(server.begin());
		System.out.println("tracker server on http://127.0.0.1:" + ApiConnector.PORT);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work queued on the main thread, such as posted callbacks, so the screen
		// reflects it before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);

		// Uses the decor view's laid-out size, and relies on the NATIVE graphics mode set on the
		// class to draw real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window written to target/start-screen.png");
		server.stop();
	}

	private static void print(View v) {
		// isShown also requires every ancestor to be visible, so text inside a hidden container is
		// not printed.
		if (v instanceof TextView && v.isShown()) {
			TextView tv = (TextView) v;
			// An empty text falls back to the hint in parentheses, so an empty field with no hint
			// prints "(null)". Newlines are flattened so that each view prints on one line.
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "(" + tv.getHint() + ")";
			System.out.println(v.getClass().getSimpleName() + ": " + text.replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
