package com.brarito.os;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellCommandProxy {
	// Runs the command line through the system shell and returns its standard output. Error
	// messages are dropped, so that only the command's own lines come back.
	public InputStream runShellCommand(String command) {
		try {
			return new ProcessBuilder("sh", "-c", command+" 2>/dev/null").start().getInputStream();
		} catch (IOException e) {
			Log.e("exception",e.toString());
			return new ByteArrayInputStream(new byte[0]);
		}
	}
	// Removes the file, or the folder with all it holds, and returns once rm has finished.
	public void delFile(String fileName) {
		try {
			Process process = new ProcessBuilder("rm", "-rf", fileName).redirectErrorStream(true).start();
			InputStream out = process.getInputStream();
			while(out.read() != -1);
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Log.e("exception",e.toString());
		}
	}
}
