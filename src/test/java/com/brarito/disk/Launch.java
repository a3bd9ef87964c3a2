/*
 * Shows a card scan's result on the host: it points the emulated SD card at the directory named by
 * the sdcard system property and marks it mounted. It then starts Main and lets the main looper
 * run until the loading indicator is hidden. Last, it prints each list row and then the text of
 * textView1.
 */
package com.brarito.disk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The host's part of starting Disk: `mvn -q test -Dtest=Launch -Dsdcard=DIR` scans DIR as the SD card.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")).toAbsolutePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The scan's results reach the screen only through messages on the main looper, so the
		// loop keeps idling it. It has no time limit, so a scan that never finishes keeps the run
		// going.
		while(main.findViewById(R.id.loading_indicator).getVisibility() == View.VISIBLE){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter rows = ((ListView)main.findViewById(R.id.listView1)).getAdapter();
		for(int i = 0; i < rows.getCount(); i++)
			System.out.println(rows.getItem(i));
		System.out.println(((TextView)main.findViewById(R.id.textView1)).getText());
	}
}
