/*
 * Runs s90_accept_friend under Robolectric against a local HermesWebService. setUp seeds it with
 * three accounts and two invitations to the first one, starts it before each test, and tearDown
 * stops it. logIn writes the stored-account state the screen reads. The first test covers listing,
 * accepting, refusing, a stale accept and refresh. The second covers the alerts for no account and
 * for no network. Answers arrive off the UI thread, so the checks wait with await.
 */
package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.s10_welcomeTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.jaldanix.store.SharedPreferencesCredentialStore;
import net.jaldanix.stubs.HermesWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The invitations screen against the HermesDDS web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AcceptFriendTest {
	private static final String ANN = "ann@example.com";
	private final HermesWebService service = new HermesWebService();
	private Context app;

	@Before
	public void setUp() throws Exception {
		service.addAccount(ANN, "annpass", "Ann");
		service.addAccount("bob@example.com", "bobpass", "Bob");
		service.addAccount("cat@example.com", "catpass", "Cat");
		// The test expects the invitations to be listed in the order they were made.
		service.invite("bob@example.com", ANN);
		service.invite("cat@example.com", ANN);
		service.start(80);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/** The state a login leaves: the account in the credential store and HERMESID in MuseClient_Pref. */
	private void logIn() {
		// The screen needs both values: the account in the default preferences and HERMESID in
		// MuseClient_Pref.
		SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(app)).setAccount(ANN);
		app.getSharedPreferences("MuseClient_Pref", 0).edit().putString("HERMESID", ANN).commit();
	}

	private static ListView list(s90_accept_friend activity) {
		ListView list = (ListView) activity.findViewById(R.id.listHermesDDS);
		// Makes Robolectric build the row views, so getChildAt returns them.
		shadowOf(list).populateItems();
		return list;
	}

	private static ListAdapter adapter(s90_accept_friend activity) {
		// Does not populate the rows; the adapter stays null until the screen's list request has
		// answered.
		return ((ListView) activity.findViewById(R.id.listHermesDDS)).getAdapter();
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
	}

	@Test
	public void listsAcceptsAndRefusesInvitations() throws Exception {
		logIn();
		s90_accept_friend screen = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		// A second screen opened before the answers still shows Bob's invitation.
		s90_accept_friend stale = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		await(() -> adapter(screen) != null && adapter(stale) != null);
		ListView list = list(screen);
		assertEquals(2, list.getAdapter().getCount());
		View bob = list.getChildAt(0), cat = list.getChildAt(1);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.InviteNickName)).getText().toString());
		assertEquals("bob@example.com", ((TextView) bob.findViewById(R.id.InviteEmail)).getText().toString());

		click(bob, R.id.acceptBtn);
		// the web service is asked off the UI thread: the row changes when its answer is back
		assertTrue(bob.findViewById(R.id.acceptBtn).isEnabled());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.lblMsg_Accepted), ShadowToast.getTextOfLatestToast());
		// The accepted row is grayed and both its buttons are disabled, while the other row stays
		// active.
		assertEquals(app.getResources().getColor(android.R.color.darker_gray),
				((TextView) bob.findViewById(R.id.InviteNickName)).getCurrentTextColor());
		assertFalse(bob.findViewById(R.id.acceptBtn).isEnabled());
		assertFalse(bob.findViewById(R.id.refuseBtn).isEnabled());
		assertTrue(cat.findViewById(R.id.acceptBtn).isEnabled());

		click(cat, R.id.refuseBtn);
		await(() -> !cat.findViewById(R.id.refuseBtn).isEnabled());
		assertEquals(app.getString(R.string.lblMsg_Refused), ShadowToast.getTextOfLatestToast());
		assertFalse(cat.findViewById(R.id.refuseBtn).isEnabled());

		// The service no longer holds Bob's invitation open: its code comes back as a dialog.
		click(list(stale).getChildAt(0), R.id.acceptBtn);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("This invitation is no longer open.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ListAdapter before = adapter(screen);
		screen.findViewById(R.id.butRefresh).performClick();
		// Refresh installs a new adapter, so identity tells the reload apart; with both
		// invitations answered, no rows remain.
		await(() -> adapter(screen) != before);
		assertEquals(0, list(screen).getAdapter().getCount());
		screen.findViewById(R.id.butBack1).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refreshAlertsWithoutAccountOrNetwork() {
		// No logIn has run, so no account is stored and refresh shows the nothing-to-accept alert.
		s90_accept_friend screen = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		screen.findViewById(R.id.butRefresh).performClick();
		assertEquals(app.getString(R.string.lblMessageNothingToAccept), latestDialogMessage());

		logIn();
		// With no active network the screen sets no adapter, and refresh shows the network alert.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen = Robolectric.buildActivity(s90_accept_friend.class).setup().get();
		assertNull(((ListView) screen.findViewById(R.id.listHermesDDS)).getAdapter());
		screen.findViewById(R.id.butRefresh).performClick();
		assertEquals(app.getString(R.string.lblNetworkIsNAMessage), latestDialogMessage());
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
