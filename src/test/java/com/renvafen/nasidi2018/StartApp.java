/*
 * Starts each launcher activity of the app, or only the one named by -Dscreen, under Robolectric,
 * and runs the services it starts through Services.run. It then prints the title and every visible
 * non-empty text, and saves a drawing of the window as target/screens/NAME.png. The qualifiers
 * give a 360x640 dp screen at xhdpi, and native graphics make the canvas draw real pixels.
 */
package com.renvafen.nasidi2018;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start under Robolectric: starts each launcher activity (or the one named by
 * -Dscreen=...), runs the services it starts (Services), prints its title and the texts on screen
 * and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// With the empty default, every launcher activity is started.
		String only = System.getProperty("screen", "");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only the app's own package is asked for MAIN and LAUNCHER activities.
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (ResolveInfo entry : entries) {
			String name = entry.activityInfo.name;
			// "com.renvafen.nasidi2018.Facebook67693" becomes "Facebook67693", the name matched
			// against -Dscreen and used for the file.
			String simpleName = name.substring(name.lastIndexOf('.') + 1);
			if (!only.isEmpty() && !only.equals(simpleName)) {
				continue;
			}
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
			Services.run();
			StringBuilder texts = new StringBuilder();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.println("== " + simpleName + ": " + activity.getTitle());
			System.out.print(texts);
			File png = new File(dir, simpleName + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + png.getPath());
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels are printed too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("   ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static Bitmap draw(View root) {
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		// The view is measured and laid out at exactly the display size before drawing: 360x640 dp
		// at xhdpi's factor of 2 gives a 720x1280 bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
}
