package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.minenia.lib.StartActivity;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	static MenuDrawer drawerOf(android.app.Activity activity) {
		return find((ViewGroup) activity.getWindow().getDecorView());
	}

	private static MenuDrawer find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof MenuDrawer) return (MenuDrawer) c;
			if (c instanceof ViewGroup && find((ViewGroup) c) != null) return find((ViewGroup) c);
		}
		return null;
	}

	@Test
	public void mainShowsSplashAndSideMenuAndAsksForTheStartScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SplashFragment);
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.sideMenuSend).getParent();
		int entries = 0;
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i).isClickable()) entries++;
		}
		assertEquals(7, entries);

		ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(StartActivity.class.getName(), start.intent.getComponent().getClassName());
		assertEquals(1001, start.requestCode);
		Intent extras = start.intent;
		assertEquals("0008", extras.getStringExtra("app_id"));
		assertEquals("1.0.1", extras.getStringExtra("app_ver"));
		assertEquals(main.getString(R.string.start_welcome), extras.getStringExtra("msg"));
		assertEquals(stub.DeviceApp.PHONE_NO, extras.getStringExtra("login_id"));
		assertEquals("JP", extras.getStringExtra("country_cd"));

		MenuDrawer drawer = drawerOf(main);
		assertFalse(drawer.isMenuVisible());
		main.findViewById(R.id.btn_splash_menu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
	}

	@Test
	public void myCardsOpensOnSetOneWithItsDefaultSubject() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("MENU", 3)
				.setClassName("com.minenia.linkle.exchange.android", MyContactActivity.class.getName());
		MyContactActivity cards = Robolectric.buildActivity(MyContactActivity.class, intent).setup().get();
		assertEquals(cards.getString(R.string.mycontact_subject, 1), cards.tab[0].getText().toString());
		assertEquals("1", cards.getSupportFragmentManager().findFragmentById(R.id.mycontact_frame).getTag());
		assertTrue(cards.findViewById(R.id.tx_full_name).isShown());
	}
}
