// Stand-in for the set-top box that hosts the app under Robolectric: it launches and stacks the
// activities the app starts, keeps the main looper going in step with real time, sends the remote
// control's keys, clicks and JavaScript bridge calls, plays the hardware VideoViews' paths, and
// reads the top window's text and picture.
package com.brinoren.iptv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final List<Integer> mRequestCodes = new ArrayList<>();
	private final Map<VideoView, String> mPlayed = new WeakHashMap<>();
	/**
	 * Video checks whose stream has answered. Only this host's run hands them on, so none outlives its
	 * test or start.
	 */
	private final Queue<Runnable> mAnswered = new ConcurrentLinkedQueue<>();
	private long mLastRun = System.currentTimeMillis();

	/** Points the app's fixed addresses at the stand-in servers on this machine. */
	public static void pointAtStandIns() {
		StandInServer.start();
		deviceHttp();
		String[] urls = com.brinoren.iptv.standard.utils.Const.DNSUrls;
		urls[0] = StandInServer.BASE + "preference/b55.txt";
		urls[1] = StandInServer.BASE + "preference/b55.txt";
		urls[2] = StandInServer.BASE + "Preference/b55.txt";
		com.brinoren.iptv.standard.utils.Const.NetTestLine1 = StandInServer.BASE + "test.aspx";
		com.brinoren.iptv.standard.utils.Const.NetTestLine2 = StandInServer.BASE + "test.aspx";
		com.brinoren.iptv.standard.utils.Const.NetTestLine3 = StandInServer.BASE + "forcetech/data/liveapk.xml";
		com.brinoren.iptv.standard.utils.Const.NetTestPing = "127.0.0.1";
		com.brinoren.iptv.standard.utils.Const.NetTestChannel = StandInServer.BASE + "tvlist/Net_Test.txt";
	}

	/**
	 * A device's HTTP stack escapes what a URI may not hold before it sends a request; the JDK's, which
	 * Robolectric gives the app, sends it as it is and the stand-in server refuses it. Only this machine is
	 * called. Needs the JVM flag
	 * --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED.
	 */
	private static void deviceHttp() {
		try {
			final URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getConstructor().newInstance();
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !protocol.equals("http") ? null : new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) throws IOException {
							if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
								throw new IOException("not on this machine: " + u.getHost());
							}
							StringBuilder sb = new StringBuilder();
							for (byte b : u.toString().getBytes(StandardCharsets.UTF_8)) {
								if (b <= 0x20 || b >= 0x7f || "\"<>\\^`{|}[]".indexOf(b) >= 0) {
									sb.append(String.format("%%%02X", b & 0xff));
								} else {
									sb.append((char) b);
								}
							}
							return new URL(null, sb.toString(), jdk).openConnection();
						}
					};
				}
			});
		} catch (Error e) {
			// set already, by an earlier sandbox of this JVM
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Activity launch(Class<? extends Activity> cls, Intent intent, int requestCode) {
		if (!mStack.isEmpty()) {
			top().pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		mStack.add(c);
		mRequestCodes.add(requestCode);
		return c.get();
	}

	public Activity launch(Class<? extends Activity> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return launch(cls, intent, -1);
	}

	private ActivityController<? extends Activity> top() {
		return mStack.get(mStack.size() - 1);
	}

	public Activity topActivity() {
		return mStack.isEmpty() ? null : top().get();
	}

	public boolean isRunning() {
		return !mStack.isEmpty();
	}

	/** Runs the device for the given real time: the main looper, started and finished activities, videos. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - mLastRun)));
			mLastRun = now;
			step();
		} while (System.currentTimeMillis() < end);
	}

	private void step() {
		Runnable answer;
		while ((answer = mAnswered.poll()) != null) {
			answer.run();
		}
		// Every start, from the top activity or from another context (a receiver's, the application's),
		// goes through the one Instrumentation, which queues it with its request code.
		ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(
				Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "getNextStartedActivityForResult");
		if (started != null) {
			Intent intent = started.intent;
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				System.out.println("[host] start " + cls.getSimpleName());
				launch(cls, intent, started.requestCode);
			} catch (Exception e) {
				System.out.println("[host] not an activity of the app: " + intent);
			}
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Activity a = mStack.get(i).get();
			if (a.isFinishing() || a.isDestroyed()) {
				boolean wasTop = i == mStack.size() - 1;
				ActivityController<? extends Activity> c = mStack.remove(i);
				int requestCode = mRequestCodes.remove(i);
				if (!a.isDestroyed()) {
					c.pause().stop().destroy();
				}
				System.out.println("[host] finished " + a.getClass().getSimpleName());
				if (wasTop && !mStack.isEmpty()) {
					if (requestCode >= 0) {
						shadowOf(topActivity()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
					top().restart().resume();
				}
			}
		}
		for (View root : windows()) {
			playVideos(root);
		}
	}

	/**
	 * Whether the app killed its own process while a screen of it was still up, which ends it at once
	 * as System.exit does. A process killed as its last activity is destroyed leaves the box on, and the
	 * app's next start is a new process: the ended one's letv parser, which holds its player's views, goes.
	 */
	public boolean killed() {
		if (mStack.isEmpty()) {
			if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
				ReflectionHelpers.setStaticField(com.brinoren.iptv.standard.adapter.LinkEntity.class, "mLetvParser", null);
			}
			ShadowProcess.clearKilledProcesses();
		}
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/**
	 * The decoder of the hardware VideoViews: opens each path given, also the same one again, then reports
	 * prepared or an error. A copy of the path it opened stands in the view, so that the app's next
	 * setVideoPath puts another string there.
	 */
	private void playVideos(View v) {
		if (v instanceof VideoView && v.getParent() != null) {
			final VideoView vv = (VideoView) v;
			final ShadowVideoView s = shadowOf(vv);
			if (s.getVideoPath() == null || s.getVideoPath() == mPlayed.get(vv)) {
				return;
			}
			final String path = new String(s.getVideoPath());
			ReflectionHelpers.setField(s, "path", path);
			mPlayed.put(vv, path);
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean ok = false;
					Exception failure = null;
					try {
						URLConnection c = new URL(path).openConnection();
						c.setConnectTimeout(5000);
						c.setReadTimeout(10000);
						InputStream in = c.getInputStream();
						ok = in.read(new byte[1024]) > 0;
						in.close();
					} catch (Exception e) {
						failure = e;
					}
					final boolean prepared = ok;
					final Exception error = failure;
					Runnable answer = new Runnable() {
						@Override
						public void run() {
							if (error != null) {
								System.out.println("[host] video " + path + ": " + error);
							}
							if (path != mPlayed.get(vv)) {
								return;
							}
							System.out.println("[host] video " + (prepared ? "prepared " : "error ") + path);
							if (prepared && s.getOnPreparedListener() != null) {
								s.getOnPreparedListener().onPrepared(new MediaPlayer());
							} else if (!prepared && s.getOnErrorListener() != null) {
								s.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
							}
						}
					};
					mAnswered.add(answer);
				}
			}).start();
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				playVideos(g.getChildAt(i));
			}
		}
	}

	/** The windows on the screen, bottom to top. */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
			f.setAccessible(true);
			return new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static View topWindow() {
		List<View> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			if (w.get(i).getVisibility() == View.VISIBLE) {
				return w.get(i);
			}
		}
		return null;
	}

	public void key(int keyCode) {
		View root = topWindow();
		long t = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
		run(50);
	}

	/** The view with this id name in the top window, else in the windows below it. */
	public static View find(String idName) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
		if (id == 0) {
			id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
		}
		List<View> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			View v = w.get(i).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Chooses a list's row as the remote does: the arrows move the selection onto it, OK clicks it. */
	public boolean item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		if (position >= list.getCount()) {
			return false;
		}
		list.requestFocus();
		list.setSelection(position);
		run(50);
		return list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Calls a page's JavaScript bridge as the page's own script would. */
	public static Object js(String bridge, String method, String argument) throws Exception {
		for (View root : windows()) {
			Object o = findBridge(root, bridge);
			if (o != null) {
				for (Method m : o.getClass().getMethods()) {
					if (m.getName().equals(method) && m.getParameterTypes().length == (argument == null ? 0 : 1)) {
						m.setAccessible(true);
						return argument == null ? m.invoke(o) : m.invoke(o, argument);
					}
				}
			}
		}
		throw new IllegalArgumentException("no bridge " + bridge + "." + method);
	}

	private static Object findBridge(View v, String bridge) {
		if (v instanceof WebView) {
			return shadowOf((WebView) v).getJavascriptInterface(bridge);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Object o = findBridge(g.getChildAt(i), bridge);
				if (o != null) {
					return o;
				}
			}
		}
		return null;
	}

	/** The text that the top window shows. */
	public static String screenText() {
		View root = topWindow();
		return root == null ? "" : text(root);
	}

	/** The text that a view shows. */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		text(v, sb);
		return sb.toString();
	}

	private static void text(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			sb.append("[page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				text(g.getChildAt(i), sb);
			}
		}
	}

	/** The top window's picture. */
	public static Bitmap screenshot() {
		View root = topWindow();
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
			return null;
		}
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
