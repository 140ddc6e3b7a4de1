/*
 * Drives Browser under Robolectric: a tap on Main's list opens it with the saved code, then
 * hand-built accessibility events describing the phone's USSD dialog are given to a USSD service.
 * Each test checks what the static Browser.ussd shows and which actions land on the dialog's
 * input, cancel and send nodes. The node shadows record performed actions, which is how a sent
 * reply or a dismissal is seen.
 */
package app.ralreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.Focus.class)
public class BrowserTest {
	// The phone's dialog answers findFocus with its focused child, which Robolectric leaves unanswered.
	@Implements(AccessibilityNodeInfo.class)
	public static class Focus extends ShadowAccessibilityNodeInfo {
		@Implementation
		protected AccessibilityNodeInfo findFocus(int focus){
			for(int i = 0; i < getChildCount(); ++i)
				if(getChild(i).isFocused())
					return getChild(i);
			return null;
		}
	}

	/**
	 * JUnit makes a new instance per test, so each test gets fresh nodes, while every dialog
	 * within one test reuses them.
	 */
	private final AccessibilityNodeInfo input = node(EditText.class), cancel = node(Button.class), send = node(Button.class);

	private static AccessibilityNodeInfo node(Class<?> type){
		AccessibilityNodeInfo node = new AccessibilityNodeInfo();
		node.setClassName(type.getName());
		node.setFocused(type == EditText.class);
		// Made before the service copies the node, the list of performed actions is shared with the copies.
		shadow(node).getPerformedActions();
		return node;
	}

	private static ShadowAccessibilityNodeInfo shadow(AccessibilityNodeInfo node){
		return Shadow.extract(node);
	}

	// Opens Browser as Main does on a tap of the service "Balance".
	private ActivityController<Browser> browser(boolean granted){
		if(granted)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Seeded before Main starts, so its list has the single row Balance at position 0, holding
		// *100#.
		RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).edit().putString("Balance", "*100#").commit();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		ListView listing = Views.first(main.getWindow().getDecorView(), ListView.class);
		// A null row view is enough, since Main's listener reads only the adapter view and
		// position.
		listing.performItemClick(null, 0, 0);
		// Browser starts from the intent Main fired, so its CODE extra is *100#; setup runs
		// onCreate, which dials or asks for permission.
		return Robolectric.buildActivity(Browser.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	// The phone's AlertDialog with the given text, and with or without its input.
	private void dialog(String className, String text, boolean withInput){
		AccessibilityNodeInfo root = new AccessibilityNodeInfo();
		ShadowAccessibilityNodeInfo shadow = shadow(root);
		if(withInput)
			shadow.addChild(input);
		shadow.addChild(cancel);
		shadow.addChild(send);
		AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		// Only the class name differs between the AlertDialog and Toast events used here.
		event.setClassName(className);
		event.getText().add(text);
		((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
		// Each call builds a new USSD service and passes it the event directly.
		Robolectric.buildService(USSD.class).create().get().onAccessibilityEvent(event);
	}

	private static void tap(AdapterView<?> view, int position){
		// Builds a real row view so the click carries a view, as a user's tap would.
		View item = view.getAdapter().getView(position, null, view);
		view.performItemClick(item, position, position);
	}

	private String sent(){
		// A reply counts as sent only if the input's first action set its text and send was
		// clicked; the set text is returned.
		List<Pair<Integer, Bundle>> actions = shadow(input).getPerformedActionsWithArgs();
		assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) actions.get(0).first);
		assertTrue(shadow(send).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
		return actions.get(0).second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
	}

	@Test
	public void dialCallsTheServiceCodeWhenGranted(){
		Intent call = shadowOf(browser(true).get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Uri.encode leaves * as is but turns # into %23.
		assertEquals("tel:*100%23", call.getData().toString());
	}

	@Test
	public void dialAsksForCallPhoneWhenNotGranted(){
		Browser browser = browser(false).get();
		assertNotEquals(Intent.ACTION_CALL, shadowOf(browser).getNextStartedActivity().getAction());
		// Permission.apply asks with request code 1.
		assertEquals(1, shadowOf(browser).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void menuListsTheLinesAndSendsTheTappedNumber(){
		browser(true);
		// Each line is expected as a row; tapping the first must send "1", then the list goes and
		// one progress bar returns.
		dialog("android.app.AlertDialog", "1. Balance\n2. Data", true);
		ListView listing = Views.first(Browser.ussd, ListView.class);
		assertEquals(2, listing.getCount());
		assertEquals("2. Data", listing.getItemAtPosition(1));
		tap(listing, 0);
		assertEquals("1", sent());
		assertTrue(Views.all(Browser.ussd, ListView.class).isEmpty());
		assertEquals(1, Views.all(Browser.ussd, ProgressBar.class).size());
	}

	@Test
	public void keypadSendsTheTypedText(){
		browser(true);
		dialog("android.app.AlertDialog", "Enter amount", true);
		assertEquals("Enter amount", Views.first(Browser.ussd, TextView.class).getText().toString());
		GridView grid = Views.first(Browser.ussd, GridView.class);
		// The keypad has 16 keys; the four taps by position build 50 in the second text, and the
		// tap at position 3 sends it.
		assertEquals(16, grid.getCount());
		for(int key : new int[]{9, 4, 0, 4})
			tap(grid, key);
		assertEquals("50", Views.all(Browser.ussd, TextView.class).get(1).getText().toString());
		tap(grid, 3);
		assertEquals("50", sent());
	}

	@Test
	public void messageShowsItsText(){
		browser(true);
		dialog("android.app.AlertDialog", "Your balance is 5.00", false);
		assertEquals("Your balance is 5.00", Views.first(Browser.ussd, TextView.class).getText().toString());
		// Without an input the text shows as a message and the spinner is gone.
		assertTrue(Views.all(Browser.ussd, ProgressBar.class).isEmpty());
	}

	@Test
	public void otherEventsOrNoBrowserChangeNothing(){
		// An event with no Browser open must change nothing; a Toast event with Browser open
		// leaves only the spinner.
		Browser.ussd = null;
		dialog("android.app.AlertDialog", "Your balance is 5.00", false);
		browser(true);
		dialog("android.widget.Toast", "Your balance is 5.00", false);
		assertTrue(Views.all(Browser.ussd, TextView.class).isEmpty());
		assertEquals(1, Views.all(Browser.ussd, ProgressBar.class).size());
	}

	@Test
	public void leavingBrowserDismissesTheDialog(){
		ActivityController<Browser> browser = browser(true);
		dialog("android.app.AlertDialog", "Your balance is 5.00", false);
		browser.pause().stop().destroy();
		// Destroying Browser must click cancel on the last dialog and clear the static body.
		assertTrue(shadow(cancel).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
		assertNull(Browser.ussd);
	}
}
