package net.jaldanix.IOTcontrol;

import static net.jaldanix.IOTcontrol.s10_welcomeTest.await;
import static net.jaldanix.IOTcontrol.s10_welcomeTest.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import net.jaldanix.stubs.HermesWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Register the HermesDDS account (s50 as s30 opens it) against the web service stand-in. */
@RunWith(HttpClientTestRunner.class)
public class s50_register_hermesddsTest {
	private final HermesWebService service = new HermesWebService();
	private Activity s50;

	@Before
	public void setUp() throws Exception {
		service.addAccount("ann@example.com", "secret1", "Ann");
		service.start(80);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private void open(String googleMail) {
		Intent intent = new Intent().putExtra("Action", "Register_Account").putExtra("HermesDDSID", "")
				.putExtra("GoogleMail", googleMail);
		// setup() takes the activity up to resumed, so the fields are already filled from the
		// intent extras when the test reads them.
		s50 = Robolectric.buildActivity(s50_register_hermesdds.class, intent).setup().get();
	}

	/** Fills the form (nickname, password, again), ticks "I agree" and presses OK. */
	private void submit(String nickName, String password, String again) {
		((TextView) s50.findViewById(R.id.editInfo1)).setText(nickName);
		((TextView) s50.findViewById(R.id.editInfo2)).setText(password);
		((TextView) s50.findViewById(R.id.editInfo3)).setText(again);
		// The checkbox toggles OK, so it is clicked only while OK is off. An unconditional click
		// would untick it on the second submit within one test and leave OK disabled.
		if (!s50.findViewById(R.id.butOK).isEnabled())
			s50.findViewById(R.id.chkIAgree).performClick();
		s50.findViewById(R.id.butOK).performClick();
	}

	private String error() {
		return ((TextView) s50.findViewById(R.id.lblErrorMessage)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// The button's handler may post work to the main thread. Idling the looper runs that work
		// before the test looks for the next screen.
		ShadowLooper.idleMainLooper();
	}

	private void assertDeviceChoiceFor(String account, String password) {
		// getNextStartedActivity consumes the intent, so each started screen can be checked only
		// once.
		Intent next = shadowOf(s50).getNextStartedActivity();
		assertEquals(s80_choose_device.class.getName(), next.getComponent().getClassName());
		assertEquals("JustInstalled", next.getStringExtra("Action"));
		assertEquals(account, next.getStringExtra("HermesDDSID"));
		assertEquals(password, next.getStringExtra("HermesDDSPWD"));
		assertTrue(s50.isFinishing());
	}

	@Test
	public void okOnlyWhileIAgreeIsTicked() {
		open("bob@example.com");
		assertEquals("bob@example.com", ((TextView) s50.findViewById(R.id.editInfo0)).getText().toString());
		// The nickname field is prefilled with the part of the e-mail before the @, here bob.
		assertEquals("bob", ((TextView) s50.findViewById(R.id.editInfo1)).getText().toString());
		assertFalse(s50.findViewById(R.id.butOK).isEnabled());
		s50.findViewById(R.id.chkIAgree).performClick();
		assertTrue(s50.findViewById(R.id.butOK).isEnabled());
		s50.findViewById(R.id.chkIAgree).performClick();
		assertFalse(s50.findViewById(R.id.butOK).isEnabled());
	}

	@Test
	public void validationMessages() {
		open("bob@example.com");
		// Each submit breaks one rule. Passwords of 5 and 26 characters fail the length check,
		// secret1 against secret2 fails the match, and the two-letter bo fails the nickname
		// length. The three-letter bob passes that check in otherCodeShowsItsText.
		submit("bob", "12345", "12345");
		assertEquals(s50.getString(R.string.lblPasswordErrorLength), error());
		submit("bob", "12345678901234567890123456", "12345678901234567890123456");
		assertEquals(s50.getString(R.string.lblPasswordErrorLength), error());
		submit("bob", "secret1", "secret2");
		assertEquals(s50.getString(R.string.lblPasswordNotTheSame), error());
		submit("bo", "secret1", "secret1");
		assertEquals(s50.getString(R.string.lblnickNameErrorLength), error());
	}

	@Test
	public void newAccountThanksThenOpensTheDeviceChoice() throws Exception {
		open("bob@example.com");
		submit("bobby", "secret1", "secret1");
		// the web service is asked off the UI thread: no answer yet when OK returns
		assertNull(dialog());
		await(() -> dialog() != null);
		assertEquals(s50.getString(R.string.lblMessageThankYouForRegistration),
				shadowOf(dialog()).getMessage().toString());
		// Accepting the thank-you dialog must open s80 with JustInstalled and leave the nickname
		// and password in the credential store.
		press(DialogInterface.BUTTON_POSITIVE);
		assertDeviceChoiceFor("bob@example.com", "secret1");
		assertEquals("bobby", creds().getNickName());
		assertEquals("secret1", creds().getPassword());
	}

	@Test
	public void existingAccountYesChangesThePassword() throws Exception {
		open("ann@example.com");
		submit("ann", "newpass1", "newpass1");
		await(() -> dialog() != null);
		// This is the same text that WebServicesRulesTest expects for the code W00016.
		assertEquals("This account already exists. Do you want to give it the password you entered?",
				shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Answering yes sends a further request with the new password. The test therefore waits
		// for s50 to finish before reading the intent it started.
		await(s50::isFinishing);
		assertDeviceChoiceFor("ann@example.com", "newpass1");
	}

	@Test
	public void existingAccountNoGoesToLogin() throws Exception {
		open("ann@example.com");
		submit("ann", "newpass1", "newpass1");
		await(() -> dialog() != null);
		// Answering no sends the user to the s20 login screen with the account prefilled, instead
		// of changing the password.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent next = shadowOf(s50).getNextStartedActivity();
		assertEquals(s20_login_hermesdds.class.getName(), next.getComponent().getClassName());
		assertEquals("ann@example.com", next.getStringExtra("HermesDDSID"));
		assertTrue(s50.isFinishing());
	}

	@Test
	public void otherCodeShowsItsText() throws Exception {
		// Stopping the service before the form is sent makes the request fail. The failure text
		// appears in the error label, not in a dialog, and matches the text mapped to E00004.
		service.stop();
		open("bob@example.com");
		submit("bob", "secret1", "secret1");
		await(() -> !error().isEmpty());
		assertEquals("Connection failed. Please check the network and try again.", error());
	}
}
