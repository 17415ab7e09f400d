/*
 * Launches MainActivity with StubServer running, then the screen it starts for a result. For each
 * screen it prints the action bar title and the visible non-empty texts, with the side menu listed
 * apart, and saves a PNG drawn from the decor view under target.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minenia.lib.StartActivity;
import com.minenia.linkle.exchange.android.MainActivity;
import com.minenia.linkle.exchange.android.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): does the host's part of starting the app. With the server stand-in
 * running, Robolectric creates the application and launches MainActivity, then the screen the app
 * asks for (the start screen while there is no account); for each this prints what the screen
 * shows and writes a PNG of it. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (StubServer server = StubServer.start()) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			show(main, "main");
			Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
			show(Robolectric.buildActivity(StartActivity.class, next).setup().get(), "start");
		}
	}

	/** Prints the action bar title and the visible texts, and writes target/screen-NAME.png. */
	static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName());
		if (activity instanceof SherlockFragmentActivity) {
			System.out.println("title: " + ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
		} else if (activity instanceof SherlockActivity) {
			System.out.println("title: " + ((SherlockActivity) activity).getSupportActionBar().getTitle());
		}
		View root = activity.getWindow().getDecorView();
		View menu = root.findViewById(R.id.side_menu_frame);
		StringBuilder screen = new StringBuilder();
		texts(root, menu, screen);
		System.out.println("screen:" + screen);
		if (menu != null) {
			StringBuilder side = new StringBuilder();
			texts(menu, null, side);
			System.out.println("side menu:" + side);
		}
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void texts(View v, View skip, StringBuilder sb) {
		if (v == skip || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), skip, sb);
			}
		}
	}
}
