/*
 * Gives Host the two service intents, asks the package manager for every launcher activity of this
 * package, and builds each one through its whole lifecycle. It waits until that screen's recycler
 * has items, draws the window at 480 by 800 into a PNG under target/screens, and prints the title
 * followed by each item's title. The services go to Host first because setup() runs onCreate
 * through onResume before anything else here can step in.
 */
package com.velvodex.seventeen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the Android host here. Opens each launcher screen of the app with its
 * real services, saves a picture of it under target/screens/ and prints its title and its list.
 * Run with the command the README gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host.serveBinds(
				new Intent("com.velvodex.seventeen.audio.action.START", null, context,
						AudioService.class),
				new Intent("com.velvodex.seventeen.AudioCache.action.START", null, context,
						AudioCacheService.class));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		File folder = new File("target/screens");
		folder.mkdirs();
		// If the package has no launcher activity, the loop never runs and the folder stays empty.
		for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
			ActivityInfo info = entry.activityInfo;
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(type).setup().get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// The list may be filled after setup() returns, so drawing earlier could capture an
			// empty list. Every launcher screen is expected to have a view with id recycler that
			// uses a PlaylistAdapter, because the cast further down relies on it.
			Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

			View decor = screen.getWindow().getDecorView();
			// Without an exact measure and layout at the bitmap's own size, the decor view could
			// draw at a different size from the 480 by 800 picture.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			// Files are named by the class's simple name, so two screens with the same simple name
			// would overwrite each other's PNG.
			File file = new File(folder, type.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			System.out.println(screen.getTitle() + "  (" + file + ")");
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getItemCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + ((AudioItem) adapter.getItem(i)).title);
			}
		}
	}
}
