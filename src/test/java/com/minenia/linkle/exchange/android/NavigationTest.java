/*
 * Robolectric tests for moving between screens. Side-menu entries either swap the fragment in
 * R.id.main_frame or start another activity, and intents sent back to MainActivity through
 * newIntent decide which page it shows or whether it finishes. The helpers idle the main looper
 * before reading the fragment manager because fragment transactions commit asynchronously, so a
 * page just chosen is only visible after idling. Further tests cover back and home on the drawer,
 * web pages and the keyword steps, and how login state and locale change the web URLs, the
 * settings and the name order. The dialog tests attach a recording Listener fragment to
 * MainActivity and check what MsgDialogFragment and HoloDialogFragment report to it.
 */
package com.minenia.linkle.exchange.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evrofen.lib.holodialog.HoloDialogFragment;
import com.evrofen.lib326.MsgDialogFragment;
import com.minenia.lib.ChangePasswordActivity;
import com.minenia.lib.SetLoginInfoActivity;
import com.minenia.lib.ShowLoginInfoActivity;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stub.ServerTest;

/** The side menu, the web pages, settings, quit, and the message dialog. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends ServerTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that a replace just requested by a side-menu click has been committed before
	 * main_frame is read.
	 */
	private static Fragment page(MainActivity main) {
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	private static String title(SherlockFragmentActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static WebView web(MainActivity main) {
		return (WebView) page(main).getView().findViewById(R.id.web_view);
	}

	@Test
	public void sideMenuOpensEachPageAndScreenAndQuitEndsTheApp() {
		ActivityController<MainActivity> controller = startAndRegister();
		MainActivity main = controller.get();
		String id = app().mineniaId;
		// pages, kinds and titles are parallel arrays. The loop ends on the Rcmd entry, so the URL
		// checked after it is the recommend page's.
		int[] pages = {R.id.sideMenuSend, R.id.sideMenuExchange, R.id.sideMenuInfo, R.id.sideMenuRcmd};
		Class<?>[] kinds = {SendFragment.class, KeywordFragment.class, WebViewFragment.class, WebViewFragment.class};
		int[] titles = {R.string.side_menu_send, R.string.side_menu_exchange, R.string.side_menu_info, R.string.side_menu_rcmd};
		for (int i = 0; i < pages.length; i++) {
			main.findViewById(pages[i]).performClick();
			assertEquals(kinds[i], page(main).getClass());
			assertEquals(main.getString(titles[i]), title(main));
		}
		// The page URL ends with the registered id, taken from app().mineniaId.
		assertEquals("http://docs.example/0008/en/recommend_ex.html?id=" + id, shadowOf(web(main)).getLastLoadedUrl());

		// Clearing the queue makes the next getNextStartedActivity return the My cards intent
		// rather than anything started earlier.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.sideMenuMyContact).performClick();
		Intent cards = shadowOf(main).getNextStartedActivity();
		assertEquals(MyContactActivity.class.getName(), cards.getComponent().getClassName());
		// The settings test builds this same intent by hand, with "MENU" 3, to open My cards
		// directly.
		assertEquals(3, cards.getIntExtra("MENU", 0));
		main.findViewById(R.id.sideMenuSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// MyContactActivity's side menu: settings open over it; Quit ends it and MainActivity
		MyContactActivity c = Robolectric.buildActivity(MyContactActivity.class, cards).setup().get();
		c.findViewById(R.id.sideMenuSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// Quit finishes My cards and sends MainActivity an intent with "PAGE" 7.
		c.findViewById(R.id.sideMenuQuit).performClick();
		Intent quit = shadowOf(c).getNextStartedActivity();
		assertEquals(7, quit.getIntExtra("PAGE", 0));
		assertTrue(c.isFinishing());
		// Delivering that intent through newIntent, between pause and resume, is how MainActivity
		// receives it, and it then finishes too.
		controller.pause().newIntent(quit).resume();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aMainPageChosenOnMyCardsShowsInMainActivityAndEndsMyCards() {
		ActivityController<MainActivity> controller = startAndRegister();
		MainActivity main = controller.get();
		main.findViewById(R.id.sideMenuMyContact).performClick();
		Intent cards = shadowOf(main).getNextStartedActivity();
		MyContactActivity c = Robolectric.buildActivity(MyContactActivity.class, cards).setup().get();
		// Choosing a main page on My cards finishes it and sends MainActivity an intent naming the
		// page. That page then shows once the intent arrives through newIntent.
		c.findViewById(R.id.sideMenuInfo).performClick();
		assertTrue(c.isFinishing());
		Intent back = shadowOf(c).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		controller.pause().newIntent(back).resume();
		assertEquals("http://docs.example/0008/en/info_ex.html?id=" + app().mineniaId, shadowOf(web(main)).getLastLoadedUrl());
		// the page shown stays, with its history, through the next resume and sync
		Fragment info = page(main);
		resumeAndSync(controller);
		// assertSame requires the very same fragment instance, so a resume and sync must not
		// replace the page shown.
		assertSame(info, page(main));
	}

	@Test
	public void homeTogglesTheDrawerAndBackWalksBackBeforeOpeningIt() {
		MainActivity main = startAndRegister().get();
		MenuDrawer drawer = AppStartTest.drawerOf(main);
		idle();
		assertFalse(drawer.isMenuVisible());
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Idling two seconds of looper time lets the drawer's animation finish before its
		// visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(drawer.isMenuVisible());
		// When the drawer is open, back closes it first.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(drawer.isMenuVisible());

		// the start guide page: back walks back in the web view, then opens the drawer
		WebView web = web(main);
		web.loadUrl("http://docs.example/0008/en/info_ex.html?id=" + app().mineniaId);
		// With the shadow reporting history, back calls goBack exactly once instead of opening the
		// drawer.
		shadowOf(web).setCanGoBack(true);
		main.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		// With no history left, back opens the drawer instead.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(drawer.isMenuVisible());

		// the keyword steps: back returns to step 1
		main.findViewById(R.id.sideMenuExchange).performClick();
		View kw = page(main).getView();
		// Step 2 is set up by toggling the two layouts directly. Back must restore step 1 rather
		// than open the drawer.
		kw.findViewById(R.id.lo_keyword1).setVisibility(View.GONE);
		kw.findViewById(R.id.lo_keyword2).setVisibility(View.VISIBLE);
		main.onBackPressed();
		assertEquals(View.VISIBLE, kw.findViewById(R.id.lo_keyword1).getVisibility());
		assertEquals(View.GONE, kw.findViewById(R.id.lo_keyword2).getVisibility());
	}

	@Test
	@Config(qualifiers = "ja")
	public void webPagesStayOnTheSiteAndQuickStartOpensTheEditorWithoutACard() {
		MainActivity main = startAndRegister().get();
		WebView web = web(main);
		// Under the "ja" qualifier the start page URL uses the ja path and the name order defaults
		// to "FG".
		assertEquals("http://docs.example/0008/ja/start_ex.html?id=" + app().mineniaId, shadowOf(web).getLastLoadedUrl());
		assertEquals(main.getString(R.string.web_start_guide_title), title(main));
		assertEquals("FG", app().nameOrder);

		// A link on the same site returns false, so the WebView loads it itself. A link elsewhere
		// returns true and is handed to another app as ACTION_VIEW.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://docs.example/0008/ja/info_ex.html"));
		shadowOf(main).clearNextStartedActivities();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
		// a link no app on the phone opens leaves the page as it is
		shadowOf(app()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchscheme:card"));
		shadowOf(app()).checkActivities(false);

		((WebAppInterface) shadowOf(web).getJavascriptInterface("linkleCard")).quickStartCall();
		assertTrue(page(main) instanceof SplashFragment);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyContactEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("contact_no", 0));
	}

	@Test
	public void settingsFollowTheLoginStateOpenTheirScreensAndSetTheNameOrder() {
		startAndRegister();
		// Writes a name into card 1 through MyContactData directly, so My cards has something to
		// show once the order changes.
		MyContactData data = new MyContactData(app(), Robolectric.setupActivity(MainActivity.class));
		data.loadFromSp(1);
		data.mSet.familyName = "Yamada";
		data.mSet.givenName = "Taro";
		data.saveToSp(1);

		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		ListPreference order = (ListPreference) settings.findPreference("setting_order");
		// Before login, the order summary reads "Given name first", only setting_set_user_info is
		// enabled, and list position 1 opens SetLoginInfoActivity.
		assertEquals("Given name first", order.getSummary().toString());
		Preference set = settings.findPreference("setting_set_user_info");
		assertTrue(set.isEnabled());
		assertFalse(settings.findPreference("setting_show_user_info").isEnabled());
		assertFalse(settings.findPreference("setting_password").isEnabled());
		shadowOf(settings.getListView()).performItemClick(1);
		assertEquals(SetLoginInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Setting the value updates both app().nameOrder and the summary. A My cards screen opened
		// afterwards shows the family name first.
		order.setValue("FG");
		assertEquals("FG", app().nameOrder);
		assertEquals("Family name first", order.getSummary().toString());
		Intent intent = new Intent(app(), MyContactActivity.class).putExtra("MENU", 3);
		MyContactActivity cards = Robolectric.buildActivity(MyContactActivity.class, intent).setup().get();
		assertEquals("Yamada Taro", text(cards, R.id.tx_full_name));

		// With a login id set, setting_set_user_info turns off, and positions 2 and 3 open the
		// show-login and change-password screens.
		app().loginId = "taro@example.com";
		SettingActivity loggedIn = Robolectric.setupActivity(SettingActivity.class);
		assertFalse(loggedIn.findPreference("setting_set_user_info").isEnabled());
		shadowOf(loggedIn.getListView()).performItemClick(2);
		assertEquals(ShowLoginInfoActivity.class.getName(), shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
		shadowOf(loggedIn.getListView()).performItemClick(3);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
	}

	/** A fragment that shows the message dialog and records what it reports. */
	public static class Listener extends Fragment implements MsgDialogFragment.MsgDlgListener,
			HoloDialogFragment.HoloDialogListener {
		/**
		 * Holds only the last values reported. requestCode starts at -1, so a report of 0 can be
		 * told apart from no report, while which and dlgId start at 0.
		 */
		int which, dlgId, requestCode = -1;

		@Override
		public void onPositiveButtonClicked(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void onNegativeButtonClicked(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void onMsgDialogClick(int which, int dlgId) {
			this.which = which;
			this.dlgId = dlgId;
		}
	}

	/**
	 * A headless fragment added under the tag "L". The idle commits it before any dialog takes it
	 * as listener or target.
	 */
	private static Listener listenerOn(MainActivity main) {
		Listener listener = new Listener();
		main.getSupportFragmentManager().beginTransaction().add(listener, "L").commit();
		idle();
		return listener;
	}

	@Test
	public void theMessageDialogReportsItsButtonsToItsFragment() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Listener listener = listenerOn(main);
		// A new dialog is shown for each button, since a click dismisses it. Each must report its
		// own button constant along with the id 42 passed to the constructor.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			MsgDialogFragment dlg = new MsgDialogFragment("Delete?", "Yes", "No", listener, 42);
			dlg.show(main.getSupportFragmentManager(), "MSG");
			idle();
			((AlertDialog) dlg.getDialog()).getButton(which).performClick();
			idle();
			assertEquals(which, listener.which);
			assertEquals(42, listener.dlgId);
		}
	}

	@Test
	public void theMessageDialogTakesItsTextsAsResourceIds() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Listener listener = listenerOn(main);
		MsgDialogFragment dlg = new MsgDialogFragment(R.string.err_must_name, R.string.phone_autn_ok,
				R.string.phone_autn_cancel, listener, 7);
		dlg.show(main.getSupportFragmentManager(), "MSG");
		idle();
		AlertDialog shown = (AlertDialog) dlg.getDialog();
		assertEquals(main.getString(R.string.err_must_name),
				((TextView) shown.findViewById(com.evrofen.lib326.R.id.txvDialogMsg)).getText().toString());
		// The positive button shows the text of phone_autn_ok, resolved from its resource id.
		assertEquals("Settings", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, listener.which);
		assertEquals(7, listener.dlgId);

		// with no listener, a button only closes the dialog
		MsgDialogFragment alone = new MsgDialogFragment(R.string.err_must_name, R.string.phone_autn_ok, 0, null, 8);
		alone.show(main.getSupportFragmentManager(), "ALONE");
		idle();
		((AlertDialog) alone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(alone.isAdded());
	}

	@Test
	public void theHoloDialogReportsTheRequestCodeItsBuilderWasGiven() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Listener listener = listenerOn(main);
		// The request code given to the Builder must come back unchanged in the target fragment's
		// onPositiveButtonClicked.
		new HoloDialogFragment.Builder(main).setTargetFragment(listener).setRequestCode(5)
				.setMessage("Sure?").setPositiveButtonText("Yes").show(main.getSupportFragmentManager(), "HOLO");
		idle();
		HoloDialogFragment dlg = (HoloDialogFragment) main.getSupportFragmentManager().findFragmentByTag("HOLO");
		SyncTest.button(dlg.getView(), "Yes").performClick();
		assertEquals(5, listener.requestCode);
	}
}
