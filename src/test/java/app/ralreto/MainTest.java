/*
 * Checks Main and Update together against the real "main" preferences file: each test seeds
 * Balance and Data, launches Main through the app's launcher intent, and opens Update with the
 * intent Main fires. Main reloads only in onResume after Update raised its flag, so a test returns
 * to Main with a pause and resume before reading the list again.
 */
package app.ralreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private SharedPreferences cache;
	private ActivityController<Main> main;

	@Before
	public void start(){
		Context context = RuntimeEnvironment.getApplication();
		cache = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		// Written before setup, so Main's onCreate lists both.
		cache.edit().putString("Balance", "*100#").putString("Data", "*200#").commit();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage("app.ralreto");
		// Confirms the manifest makes Main the launcher activity.
		assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
		main = Robolectric.buildActivity(Main.class, launcher).setup();
	}

	private List<String> listed(){
		ListView listing = Views.first(main.get().getWindow().getDecorView(), ListView.class);
		List<String> names = new ArrayList<String>();
		// Rows come in Cache.names order, which is sorted.
		for(int i = 0; i < listing.getCount(); ++i)
			names.add(listing.getItemAtPosition(i).toString());
		return names;
	}

	// Opens Update as Main does: ADD SERVICE, or a long press on the service at position.
	private Activity update(int position){
		// A negative position taps ADD SERVICE, opening Update without a KEY; otherwise the
		// long-press listener is called directly, so position 1 hands Update the name Data from
		// [Balance, Data].
		if(position < 0){
			Views.click(main.get().getWindow().getDecorView(), "ADD SERVICE");
		}else{
			ListView listing = Views.first(main.get().getWindow().getDecorView(), ListView.class);
			listing.getOnItemLongClickListener().onItemLongClick(listing, null, position, position);
		}
		return Robolectric.buildActivity(Update.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	private void back(){
		// Pausing then resuming runs Main.onResume, which reloads the list if Update set
		// Main.update.
		main.pause().resume();
	}

	@Test
	public void startListsTheSavedServices(){
		assertEquals(List.of("Balance", "Data"), listed());
	}

	@Test
	public void addSavesTheServiceAndMainListsIt(){
		Activity update = update(-1);
		List<EditText> inputs = Views.all(update.getWindow().getDecorView(), EditText.class);
		inputs.get(0).setText("Airtime");
		inputs.get(1).setText("*300#");
		Views.click(update.getWindow().getDecorView(), "ADD");
		assertTrue(update.isFinishing());
		assertEquals("Added", ShadowToast.getTextOfLatestToast());
		back();
		// Airtime sorts ahead of the seeded names.
		assertEquals(List.of("Airtime", "Balance", "Data"), listed());
		assertEquals("*300#", cache.getString("Airtime", null));
	}

	@Test
	public void editShowsTheServiceAndUpdatesItsCode(){
		Activity update = update(1);
		List<TextView> texts = Views.all(update.getWindow().getDecorView(), TextView.class);
		EditText code = Views.first(update.getWindow().getDecorView(), EditText.class);
		assertTrue(texts.stream().anyMatch(text -> text.getText().toString().equals("Data")));
		assertEquals("*200#", code.getText().toString());
		code.setText("*201#");
		Views.click(update.getWindow().getDecorView(), "UPDATE");
		assertEquals("*201#", cache.getString("Data", null));
		assertEquals("Updated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesTheService(){
		Activity update = update(0);
		Views.click(update.getWindow().getDecorView(), "DELETE");
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		back();
		assertEquals(List.of("Data"), listed());
	}

	@Test
	public void backIconLeavesWithoutSaving(){
		Activity update = update(-1);
		Views.all(update.getWindow().getDecorView(), EditText.class).get(0).setText("Airtime");
		// The first ImageButton is the toolbar's back icon; tapping it must finish Update with
		// nothing written.
		Views.first(update.getWindow().getDecorView(), ImageButton.class).performClick();
		assertTrue(update.isFinishing());
		assertNull(cache.getString("Airtime", null));
	}
}
