package com.lanviza.masking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;
import com.lanviza.utils.ResponseKeys;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScreenMasker {
	private final Canvas canvas;
	private final List<View> views;
	private final List<MaskRegion> masks;
	private final ViewFilter filter;
	private final MaskConfig config;
	private final MaskProvider provider;

	private static final int passwordInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	/**
	 * ScreenMasker is responsible for iterating though the view
	 * hierarchy and masking the views that match the given filter.
	 *
	 * Masking is done by zeroing out the view's alpha property, render the
	 * hierarchy and restore the originally set alpha value.
	 *
	 * @param masks region, specified relative to the screen, for every view
	 * @param provider supplies the masks of the surfaces drawn through their holder
	 */
	public ScreenMasker(Canvas canvas, List<View> views, List<MaskRegion> masks, ViewFilter filter, MaskConfig config, MaskProvider provider) {
		this.canvas = canvas;
		this.provider = provider;
		this.views = views;
		this.masks = masks;
		this.filter = filter;
		this.config = config;
	}

	/**
	 * Call to collect mask bounds for the given view hierarchy.
	 */
	private static List<MaskRegion> collectMaskBounds(View view) {
		List<MaskRegion> regions = new ArrayList<MaskRegion>();
		// Only views tagged with the masked-view key contribute regions; an empty list is returned
		// when none are tagged.
		List<View> maskRegions = IdCounter.findViewsWithTag(view, ResponseKeys.MASKED_VIEW_KEY);
		if (maskRegions.size() == 0) {
			return regions;
		}
		for (View maskRegion : maskRegions) {
			int w = maskRegion.getMeasuredWidth();
			int h = maskRegion.getMeasuredHeight();
			// Views not yet measured, or with zero size, would give empty rectangles, so they are
			// skipped.
			if (w <= 0 || h <= 0) {
				continue;
			}
			int pos[] = new int[2];
			maskRegion.getLocationOnScreen(pos);
			// Rectangle is in screen coordinates, e.g. a 100x40 view at (10, 200) gives (10, 200,
			// 110, 240).
			Rect rect = new Rect(pos[0], pos[1], pos[0] + w, pos[1] + h);
			regions.add(new MaskRegion(ResponseKeys.MASKED_VIEW_KEY, maskRegion, rect));
		}
		return regions;
	}
	/**
	 * Call to draw a masked view on the given canvas.
	 *
	 * Translate the canvas according to the view's position relative to the screen.
	 *
	 * Masks each view in the view hierarchy rooted by the given view.
	 *
	 * Invokes the draw() method in android.view.View.
	 */
	private void drawMasked(Canvas canvas, ViewFilter filter, View view) {
		if (filter.isIgnored(view)) {
			return;
		}

		int pos[] = new int[2];
		// The canvas is translated to the view's screen position, so several root views land in
		// their own place on one canvas.
		view.getLocationOnScreen(pos);
		Matrix transform = new Matrix();
		transform.setTranslate(pos[0], pos[1]);
		canvas.setMatrix(transform);

		// Masks are applied just before draw and always undone in the finally block, so a failing
		// draw still leaves the live hierarchy unchanged.
		RestoreBatch restoreBatch = maskViews(view, filter, provider);
		try {
			view.draw(canvas);
		} finally {
			restoreAll(restoreBatch);
		}
	}

	/**
	 * Restore all view stated provided.
	 */
	private void restoreAll(RestoreBatch rb) {
		// Restorers run in the order they were added; each one undoes a single change made by
		// maskViews.
		for (Restorer restorer : rb.restorers) {
			restorer.restore();
		}
	}

	/**
	 * For each view matching the filter perform some kind of decoration
	 * and provide a restorer.
	 */
	private RestoreBatch maskViews(View view, ViewFilter filter, MaskProvider masker) {
		RestoreBatch rb = new RestoreBatch();

		// SurfaceViews - for all type of subclasses
		for (SurfaceView sv : IdCounter.findViewsByType(view, SurfaceView.class)) {
			if (filter.isIgnored(sv)) {
				continue;
			}

			if (sv.willNotDraw()) {
				// let the surface view draw; the flag is restored afterwards
				sv.setWillNotDraw(false);
				SurfaceRestorer restorer = new SurfaceRestorer(sv);
				rb.restorers.add(restorer);
			}

			ViewGroup p = (ViewGroup) sv.getParent();
			if (sv instanceof GLSurfaceView) {
				int idx = IdCounter.indexInParent(sv);
				GLSurfaceView mask = new GlSurfaceMask(sv.getContext(), (GLSurfaceView) sv);
				mask.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				mask.invalidate();

				mask.setWillNotDraw(false);
				// by adding the mask right in front of the surface view, the surface view
				// is drawn but covered by the mask.
				p.addView(mask, idx + 1);

				Restorer restorer = new ViewRestorer(mask);
				rb.restorers.add(restorer);
			}

			if (sv.getClass().getName().equals(ResponseKeys.GL_SURFACE_CLASS_NAME)) {
				ViewGroup p2 = (ViewGroup) sv.getParent();
				int idx = IdCounter.indexInParent(sv);
				GlSurfaceMask mask = new GlSurfaceMask(sv.getContext());
				mask.setSourceView(null);
				mask.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				p2.addView(mask, idx + 1);
				mask.invalidate();

				Restorer restorer = new ViewRestorer(mask);
				rb.restorers.add(restorer);
			}

			// apply mask drawn through the surface holder
			if (sv.getClass().getName().equals(ResponseKeys.MASKABLE_SURFACE_CLASS_NAME)) {
				MaskDrawer surfaceMask = findSurfaceMask(sv, masker);
				if (surfaceMask == null) {
					// When no mask can be obtained from the holder, this surface is left without
					// an overlay.
					continue;
				}

				ViewGroup p2 = (ViewGroup) sv.getParent();
				int idx = IdCounter.indexInParent(sv);
				SurfaceMaskView maskView = new SurfaceMaskView(sv.getContext());
				maskView.setMask(surfaceMask);
				maskView.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				p2.addView(maskView, idx + 1);
				maskView.invalidate();

				Restorer restorer = new ViewRestorer(maskView);
				rb.restorers.add(restorer);
			}
		}

		// masking for texture views
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			for (TextureView textureView : IdCounter.findViewsByType(view, TextureView.class)) {
				if (filter.isIgnored(textureView)) {
					continue;
				}

				ViewGroup p2 = (ViewGroup) textureView.getParent();
				int idx = IdCounter.indexInParent(textureView);
				TextureMaskView mask = new TextureMaskView(textureView.getContext());
				mask.setTexture(textureView);
				mask.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
				p2.addView(mask, idx + 1);
				mask.invalidate();

				Restorer restorer = new ViewRestorer(mask);
				rb.restorers.add(restorer);
			}
		}

		// masking for web views
		ArrayList<WebView> wviews = IdCounter.findViewsByType(view, WebView.class);
		for (WebView wv : wviews) {
			if (filter.isIgnored(wv)) {
				continue;
			}

			ViewGroup p = (ViewGroup) wv.getParent();
			int idx = IdCounter.indexInParent(wv);
			WebViewDrawer d = new WebViewDrawer(wv.getContext());
			d.setWebView(wv);
			// match the web view's scroll position
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				d.setScrollX(wv.getScrollX());
				d.setScrollY(wv.getScrollY());
			}
			d.layout(wv.getLeft(), wv.getTop(), wv.getRight(), wv.getBottom());
			p.addView(d, idx + 1);
			d.invalidate();

			Restorer restorer = new ViewRestorer(d);
			rb.restorers.add(restorer);
		}

		// masking for AppBarLayout views
		if(config.refreshAppBarLayouts) {
			for (View appbarLayout : IdCounter.findViewsByType(view, LinearLayout.class)) {
				if(appbarLayout.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
					// Switching to a hardware layer and straight back forces the layout to be
					// redrawn while keeping its original layer type.
					int layerType = appbarLayout.getLayerType();
					// update view to apply mask
					appbarLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					// reset view to original layer type
					appbarLayout.setLayerType(layerType, null);
				}
			}
		}

		// Remove all password text
		if(!config.maskAllEditTexts) {
			for (TextView tv : IdCounter.findViewsByType(view, TextView.class)) {
				// The text class and password variation bits both set count as a password field, as
				// does a numeric PIN field, and hidden views are left alone.
				int type = tv.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
				boolean pin = type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				if (((type & passwordInputType) != passwordInputType && !pin) || tv.getVisibility() != View.VISIBLE) {
					continue;
				}

				TextColorRestorer restorer = new TextColorRestorer(tv);
				// A transparent text color hides the text while keeping the field's background and
				// layout in the capture.
				tv.setTextColor(Color.TRANSPARENT);
				rb.restorers.add(restorer);
			}
		}

		// Remove all edit text
		if(config.maskAllEditTexts) {
			// In this mode every visible EditText is hidden, which covers password fields too.
			for (EditText et : IdCounter.findViewsByType(view, EditText.class)) {
				if (et.getVisibility() != View.VISIBLE) {
					continue;
				}

				TextColorRestorer restorer = new TextColorRestorer(et);
				et.setTextColor(Color.TRANSPARENT);
				rb.restorers.add(restorer);
			}
		}

		if(config.invalidateBackgrounds) {
			// invalidate the backgrounds of all view groups so they are redrawn
			for (ViewGroup vg : IdCounter.findViewsByType(view, ViewGroup.class)) {
				Drawable drawable = vg.getBackground();
				if (drawable != null) {
					drawable.invalidateSelf();
				}
			}
		}

		// Invalidate NativeScript widgets
		if (config.invalidateNativeScriptViews) {
			for (View frameworkView : IdCounter.findViewsByType(view, View.class)) {
				if (frameworkView.getClass().getName().startsWith("org.nativescript.widgets.")) {
					frameworkView.invalidate();
				}
			}
		}

		// Hide views that match predefined set of ids
		Set<Integer> ids = filter.getHiddenViewIds();
		// Views with hidden ids are made fully transparent; AlphaRestorer saves their alpha first
		// so it can be put back.
		for (Integer id : ids) {
			List<View> matchedViews = IdCounter.findViewsById(view, id);
			for (View matchedView : matchedViews) {
				Restorer restorer = new AlphaRestorer(matchedView);
				matchedView.setAlpha(0f);
				rb.restorers.add(restorer);
			}
		}

		return rb;
	}

	/**
	 * Find or inject mask based on the surface view's holder field.
	 *
	 * @param masker used to generate masks
	 * @return mask or null if it cannot be obtained from the view
	 */
	private MaskDrawer findSurfaceMask(SurfaceView view, MaskProvider masker) {
		try {
			Field f = view.getClass().getDeclaredField(ResponseKeys.SURFACE_HOLDER_FIELD);
			f.setAccessible(true);

			Object holder = f.get(view);
			MaskDrawer mask;

			// When the holder is not yet a MaskDrawer, a mask built from it replaces the field, so
			// later calls reuse the injected mask.
			if (!(holder instanceof MaskDrawer)) {
				Log.d(LogTags.Constants, ResponseKeys.LOG_INJECTING_MASK);

				mask = (MaskDrawer) masker.createMask((SurfaceHolder) holder);

				f.set(view, mask);

				Log.d(LogTags.Constants, ResponseKeys.LOG_MASK_INJECTED + holder);
			} else {
				mask = (MaskDrawer) holder;
			}

			f.setAccessible(false);
			return mask;
		} catch (Throwable t) {
			return null;
		}
	}

	public void draw(final DrawCallback callback) {
		// Without a callback the views are drawn at once; otherwise the callback decides when the
		// masked drawing runs.
		if (callback == null) {
			for (View view : views) {
				drawMasked(canvas, filter, view);
				// re-collect mask regions as views can possibly be laid out on draw
				masks.addAll(collectMaskBounds(view));
			}
		} else {
			callback.draw(canvas, new DrawCallback() {
				@Override
				public void draw(Canvas canvas, DrawCallback next) {
					// The outer drawing step runs first, so the masked views are drawn on top of
					// it.
					if (next != null) {
						next.draw(canvas, null);
					}
					for (View view : views) {
						drawMasked(canvas, filter, view);
						// re-collect mask regions as views can possibly be laid out on draw
						masks.addAll(collectMaskBounds(view));
					}
				}
			});
		}
	}

	private static class RestoreBatch {
		public List<Restorer> restorers = new ArrayList<Restorer>();
	}
}
