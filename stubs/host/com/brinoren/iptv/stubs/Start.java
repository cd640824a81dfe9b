// The start: runs the app in its host, Robolectric, from its launcher activity LaunchPage, against the
// stand-in servers. Standard input is the remote control (one command a line):
//   UP DOWN LEFT RIGHT ENTER BACK MENU DEL 0-9 | click <id> | text <id> <text> | js <bridge> <method> [argument]
//   wait <seconds> | start (the launcher again, as the box's home screen does) | quit
//   item <list id> <position> (chooses a row as the arrows and OK do) | boot (BOOT_COMPLETED, as at the box's boot)
//   HOME | HOME long (the home key's press and long press)
// The screen: the top window's visible text is printed and its picture saved under target/screens/
// each time it changes, and each toast's text as it shows. The start ends when the app kills its
// process while a screen of it is up, as it does on System.exit.
package com.brinoren.iptv.stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.LaunchPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final String EOF = "\u0000";
	private final LinkedBlockingQueue<String> mCommands = new LinkedBlockingQueue<>();
	private String mLastText = null;
	private int mLastPicture = 0;
	private int mShots = 0;
	private Toast mLastToast = null;

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void host() throws Exception {
		Host.pointAtStandIns();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) {
						mCommands.add(line.trim());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCommands.add(EOF);
			}
		});
		reader.setDaemon(true);
		reader.start();
		Host host = new Host();
		host.launch(LaunchPage.class);
		boolean input = true;
		while (true) {
			host.run(200);
			screen();
			if (host.killed()) {
				System.out.println("[host] the app killed its process");
				return;
			}
			String cmd = input ? mCommands.poll(300, TimeUnit.MILLISECONDS) : null;
			if (cmd == null || cmd.isEmpty()) {
				if (!input && !host.isRunning()) {
					return;
				}
				continue;
			}
			if (cmd.equals(EOF)) {
				input = false;
				continue;
			}
			System.out.println("> " + cmd);
			String[] w = cmd.split(" ", 3);
			try {
				if (w[0].equals("quit")) {
					return;
				} else if (w[0].equals("wait")) {
					long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
					while (System.currentTimeMillis() < end && !host.killed()) {
						host.run(200);
						screen();
					}
				} else if (w[0].equals("start")) {
					host.launch(LaunchPage.class);
				} else if (w[0].equals("boot")) {
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
				} else if (w[0].equals("HOME")) {
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", w.length > 1 && w[1].equals("long") ? "recentapps" : "homekey"));
				} else if (w[0].equals("item")) {
					System.out.println("[host] item " + w[1] + " " + w[2] + " " + host.item(w[1], Integer.parseInt(w[2])));
				} else if (w[0].equals("click")) {
					View v = Host.find(w[1]);
					System.out.println(v == null ? "[host] no view " + w[1] : "[host] click " + w[1] + " " + v.performClick());
				} else if (w[0].equals("text")) {
					((TextView) Host.find(w[1])).setText(w.length > 2 ? w[2] : "");
				} else if (w[0].equals("js")) {
					String[] j = cmd.split(" ", 4);
					System.out.println("[host] js " + Host.js(j[1], j[2], j.length > 3 ? j[3] : null));
				} else {
					host.key(keyCode(w[0]));
				}
			} catch (Exception e) {
				System.out.println("[host] " + cmd + ": " + e);
			}
		}
	}

	private static int keyCode(String key) {
		if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
			return KeyEvent.KEYCODE_0 + key.charAt(0) - '0';
		}
		switch (key) {
		case "ENTER":
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case "BACK":
		case "MENU":
		case "DEL":
			return KeyEvent.keyCodeFromString("KEYCODE_" + key);
		default:
			return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + key);
		}
	}

	/** Prints the top window's text and saves its picture when either changed. */
	private void screen() throws Exception {
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != mLastToast) {
			mLastToast = toast;
			String text = ShadowToast.getTextOfLatestToast();
			System.out.println("[toast] " + (text != null ? text : Host.text(toast.getView()).trim()));
		}
		String text = Host.screenText();
		Bitmap b = Host.screenshot();
		int picture = 0;
		if (b != null) {
			int[] px = new int[b.getWidth() * b.getHeight()];
			b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
			picture = Arrays.hashCode(px);
		}
		if (!text.equals(mLastText)) {
			mLastText = text;
			System.out.println("----- screen -----\n" + text + "------------------");
		}
		if (b != null && picture != mLastPicture) {
			mLastPicture = picture;
			File dir = new File("target/screens");
			dir.mkdirs();
			File f = new File(dir, String.format("screen%03d.png", ++mShots));
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("[screen] " + f.getPath());
		}
	}
}
