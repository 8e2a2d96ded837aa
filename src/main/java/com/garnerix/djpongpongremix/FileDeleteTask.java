package com.garnerix.djpongpongremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that is already missing counts as deleted. Success turns false only when an
			// existing file stays. An empty path list gives true.
			if (file.exists() && !file.delete())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (listener != null)
		{
			listener.onDeleteFinished(success);
		}
	}
}
