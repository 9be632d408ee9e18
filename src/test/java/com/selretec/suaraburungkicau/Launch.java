/*
 * Starts the launcher screen through Host and waits for at least one list row. It then prints the
 * toolbar title, the title of each row and the player bar's title and times. Next it draws the
 * decor view into a bitmap the size of the window and saves it as a PNG. Native graphics mode lets
 * that drawing produce real pixels.
 */
package com.selretec.suaraburungkicau;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: run with -Dtest=Launch (see README). Prints what the screen
 * shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		Host host = Host.start();
		Audio415941 screen = host.activity;
		// The wait's result is not checked, so after a timeout the prints go ahead with whatever
		// rows exist.
		host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows that are currently laid out are children, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Track " + (i + 1) + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		System.out.println("Player bar: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
				+ " / " + text(screen, R.id.time_total));

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory, and the stream fails if the
		// target directory does not exist.
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static CharSequence text(Audio415941 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText();
	}
}
