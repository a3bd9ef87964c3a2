/*
 * Robolectric tests drive Main through its list, buttons, back key and menu over a fresh temporary
 * card for each test, and check the rows, dialogs and finishing state. Each action is followed by
 * waitScan, because a scan runs outside the main thread and its rows arrive only as the main
 * looper is idled. Several tests act while a scan is still running, to check that the action is
 * ignored until it ends. Rows are found by the path after the tab in their text.
 */
package com.brarito.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String card;

	// The card: big/ (3 MB), small/ (1 MB) and two empty files, e and ee.
	@Before
	public void makeCard() throws IOException {
		File root = tmp.newFolder("card");
		card = root.getAbsolutePath();
		// 3 << 20 is 3,145,728 bytes and 1 << 20 is 1,048,576, so big sorts above small, and both
		// sort above the two zero-length files.
		write(new File(root, "big/data"), 3 << 20);
		write(new File(root, "small/data"), 1 << 20);
		write(new File(root, "e"), 0);
		write(new File(root, "ee"), 0);
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void write(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes the same on every run; a size of 0 writes an empty
		// file.
		new Random(size).nextBytes(data);
		try(FileOutputStream out = new FileOutputStream(file)){
			out.write(data);
		}
	}

	private static boolean scanning(Main main) {
		return main.findViewById(R.id.loading_indicator).getVisibility() == View.VISIBLE;
	}

	// Idles the main looper until the scan's last message has hidden the loading indicator.
	private static Main waitScan(Main main) throws InterruptedException {
		// The 20-second cap makes a stuck scan fail on the next assert instead of hanging the
		// test.
		long end = System.currentTimeMillis()+20000;
		while(scanning(main) && System.currentTimeMillis() < end){
			// The sleep gives the scan time to post, and idle then runs whatever it posted.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return main;
	}

	private static Main start() throws InterruptedException {
		return waitScan(Robolectric.buildActivity(Main.class).setup().get());
	}

	private static ListView list(Main main) {
		return (ListView)main.findViewById(R.id.listView1);
	}

	private static List<String> rows(Main main) {
		List<String> rows = new ArrayList<String>();
		for(int i = 0; i < list(main).getCount(); i++)
			rows.add((String)list(main).getItemAtPosition(i));
		return rows;
	}

	// The rows' paths, the text after the tab.
	private static List<String> paths(Main main) {
		List<String> paths = new ArrayList<String>();
		for(String row : rows(main))
			paths.add(row.substring(row.indexOf('\t')+1));
		return paths;
	}

	private static View row(Main main, int i) {
		// A fresh row view, with null as the view to reuse, is built only because the click calls
		// need a View to pass.
		return list(main).getAdapter().getView(i, null, list(main));
	}

	private void tap(Main main, String path) {
		// The path must appear in the current rows; the tests tap while a scan runs, so this is
		// the list from before that scan.
		int i = paths(main).indexOf(path);
		list(main).performItemClick(row(main, i), i, i);
	}

	private AlertDialog longPress(Main main, String path) {
		int i = paths(main).indexOf(path);
		// The listener is called directly, and the latest dialog is returned, which is null when
		// none has been shown, as while scanning.
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), row(main, i), i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog holdBack(Main main, long heldFor) {
		// Both events have a down time of 0 and the up event has an event time of heldFor, so the
		// hold lasts heldFor ms. The tests use 100 as a short press and 1500 as a held one.
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		main.dispatchKeyEvent(new KeyEvent(0, heldFor, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as a rescan after a delete.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanListsTheCardBiggestFirst() throws InterruptedException {
		// Only create() is run, so the state straight after creation can be checked: the scan is
		// already running and the time text is still empty.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		TextView time = (TextView)main.findViewById(R.id.textView1);
		assertTrue(scanning(main));
		assertEquals("", time.getText().toString());
		waitScan(main);
		// The card root comes first, then the rest by size; e and ee tie at 0 and are expected in
		// name order.
		assertEquals(Arrays.asList(card, card+"/big", card+"/small", card+"/e", card+"/ee"), paths(main));
		assertEquals("0m\t"+card+"/e", rows(main).get(3));
		assertTrue(time.getText().toString().matches("\\d+ ms"));
	}

	@Test
	public void noCardShowsAnErrorAndFinishesButAReadOnlyCardIsScanned() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.error), dialog.getTitle());
		assertEquals(main.getString(R.string.sd_card_error_string), dialog.getMessage());
		assertTrue(main.isFinishing());

		// The same card from makeCard is reused with a new activity, to show that a read-only card
		// still scans.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		main = start();
		assertFalse(main.isFinishing());
		assertEquals(card, paths(main).get(0));
	}

	@Test
	public void tapOpensAFolderAndIsIgnoredWhileScanning() throws InterruptedException {
		Main main = start();
		tap(main, card+"/big");
		// This tap comes while the scan opened by the first tap is running, so it is ignored and
		// big stays listed.
		tap(main, card+"/small");
		waitScan(main);
		assertEquals(Arrays.asList(card+"/big", card+"/big/data"), paths(main));
	}

	@Test
	public void upListsTheParentButNotAboveTheCardNorWhileScanning() throws InterruptedException {
		Main main = start();
		// At the card root, up starts no scan.
		main.findViewById(R.id.button1).performClick();
		assertFalse(scanning(main));

		tap(main, card+"/big");
		// Pressed while big is still being scanned, up is ignored, so big heads the list.
		main.findViewById(R.id.button1).performClick();
		waitScan(main);
		assertEquals(card+"/big", paths(main).get(0));

		main.findViewById(R.id.button1).performClick();
		waitScan(main);
		assertEquals(card, paths(main).get(0));
	}

	@Test
	public void backGoesUpOneFolderButNotWhileScanning() throws InterruptedException {
		Main main = start();
		tap(main, card+"/small");
		// This short back comes during the scan of small and is ignored.
		holdBack(main, 100);
		waitScan(main);
		assertEquals(Arrays.asList(card+"/small", card+"/small/data"), paths(main));
		holdBack(main, 100);
		waitScan(main);
		assertEquals(card, paths(main).get(0));
	}

	@Test
	public void holdingBackAsksToQuit() throws InterruptedException {
		Main main = start();
		// A short back at the root shows no dialog.
		assertNull(holdBack(main, 100));

		AlertDialog dialog = holdBack(main, 1500);
		assertEquals(main.getString(R.string.confirm_quit_string), shadowOf(dialog).getTitle());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		press(holdBack(main, 1500), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void longPressDeletesAfterConfirmingButNotWhileScanning() throws InterruptedException {
		Main main = start();
		// Menu item 1 starts a rescan, so the long press during it must give no dialog.
		shadowOf(main).clickMenuItem(1);
		assertNull(longPress(main, card+"/e"));
		waitScan(main);
		for(String name : new String[]{"e", "small"}){
			String path = card+"/"+name;
			AlertDialog dialog = longPress(main, path);
			// The confirmation shows the whole row text, size and path.
			assertEquals(rows(main).get(paths(main).indexOf(path)), shadowOf(dialog).getMessage());
			press(dialog, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(new File(path).exists());
			// Confirming deletes the path and rescans; small also checks that a folder is removed
			// along with its file.
			press(longPress(main, path), DialogInterface.BUTTON_POSITIVE);
			waitScan(main);
			assertFalse(new File(path).exists());
			assertFalse(paths(main).contains(path));
		}
	}

	@Test
	public void refreshShowsWhatChangedButNotWhileScanning() throws IOException, InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).create().get();
		// This refresh comes during the first scan, which is still running after create().
		shadowOf(main).clickMenuItem(1);
		waitScan(main);
		assertEquals(5, paths(main).size());
		// The file is added after the scan, so it can only show up through the second refresh.
		write(new File(card, "new"), 0);
		shadowOf(main).clickMenuItem(1);
		waitScan(main);
		assertTrue(paths(main).contains(card+"/new"));
	}

	@Test
	public void helpShowsTheHelpText() throws InterruptedException {
		Main main = start();
		assertEquals(main.getString(R.string.help_btn), shadowOf(main).getOptionsMenu().findItem(2).getTitle());
		shadowOf(main).clickMenuItem(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.help_btn), shadowOf(dialog).getTitle());
		assertEquals(main.getString(R.string.help_content), shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.close_btn), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void quitFinishes() throws InterruptedException {
		Main main = start();
		shadowOf(main).clickMenuItem(3);
		assertTrue(main.isFinishing());
	}
}
