package host;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvebex.mapyou.lib.android.activity.SplashScreenActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import stubserver.MapyouServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here (it stands in for the phone's launcher and system): starts the server replacement on the port
 * that the app's server_url names, then launches SplashScreenActivity as a tap on the launcher icon does, builds each
 * screen that the app opens by itself, and saves a screenshot of each under target/screens/. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherHost {

	@Test
	public void start() throws Exception {
		MapyouServer server = new MapyouServer();
		server.start(new URL(MapyouAndroidCommonUtils.GetMetaValue(RuntimeEnvironment.getApplication(), "server_url")).getPort());
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
			File dir = new File("target/screens");
			dir.mkdirs();
			for (int screen = 1; intent != null && screen <= 20; screen++) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
				ShadowLooper.idleMainLooper();
				save(activity.getWindow().getDecorView(), new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
				System.out.println("screen " + screen + ": " + activity.getClass().getName());
				for (int i = 0; i < 50 && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; i++) {
					ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
					Thread.sleep(100);
				}
			}
		} finally {
			server.stop();
		}
	}

	private static void save(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
