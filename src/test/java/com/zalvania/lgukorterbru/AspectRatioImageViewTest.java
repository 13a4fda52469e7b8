/*
 * Checks the sizes AspectRatioImageView measures for its fixed attribute and for an optional
 * relativeTo cap. Each view is built from an attribute set with a 100x50 drawable and padding 10
 * on every side, then measured with exact specs. The second test places the view in a real window
 * where relativeTo names no ancestor, so layout runs through the main looper rather than a direct
 * measure call.
 */
package com.zalvania.lgukorterbru;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	final Context context = RuntimeEnvironment.getApplication();

	/** The view as a layout gives it, with a 100x50 drawable and padding 10; capped by relativeTo if not null. */
	View view(String fixed, String relativeTo) {
		// fixed takes flag text such as "width|height".
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixed, fixed);
		if (relativeTo != null) {
			// The ratios scale the named ancestor's size into the cap.
			attrs.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, "0.5")
					.addAttribute(R.attr.heightRatio, "0.25");
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	static String measure(View view, int width, int height) {
		// Both specs are EXACTLY. The result is reported as WxH so one string compares both sides.
		view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test public void measuresByItsAttributes() {
		// Expected sizes follow the 2:1 drawable. With width fixed at 320, the content is 300 wide
		// and 150 high, and padding makes it 170.
		assertEquals("320x170", measure(view("width|height", null), 320, 220));
		assertEquals("320x170", measure(view("width", null), 320, 100));
		// With height fixed at 220, the content is 200 high and 400 wide, and padding makes it
		// 420, beyond the 320 offered.
		assertEquals("420x220", measure(view("height", null), 320, 220));
		// The ancestor's 400x400 scaled by 0.5 and 0.25, less padding, caps the space at 180x80.
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.scrollview);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		View view = view("width|height", "@id/scrollview");
		ancestor.addView(view);
		assertEquals("180x100", measure(view, 320, 220));
	}

	@Test public void aRelativeToThatNamesNoAncestorGivesNoCapInAWindow() {
		// A real activity window gives the view ancestors, none of which has the toolbar id.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = view("width|height", "@id/toolbar");
		activity.setContentView(view, new ViewGroup.LayoutParams(320, 220));
		// setContentView only requests layout. Idling the main looper runs the traversal that
		// measures the view.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("320x170", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
}
