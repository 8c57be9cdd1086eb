/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 bitmap under the fitFlags,
 * anchorView and widthRatio attributes, given exact measure specs. It also checks that the
 * manifest names exactly one Glide module, GlideConfiguration, and that it sets the decode format
 * to ARGB_8888. Each view is built from a Robolectric attribute set on a freshly set-up Activity.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Both specs are EXACTLY, so any size other than the spec comes from the view's own fitting
     * rule.
     */
    private AspectRatioImageView measure(String flags, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // Flag 1 keeps the width: 380 wide at the drawable's 2:1 gives 380 / 2 = 190 high.
        AspectRatioImageView keepWidth = measure("1", 380, 600);
        assertEquals(380, keepWidth.getMeasuredWidth());
        assertEquals(190, keepWidth.getMeasuredHeight());

        // Flag 2 keeps the height: 50 high at 2:1 gives 100 wide.
        AspectRatioImageView keepHeight = measure("2", 380, 50);
        assertEquals(100, keepHeight.getMeasuredWidth());
        assertEquals(50, keepHeight.getMeasuredHeight());

        // Flag 3 fits the 2:1 image inside 1000x100, so height is the limit: 100 high and 200
        // wide.
        AspectRatioImageView fitBoth = measure("3", 1000, 100);
        assertEquals(200, fitBoth.getMeasuredWidth());
        assertEquals(100, fitBoth.getMeasuredHeight());

        // Flag 0 leaves the exact 600 height as it is.
        AspectRatioImageView normal = measure("0", 380, 600);
        assertEquals(600, normal.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewShrinksToItsAnchor() {
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.list);
        // The anchor's 800 px width comes only from its layout params, and that is what the view
        // reads.
        anchor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitFlags, "1")
                .addAttribute(R.attr.anchorView, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        anchor.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // widthRatio 0.5 of the 800 px anchor gives 400 wide; flag 1 at 2:1 then gives 200 high.
        assertEquals(200, view.getMeasuredHeight());

        // With no ancestor of that id on screen, the walk ends at the window root.
        anchor.setId(R.id.recycler);
        activity.setContentView(anchor);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // 500 is the full 1000 px spec width at 2:1, so the 800 px anchor no longer caps the
        // width.
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void glideModuleFromTheManifestPrefersArgb8888() throws Exception {
        // ManifestParser collects the GlideModule classes named in the application manifest's
        // meta-data.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(activity);
        modules.get(0).applyOptions(activity, builder);
        // The chosen format is in a private field of GlideBuilder, so it is read by reflection.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
