/*
 * Lists what takes space on external storage by running du on one directory in a background thread
 * and showing each entry as size in megabytes plus path, largest first. Tapping a row opens it;
 * the up button and back go up; the menu rescans; a long press deletes. lsFile clears file_list,
 * locks the UI and starts execute. The worker parses du output into FileInfo entries and signals
 * the main-thread handler every five entries. The handler redraws through updateListView, and on
 * the final UNLOCKED message it releases the lock and shows the elapsed time.
 */
package com.brarito.disk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarito.os.ShellCommandProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class Main extends Activity {
	private class FileInfo implements Comparable<FileInfo>{
		public FileInfo(String fileName, long size){
			this.fileName = fileName;
			this.size = size;
			// The row text keeps the tab so click handlers can split the path back out: size 12
			// and name "/mnt/sdcard/DCIM" give "12m\t/mnt/sdcard/DCIM".
			fileinfo = this.size + "m\t" + this.fileName;
		}
		// Larger entries first; equal sizes ordered by shorter name first
		@Override
		public int compareTo(FileInfo that){
			return (this.size < that.size)? 1: (this.size > that.size)? -1: this.fileName.length()-that.fileName.length();
		}
		long size;
		String fileName;
		String fileinfo;
	}
	private LinearLayout loading_icon;
	private Button return_parent_path;
	private TextView spent_time_view;
	
	
	private final int LOCKED = 1;
	private final int UNLOCKED = 0;
	/**
	 * Gates every user action while a scan runs; setLock is reached only from lsFile and the
	 * handler, both on the main thread.
	 */
	private int isProcessing = UNLOCKED;
	private final ShellCommandProxy shellCommandProxy = new ShellCommandProxy();
	
	private Handler fileArray2ItemViewHandler;
	/**
	 * With 5, partial results are redrawn after the 5th, 10th, 15th… parsed entry.
	 */
	private final int UPDATE_PER_UNIT = 5;
	private final long LONG_PRESS_INTERVAL = 1000;
	/**
	 * Shared by the worker thread, which adds entries, and the main thread, which sorts and reads
	 * them; both sides synchronize on it.
	 */
	private final ArrayList<FileInfo> file_list = new ArrayList<FileInfo>();
	/**
	 * Absolute path of the directory being listed; goUpperPath trims its last segment and the
	 * refresh item rescans it.
	 */
	private String currentPath="";
	private ListView fileItemList;
	/**
	 * Holds the start timestamp while locked, then the elapsed milliseconds once setLock(UNLOCKED)
	 * subtracts it.
	 */
	private long spent_time = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initViews();
        boolean success=true;
        String state = Environment.getExternalStorageState();
        // Mounted and read-only mounted storage both count as usable; any other state shows the
        // error and closes the activity.
        if(!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ){
        	success = false;
        	new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.sd_card_error_string).show();
        }
        if(!success)
        	finish();
        else{
        	addListeners();
        	start();
        }
    }

	
	private void start() {
		// The first scan always starts at the root of external storage.
		lsFile(this.getSDCardPath());
	}
	@Override
	public void onBackPressed() {
		// Back moves up one directory instead of closing the activity, like the up button.
		if(!getLocked())
			goUpperPath();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			long eventTime = event.getEventTime();
			long downTime = event.getDownTime();
			// Holding back for more than LONG_PRESS_INTERVAL (1000 ms) asks whether to quit.
			if(eventTime - downTime > LONG_PRESS_INTERVAL){
				AlertDialog dialog = (new AlertDialog.Builder(this)).create();
				dialog.setTitle(R.string.confirm_quit_string);
				dialog.setMessage("");
				dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						
					}
				});
				dialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}else{
				Log.e("bmi",System.getProperty("file.encoding"));
				// A short press goes on to Activity, which calls onBackPressed.
				return super.onKeyUp(keyCode, event);
			}
			// A long press is consumed.
			result = true;
		}
		return result;
	}
	

    private String getSDCardPath() {
		File sdcardPath = Environment.getExternalStorageDirectory();
		return sdcardPath.getAbsolutePath();
	}
	private void initViews() {
    	fileItemList = (ListView)findViewById(R.id.listView1);
    	return_parent_path = (Button)findViewById(R.id.button1);
    	loading_icon = (LinearLayout)findViewById(R.id.loading_indicator);
    	spent_time_view = (TextView)findViewById(R.id.textView1);
    	fileArray2ItemViewHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Intermediate LOCKED messages only redraw partial results; only the final
				// UNLOCKED one releases the lock and records the time.
				if(msg.what == UNLOCKED)
					setLock(msg.what);
				updateListView();
				return true;
			}
		});
    	
	}
    
	public void updateListView() {
		ArrayAdapter<String> adapter;
		synchronized (file_list) {
			// Each redraw re-sorts the whole list, so entries that arrive later still land in size
			// order.
			Collections.sort(file_list);
			file_list.trimToSize();
			int size = file_list.size();
			String files[] = new String[size];
			for (int i = 0; i < size; i++)
				files[i] = file_list.get(i).fileinfo;
			// The display strings are copied under the lock so the adapter never sees the worker's
			// later additions.
			adapter = new ArrayAdapter<String>(this, R.layout.fileitemview, files);
		}
		fileItemList.setAdapter(adapter);
		fileItemList.setTextFilterEnabled(true);
	}
	private void lsFile(String path) {
		file_list.clear();
		// du -a includes files as well as folders, -m reports megabytes and -d 1 stops at the
		// direct children; du also prints the directory itself with its total. The path is quoted
		// so spaces and shell characters stay literal.
		String command = "du "+quoteShellArgument(path)+" -a -m -d 1 ";
		currentPath = path;
		// Locking before the worker starts makes taps and long presses on rows, the up button, back
		// and refresh ignored until the scan finishes.
		setLock(LOCKED);
		execute(command);
	}
	private static String quoteShellArgument(String arg) {
		// Each single quote becomes '\'' (close, escaped quote, reopen), so a'b becomes 'a'\''b'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
    /**
     * Calls must pair LOCKED then UNLOCKED, because the unlock branch derives the elapsed time
     * from the timestamp set by the lock branch.
     */
    private void setLock(int isLoad) {
    	isProcessing = isLoad;
    	if(isProcessing == LOCKED){
    		spent_time = System.currentTimeMillis();
    		spent_time_view.setText("");
    		loading_icon.setVisibility(View.VISIBLE);
    	}
    	else{
    		spent_time = System.currentTimeMillis()-spent_time;
    		spent_time_view.setText(spent_time+" ms");
    		loading_icon.setVisibility(View.GONE);
    	}
	}
    private boolean getLocked() {
    	return (isProcessing == LOCKED );
	}
	private void execute(final String command) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because du over a large tree can take a long time; all
				// UI work goes back through the handler.
				InputStream out = shellCommandProxy.runShellCommand(command);
				process_os_exec_result(out);
			}
		});
		thread.start();
	}
	// Parses "size<TAB>path" lines of du output, refreshing the list every UPDATE_PER_UNIT entries
    private String[] process_os_exec_result(InputStream out) {
    	BufferedReader br=null;
		try {
			br = new BufferedReader(new InputStreamReader(out));
			String buff_line = null;
			int count = 0;
			
			while((buff_line = br.readLine()) != null){
				int indexOfTab = buff_line.indexOf("\t");
				// For "12\t/mnt/sdcard/DCIM" the text before the first tab is the size (12) and
				// the rest is the path.
				long size = Long.valueOf(buff_line.substring(0, indexOfTab));
				String fileName = buff_line.substring(indexOfTab+1);
				synchronized (file_list) {
					file_list.add(new FileInfo(fileName, size));
				}
				// count cycles 0 to 4, so a redraw is posted when it reaches 4, once per five
				// entries.
				if(count == UPDATE_PER_UNIT-1)
					fileArray2ItemViewHandler.sendEmptyMessage(LOCKED);
				count = (count+1)%UPDATE_PER_UNIT;
			}
			fileArray2ItemViewHandler.sendEmptyMessage(UNLOCKED);
			br.close();
			
		} catch (IOException e) {
			Log.e("exception",e.toString());
		} finally{
			if(br != null)
				try {
					br.close();
				} catch (IOException e) {
					Log.e("exception",e.toString());
				}
		}
		return null;
	}
	private void goUpperPath() {
		String destPath="";
		int indexof_slash = currentPath.lastIndexOf("/");
		// Cuts at the last slash, so "/mnt/sdcard/DCIM" becomes "/mnt/sdcard".
		destPath = currentPath.subSequence(0, indexof_slash).toString();
		// Going above the storage root is refused: from "/mnt/sdcard" the result "/mnt" does not
		// contain the root path, so nothing happens.
		if( destPath.indexOf(getSDCardPath()) != -1 ){
			currentPath = destPath;
			lsFile(currentPath);
		}
	}

    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	// Item ids 1, 2 and 3 are the cases matched in onOptionsItemSelected.
    	menu.add(0,1,0,R.string.refresh);
    	menu.add(0,2,0,R.string.help_btn);
    	menu.add(0,3,0,R.string.quit);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	switch(item.getItemId()){
    	case 1:{
    		if(!getLocked())
    			lsFile(currentPath);
    		break;
    	}
    	case 2:{
    		popUpHelpDialog();
    		break;
    	}
    	
    	case 3:{
    		finish();
    		break;
    	}
    	}
    	return true;
    }

	private void popUpHelpDialog() {
		AlertDialog helpDialog = (new AlertDialog.Builder(Main.this)).create();
		helpDialog.setTitle(R.string.help_btn);
		helpDialog.setMessage(getString(R.string.help_content));
		helpDialog.setButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		helpDialog.show();
	}
	


	private void addListeners() {
		return_parent_path.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!getLocked())
					goUpperPath();
			}
		});
		fileItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				if(getLocked()){
					Log.e("bmi","should stop");
				}
				else{
					// Everything after the first tab of the row text is taken as the path to list
					// next.
					String fileName = ((TextView)view).getText().toString();
					int indexOfTAB = fileName.indexOf("\t");
					if(indexOfTAB != -1)
						lsFile(fileName.substring(indexOfTAB+1));
				}
			}
		});
		fileItemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// While a scan runs, the long press is not consumed and no delete dialog appears.
				if(getLocked())
					return false;
				final String fileInfo = ((TextView)view).getText().toString();
				final AlertDialog dialog = (new AlertDialog.Builder(parent.getContext())).create();
				dialog.setTitle(R.string.confirm_delete_string);
				dialog.setMessage(fileInfo);
				dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int indexOfTAB = fileInfo.indexOf("\t");
						String fileName = fileInfo.substring(indexOfTAB+1);
						// Deletes the path shown after the row's first tab, then rescans the
						// current directory so sizes reflect the removal.
						shellCommandProxy.delFile(fileName);
						lsFile(currentPath);
					}
				});
				dialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
				return true;
			}
		});
	}
}
