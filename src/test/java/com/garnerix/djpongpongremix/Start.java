/*
 * Renders the app's launcher screen to a PNG: it starts the content server on its default port
 * (the "content.port" system property, else 8089), opens MainActivity under Robolectric, lays out
 * and draws the window's decor view into a bitmap and writes it to target/launcher.png.
 */
package com.garnerix.djpongpongremix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the stand-in content server, opens the app at its launcher under
 * Robolectric and writes what it shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void launcher() throws Exception
	{
		ContentServer server = new ContentServer();
		server.start();
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		View root = activity.getWindow().getDecorView();
		// 360 by 640 dp at xhdpi (2 px per dp) gives exactly 720 by 1280 px, matching the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(720,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(1280,View.MeasureSpec.EXACTLY));
		root.layout(0,0,720,1280);
		Bitmap bitmap = Bitmap.createBitmap(720,1280,Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, otherwise the stream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream(new File("target","launcher.png")))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		server.stop();
	}
}
