/*
 * Moves an ad view out of its layout into a black, touch-absorbing layer over the window's content
 * view, either filling it (expand) or at a clamped rectangle (resize), and collapse puts it back.
 * Sizes and offsets come from query parameters read with ClickHandler.getQueryParameters.
 * addToExpandView leaves a transparent placeholder tagged with the ad's child index and margins,
 * and collapse finds it and the background again by two fixed view ids. In two-part mode, expand
 * builds a second web view that loads the URL parameter and swaps it for the VPAID layout inside
 * the ad's webViewLayout; collapse swaps them back and cleanUp releases it.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

/**
 * The class to be used for expanding the Rhythm video views to full screen
 */

public final class RhythmExpandView {
	/**
	 * Query string that expand reads width, height, x, y and URL from; resize parses its own url
	 * argument instead.
	 */
	private String url;
	RhythmVideoAdInternal rhythmVideoAdInternal = null;
	
	/**
	 * The constructor for this class
	 */
	public RhythmExpandView(String url,
			RhythmVideoAdInternal rhythmVideoAdInternal) {
			this.url = url;
			this.rhythmVideoAdInternal = rhythmVideoAdInternal;
	}
    
	

	/**
	 * Releases the resources held by the expanded views
	 */
	public final void cleanUp() {
		// Nulling the reference also makes collapse skip the two-part layout swap, since that swap
		// requires twoPartWebView to be non-null.
		Util.cleanWebView(twoPartWebView);
		twoPartWebView = null;
	}

	/**
	 * Moves the ad view into a black background layer on the content view,
	 * leaving a placeholder at its original position
	 */
	private void addToExpandView(
			FrameLayout.LayoutParams layoutParams, ViewGroup decorView) {
		if (rhythmVideoAdInternal != null) {
			FrameLayout placeholder = new FrameLayout(
					rhythmVideoAdInternal.getContext());
			// collapse looks this view up by a fixed id from the ad's root view, so each expand or
			// resize should be followed by collapse before the next one.
			placeholder.setId(ID_EXPAND_PLACEHOLDER);
			placeholder.setBackgroundColor(Color.TRANSPARENT);

			ViewGroup.LayoutParams currentLayoutParams = rhythmVideoAdInternal
					.getLayoutParams();
			ViewGroup parent = (ViewGroup) rhythmVideoAdInternal.getParent();

			// Linear search for the ad's position in its parent; if the ad is not found, index
			// ends at count and the placeholder is appended. A null parent throws here, and the
			// caller's catch block reports it.
			int index = 0, count = parent.getChildCount();

			for (; index < count; ++index)
				if (parent.getChildAt(index) == rhythmVideoAdInternal)
					break;

			// the placeholder remembers the index and margins for collapse()
			if (currentLayoutParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal
						.getLayoutParams();

				placeholder.setTag(new int[] { index,
						marginLayoutParams.leftMargin,
						marginLayoutParams.topMargin,
						marginLayoutParams.rightMargin,
						marginLayoutParams.bottomMargin });
			} else {
				placeholder.setTag(new int[] { index });
			}

			// Inserting first pushes the ad one slot down, so removing it leaves the placeholder
			// in the ad's old slot with the same layout params. Example: ad at index 2 of 4
			// children becomes index 3, is removed, and the placeholder stays at 2.
			parent.addView(placeholder, index, currentLayoutParams);
			parent.removeView(rhythmVideoAdInternal);

			FrameLayout backgroundLayout = new FrameLayout(
					rhythmVideoAdInternal.getContext());
			backgroundLayout.setId(ID_EXPAND_BACKGROUND);
			backgroundLayout.setBackgroundColor(Color.BLACK);
			// Returning true consumes every touch on the black layer, so views beneath it get no
			// input while the ad is expanded.
			backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});
			// The ad fills the background layer; the layer's own size and margins come from the
			// layoutParams argument (full size from expand, the clamped rectangle from resize).
			backgroundLayout.addView(rhythmVideoAdInternal,
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			RLog.d("layoutParams (" + layoutParams.width + ", "
					+ layoutParams.height + ") ");

			decorView.addView(backgroundLayout, layoutParams);
		}
	}

	/**
	 * Checks for the current screen width,height and parses the dimensions from
	 * the url fired by the javascript and frames the layoutparams
	 */
	protected final void expand() {
		// The whole body is inside one try, so a failure at any step is reported through
		// rhythmVideoAd (when set) instead of propagating.
		if (rhythmVideoAdInternal != null) {
			try {
				
				RhythmExpandViewDimensions dimensions;

					// Two-part mode is on unless Util.isNull reports the URL parameter as missing;
					// collapse later reads this flag to decide whether to swap layouts back.
					isTwoPart = !Util.isNull(ClickHandler
							.getQueryParameters(url, "URL"));
					ViewGroup decorView=getRootView();
					// Display density, used to scale the dip values from the url into pixels.
					float intensity = rhythmVideoAdInternal.getContext()
							.getResources().getDisplayMetrics().density;

					FrameLayout.LayoutParams layoutParams = null;
					FrameLayout.LayoutParams updatedParams = null;

					// Null when either width or height is missing from the url; the content view's
					// own size is then used instead.
					dimensions = RhythmExpandViewDimensions
							.fromUrl(url);

					if (dimensions == null) {
						// With no content view and no dimensions, layoutParams stays null and the
						// sizing and two-part steps below are skipped.
						if (decorView != null)
							layoutParams = new FrameLayout.LayoutParams(
									decorView.getWidth(),
									decorView.getHeight());

					} else {
						// The cast needs an Activity context; any other context throws
						// ClassCastException, which the catch below reports.
						int titleBarHeight = ((Activity) rhythmVideoAdInternal
								.getContext()).getWindow()
								.findViewById(android.R.id.content).getTop();

						// Shifts y up by the content view's top inside the window and floors it at
						// 0. Example: y=80 with a top of 50 gives 30; y=30 gives -20, clamped to
						// 0.
						dimensions.y = dimensions.y - titleBarHeight;
						if (dimensions.y < 0)
							dimensions.y = 0;

						// Dips to pixels by truncation. Example: 320x250 at density 2 gives
						// 640x500.
						layoutParams = new FrameLayout.LayoutParams(
								(int) (dimensions.width * intensity),
								(int) (dimensions.height * intensity));

						layoutParams.leftMargin = (int) (dimensions.x * intensity);
						layoutParams.topMargin = (int) (dimensions.y * intensity);

					}

					if (null != layoutParams) {
						// The result carries only the fitted width and height; the margins set
						// above are not copied into it.
						updatedParams = withinBounds(dimensions,
								layoutParams);
						rhythmVideoAdInternal.setExpandLayoutParams(updatedParams);
						int width = updatedParams.width;
						int height = updatedParams.height;

						if (isTwoPart && rhythmVideoAdInternal != null) {
							twoPartUrl = ClickHandler.getQueryParameters(url, "URL");
							// Any web view left from an earlier expand is released before the new
							// one is made.
							if (twoPartWebView != null) {
								Util.cleanWebView(twoPartWebView);
								twoPartWebView = null;
							}

							twoPartWebView = new RhythmWebView(rhythmVideoAdInternal.getContext(),rhythmVideoAdInternal);
	
							// AppWebViewClient returns false from shouldOverrideUrlLoading, so
							// links load inside this web view.
							twoPartWebView.setWebViewClient(new AppWebViewClient());
							twoPartWebView.setWebChromeClient(new WebChromeClient());
	
							// The same instance is set on both views because both get the fitted
							// size.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
							twoPartWebView.setLayoutParams(params);
							twoPartWebView.getLayout().setLayoutParams(params);

							// swap the VPAID layout for the two-part web view layout
							RelativeLayout twoPartLayout = twoPartWebView.getLayout();
							if (rhythmVideoAdInternal.rhythmVpaidAdView != null) {
								RelativeLayout vpaidLayout = rhythmVideoAdInternal.rhythmVpaidAdView.getLayout();
								if (vpaidLayout != null)
									rhythmVideoAdInternal.webViewLayout.removeView(vpaidLayout);
							}
							if (twoPartLayout != null)
								rhythmVideoAdInternal.webViewLayout.addView(twoPartLayout);
							// Loads only after the layout has been attached to webViewLayout.
							twoPartWebView.loadUrl(twoPartUrl);
						}
					}

					// The ad layer always fills the content view here; the computed size was only
					// handed to the ad through setExpandLayoutParams.
					if (decorView != null)
						addToExpandView(
								new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT),
								decorView);
						
				} catch (Exception e) {
					if(rhythmVideoAdInternal.rhythmVideoAd != null)
						rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		

	}
	
	/**
	 * Returns the content view of the window hosting the ad, or null
	 */
	final ViewGroup getRootView() {
		// Returns the android.R.id.content view under the ad's root; when the ad is not inside
		// such a hierarchy the result is null and expand and resize skip moving it.
		ViewGroup contentView = null;
		if (rhythmVideoAdInternal != null) {
			View rootView = rhythmVideoAdInternal.getRootView();
			if (rootView != null) {
				contentView = (ViewGroup) rootView.
						findViewById(android.R.id.content);
			}
		}
		return contentView;
	}
	

	/**
	 * Puts the ad view back at its original position with the given size
	 */
	 protected final void collapse(int width, int height) {
		 if (rhythmVideoAdInternal != null) {
				try {
					ViewGroup parent = null;
					ViewGroup decorView=getRootView();
					
					// Reverses the swap made in expand, putting the VPAID layout back where the
					// two-part layout was.
					if (isTwoPart && twoPartWebView != null && rhythmVideoAdInternal != null) {
						// swap the two-part web view layout back for the VPAID layout
						RelativeLayout twoPartLayout = twoPartWebView.getLayout();
						rhythmVideoAdInternal.webViewLayout.removeView(twoPartLayout);
						if (rhythmVideoAdInternal.rhythmVpaidAdView != null) {
							RelativeLayout vpaidLayout = rhythmVideoAdInternal.rhythmVpaidAdView.getLayout();
							if (vpaidLayout != null)
								rhythmVideoAdInternal.webViewLayout.addView(vpaidLayout);
						}
					}
					FrameLayout expandPlaceholder = null, backgroundLayout = null;
	
					// The ad's root view is searched because both the placeholder and the
					// background were added inside the same window hierarchy.
					Object currentView = rhythmVideoAdInternal.getRootView();
					
					if (currentView != null) {
	
						expandPlaceholder = (FrameLayout) ((View) currentView)
								.findViewById(ID_EXPAND_PLACEHOLDER);
						backgroundLayout = (FrameLayout) ((View) currentView)
								.findViewById(ID_EXPAND_BACKGROUND);
					}
	
					// The ad is detached from the background first, because addView below fails on
					// a view that still has a parent.
					if (backgroundLayout != null)
						backgroundLayout.removeView(rhythmVideoAdInternal);
	
					if (decorView != null)
						if (backgroundLayout != null)
							decorView
							.removeView(backgroundLayout);
	
					// addView with only an index keeps the child's existing params, so this width
					// and height survive the re-insert.
					ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(width, height);
					rhythmVideoAdInternal.setLayoutParams(newParams);
					// The expanded-state params are reset to fill parent, ready for a later
					// expand.
					rhythmVideoAdInternal.setDefaultLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
	
					if (expandPlaceholder != null)
						parent = (ViewGroup) expandPlaceholder.getParent();
	
					if (parent != null && expandPlaceholder != null) {
						// The tag holds five ints when margins were saved ({index, left, top,
						// right, bottom}) and one int otherwise; only the five-int form restores
						// margins.
						int[] data = (int[]) ((View) expandPlaceholder).getTag();
	
						if (data != null) {
							// Inserting at the saved index pushes the placeholder one slot down,
							// and it is removed just after, so the ad takes back its original
							// position.
							parent.addView(rhythmVideoAdInternal,data[0]);
							if (data.length > 4) {
								// The params are read after addView because the parent may replace
								// plain ViewGroup.LayoutParams with its own margin-capable type.
								if (rhythmVideoAdInternal.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
									ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal
											.getLayoutParams();
	
									if (layoutParams != null) {
										layoutParams.leftMargin = data[1];
										layoutParams.topMargin = data[2];
										layoutParams.rightMargin = data[3];
										layoutParams.bottomMargin = data[4];
									}
								}
							}
						}
	
						parent.removeView((View) expandPlaceholder);
						parent.invalidate();
	
					}
				} catch (Exception e) {
					if (rhythmVideoAdInternal.rhythmVideoAd != null)
						rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
		}
    }
	 
	 /**
		 * Resizes the ad to the width, height and offset given in the url
		 */
		public final void resize(Context context, String url) {
			try {
				// Each value stays 0 when its parameter is missing or not an integer, because
				// Integer.parseInt throws NumberFormatException on null too; the raw value is
				// reported.
				int width = 0,height = 0,offsetX = 0, offsetY = 0;
				ViewGroup decorView=getRootView();
				try {
					width = Integer.parseInt(ClickHandler.getQueryParameters(url, "width"));
				}catch (NumberFormatException e) {
					if (rhythmVideoAdInternal.rhythmVideoAd != null)
						rhythmVideoAdInternal.rhythmVideoAd.reportException(e,"width = "+ ClickHandler.getQueryParameters(url, "width"));
				}
					try {
						height = Integer.parseInt(ClickHandler.getQueryParameters(url,"height"));
					} catch (NumberFormatException e) {
						if (rhythmVideoAdInternal.rhythmVideoAd != null)
							rhythmVideoAdInternal.rhythmVideoAd.reportException(e,	"height = " +ClickHandler.getQueryParameters(url,"height"));
					}
					try {
						offsetX = Integer.parseInt(ClickHandler.getQueryParameters(url, "offsetX"));
					} catch (NumberFormatException e) {
						if (rhythmVideoAdInternal.rhythmVideoAd != null)
							rhythmVideoAdInternal.rhythmVideoAd.reportException(e,"offsetX = " + ClickHandler.getQueryParameters(url, "offsetX"));
					}
					try {
						offsetY = Integer.parseInt(ClickHandler.getQueryParameters(url, "offsetY"));
					} catch (NumberFormatException e) {
						if (rhythmVideoAdInternal.rhythmVideoAd != null)
							rhythmVideoAdInternal.rhythmVideoAd.reportException(e,"offsetY = " + ClickHandler.getQueryParameters(url, "offsetY"));
					}
		
				if (rhythmVideoAdInternal != null) {
					try {
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
						// The metrics object is built fresh on each call, so the rectangles
						// describe the layout as it is now.
						mScreenMetrics = new MraidScreenMetrics(context,dm.density);
		
						mScreenMetrics.setScreenSize(dm.widthPixels,dm.heightPixels);
		
						RLog.d("displayMetrics (" + dm.widthPixels + ", "+ dm.heightPixels + ") ");
		
						int[] coordinates = new int[2];
						ViewGroup barrierView = null;
						// The content view's on-screen bounds become the containing rectangle;
						// when it is null that rectangle stays empty (0,0,0,0).
						if (null != decorView) {
							barrierView = decorView;
						} 
		
						if (barrierView != null) {
		
							barrierView.getLocationOnScreen(coordinates);
		
		
							mScreenMetrics
							.setRootViewPosition(coordinates[0],coordinates[1], barrierView.getWidth(),barrierView.getHeight());
						}
		
						// Default and current ad positions are both taken from the ad's present
						// location on screen.
						rhythmVideoAdInternal.getLocationOnScreen(coordinates);
		
		
						mScreenMetrics.setDefaultAdPosition(coordinates[0],coordinates[1], rhythmVideoAdInternal.getWidth(),
								rhythmVideoAdInternal.getHeight());
						rhythmVideoAdInternal.getLocationOnScreen(coordinates);
						mScreenMetrics.setCurrentAdPosition(coordinates[0],coordinates[1], rhythmVideoAdInternal.getWidth(),
								rhythmVideoAdInternal.getHeight());
		
					} catch (Exception e) {
						if (rhythmVideoAdInternal.rhythmVideoAd != null)
							rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
					}
				}
		
			
				
				// Rounded dip-to-pixel conversion. Example: 100 dips at density 1.5 gives 150.5,
				// truncated to 150.
				int targetWidth = dipsToIntPixels(width, context);
				int targetHeight = dipsToIntPixels(height, context);
				int targetX = dipsToIntPixels(offsetX, context);
				int targetY = dipsToIntPixels(offsetY,context);
				
				
				RLog.d("resize width,height,offsetX,offsetY (" + targetWidth	+ ", " + targetHeight 
						+ ", " + targetX + ", " + targetY+ ") ");
				
				
				// The offset is measured from the ad's current top-left corner, not from the
				// screen or the content view.
				int targetLeft = mScreenMetrics.getDefaultAdRect().left + targetX;
				int targetTop = mScreenMetrics.getDefaultAdRect().top + targetY;	

				RLog.d("mScreenMetrics left,top (" + mScreenMetrics.getDefaultAdRect().left + ", "
						+ mScreenMetrics.getDefaultAdRect().top + ") ");
			
					Rect containingRect = mScreenMetrics.getRootViewRect();
					Rect resizeRect = new Rect(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
					
					RLog.d("margin rect left,top,right,bottom (" + targetLeft + ", "
							+ targetTop + ", "
							+ targetLeft + targetWidth + ", "+ targetTop+ targetHeight+ ") ");
			
					// An oversized request is only logged; the rectangle is still clamped below
					if (resizeRect.width() > containingRect.width()
							|| resizeRect.height() > containingRect.height()) {
			      
						RLog.d("resizeProperties specified a size (" + width + ", " +
								height + ") and offset (" + offsetX + ", " +
								offsetY + ") that doesn't allow the ad to appear within the " +
								"max allowed size (" + mScreenMetrics.getRootViewRectDips().width() + ", " + mScreenMetrics.getRootViewRectDips().height() + ")");
			      
					}
			      
					// Slides the rectangle so it lies inside the containing rectangle without
					// changing its size. Example: containing 0..1080, left 900, width 400 gives
					// max 680, so newX=680. If the rectangle is wider than the container, max
					// falls below min and the result is min.
					int newX = clampInt(containingRect.left, resizeRect.left, containingRect.right - resizeRect.width());
					int newY = clampInt(containingRect.top, resizeRect.top, containingRect.bottom - resizeRect.height());
			      
					resizeRect.offsetTo(newX, newY);
			    
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(resizeRect.width(), resizeRect.height());
		
					// Margins are relative to the content view, because addToExpandView places the
					// background layer inside it.
					params.leftMargin = resizeRect.left-mScreenMetrics.getRootViewRect().left;
					params.topMargin = resizeRect.top-mScreenMetrics.getRootViewRect().top;
					
					if (rhythmVideoAdInternal != null) {
						rhythmVideoAdInternal.setDisplayStateProperties(params);
					}
			    
					// Without a content view the ad is not moved; only its display-state params
					// are updated.
					if (decorView != null)
						addToExpandView(params,decorView);
			} catch (Exception e) {
				if (rhythmVideoAdInternal.rhythmVideoAd != null)
					rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
			}
		}

	private static int clampInt(int min, int target, int max) {
		// Returns min whenever max < min, because the outer Math.max is applied last.
		return Math.max(min, Math.min(target, max));
	}

	private static int dipsToIntPixels(float dips, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative values.
		// Example: 33 dips at 0.75 gives 25.25, so 25.
		return (int) (dips * density + 0.5f);
	}

	
    /**
     * Scales the requested size down so that the ad fits on the screen
     * @param dimensions The object which contains the dimensions information for the ad
     * @param layoutParams The object which has  information of height,width,leftmargin,topmargin
     * @return layout params with the fitted width and height
     */
	private FrameLayout.LayoutParams withinBounds(
			RhythmExpandViewDimensions dimensions, FrameLayout.LayoutParams layoutParams) {
		// Without an ad, a 0x0 size is returned.
		if(rhythmVideoAdInternal != null)
		{
			float density = rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
			Display display = ((WindowManager) rhythmVideoAdInternal.getContext()
					.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	
			Point point = new Point();
			display.getSize(point);
			int maxX = point.x, maxY = point.y;
	
			Rect rect = new Rect();
			Window window = ((Activity) rhythmVideoAdInternal.getContext())
					.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int titleBarHeight = window.findViewById(android.R.id.content)
					.getTop();
	
			// The title bar height is subtracted from the maximum height only when density is
			// exactly 1.
			if (density == 1) {
				maxY = maxY - titleBarHeight;
			}
	
			int width = layoutParams.width;
			int height = layoutParams.height;
			int padX = 0;
			int padY = 0;
	
			if (dimensions != null) {
				padX = (int) (dimensions.x * density);
				padY = (int) (dimensions.y * density);
			}
	
			RLog.d("Max " + maxX + ":" + maxY + " Curr " + width + ":"
					+ height);
			int count = 0;
			// Scales to fit while keeping the aspect ratio, at most two passes. Example: 2000x1000
			// on a 1080x1920 display: ratio 0.5, shrinkVertical 460, shrinkHorizontal -460, so
			// width becomes 1080 and height 540, and the loop stops.
			while (width > maxX || height > maxY) {
				float intensity = (float) height / width;
				int shrinkVertical = (int) ((width - maxX) * intensity);
				int shrinkHorizontal = (int) ((height - maxY) * intensity);
	
				if (shrinkVertical > shrinkHorizontal) {
					width = maxX;
					height = (int) (maxX * intensity);
				} else {
					height = maxY;
					width = (int) (maxY / intensity);
				}
	
				count++;
	
				if (count == 2)
					break;
			}
	
			// padX and padY are only logged; the returned params carry just width and height.
			if (width + padX > maxX)
				padX = 0;
	
			if (height + padY > maxY)
				padY = 0;
	
			RLog.d("Width:" + width + " Height:" + height + " Xpad:"
					+ padX + " Ypad:" + padY);
	
			layoutParams = new FrameLayout.LayoutParams(width, height);
		}
		
		else
		{
			layoutParams = new FrameLayout.LayoutParams(0,0);
		}
		return layoutParams;
	}

    
	private static final class RhythmExpandViewDimensions {
		public int height;
		public int width;
		public int x;
		public int y;

		public RhythmExpandViewDimensions() {
		}

		/**
		 * Returns null unless both width and height are present; a value that fails to parse is
		 * logged and left at 0.
		 */
		protected static RhythmExpandViewDimensions fromUrl(
				String url) {
			RhythmExpandViewDimensions dimensions = null;
			if (ClickHandler.getQueryParameters(url, "width") != null
					&& ClickHandler.getQueryParameters(url,
							"height") != null) {
				dimensions = new RhythmExpandViewDimensions();

				try {
					dimensions.width = Integer.parseInt(ClickHandler
							.getQueryParameters(url, "width"));
				} catch (NumberFormatException e) {
					RLog.d("Exception width " + e);
				}
				try {
					dimensions.height = Integer.parseInt(ClickHandler
							.getQueryParameters(url, "height"));
				} catch (NumberFormatException e) {
					RLog.d("Exception height " + e);
				}

				// x and y are read only when both are present; otherwise both are 0.
				if (ClickHandler.getQueryParameters(url, "x") != null
						&& ClickHandler.getQueryParameters(url, "y") != null) {
					try {
						dimensions.x = Integer.parseInt(ClickHandler
								.getQueryParameters(url, "x"));
					} catch (NumberFormatException e) {
						RLog.d("Exception x " + e);
					}
					try {
						dimensions.y = Integer.parseInt(ClickHandler
								.getQueryParameters(url, "y"));
					} catch (NumberFormatException e) {
						RLog.d("Exception y " + e);
					}
				} else {
					dimensions.x = 0;
					dimensions.y = 0;
				}
			}

			return dimensions;

		}
	}
	
	/**
	 * Web view client for the two-part web view: it logs page events and, by returning false, lets
	 * every navigation load in place.
	 */
	private final class AppWebViewClient extends WebViewClient {
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap icon) {
			RLog.d("=================expanded onPageStarted ==" + url);
			
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			RLog.d("=================expanded shouldOverrideUrlLoading ==" + url);
			
			return false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			RLog.d("=================expanded onPageFinished ==" + url);
			
		}
	}
	

	/**
	 * Set by expand and read by collapse to decide whether the two-part layout must be swapped
	 * back out.
	 */
	private boolean isTwoPart = false;
	private String twoPartUrl = "";
	/**
	 * Created in resize and read right after it to place the resized rectangle.
	 */
	private MraidScreenMetrics mScreenMetrics;
	private RhythmWebView twoPartWebView = null;
	/**
	 * Fixed ids shared by addToExpandView, which assigns them, and collapse, which looks them up.
	 */
	private final int ID_EXPAND_PLACEHOLDER = 5000;
	private final int ID_EXPAND_BACKGROUND = 5010;

	/**
	 * Holds screen, content-view and ad rectangles in pixels, and keeps a dip copy of each; every
	 * setter updates both.
	 */
	final class MraidScreenMetrics {
		final Rect mScreenRect;
		final Rect mScreenRectDips;
		final Rect mRootViewRect;
		final Rect mRootViewRectDips;
		final Rect mCurrentAdRect;
		final Rect mCurrentAdRectDips;
		final Rect mDefaultAdRect;
		final Rect mDefaultAdRectDips;

		private final float mDensity;
		private final Context mContext;

		MraidScreenMetrics(Context context, float density) {
			mContext = context.getApplicationContext();
			mDensity = density;
			mScreenRect = new Rect();
			mScreenRectDips = new Rect();
			
			mRootViewRect = new Rect();
			mRootViewRectDips = new Rect();
			mCurrentAdRect = new Rect();
			mCurrentAdRectDips = new Rect();
			mDefaultAdRect = new Rect();
			mDefaultAdRectDips = new Rect();
		}

		Rect getDefaultAdRect() {
			return mDefaultAdRect;
		}

		Rect getRootViewRect() {
			return mRootViewRect;
		}

		Rect getRootViewRectDips() {
			return mRootViewRectDips;
		}

		void setScreenSize(int width, int height) {
			mScreenRect.set(0, 0, width, height);
			convertToDips(mScreenRect, mScreenRectDips);
		}

		void setRootViewPosition(int left, int top, int width, int height) {
			mRootViewRect.set(left, top, left + width, top + height);
			convertToDips(mRootViewRect, mRootViewRectDips);
		}

		void setDefaultAdPosition(int left, int top, int width, int height) {
			mDefaultAdRect.set(left, top, left + width, top + height);
			convertToDips(mDefaultAdRect, mDefaultAdRectDips);
		}

		void setCurrentAdPosition(int left, int top, int width, int height) {
			mCurrentAdRect.set(left, top, left + width, top + height);
			convertToDips(mCurrentAdRect, mCurrentAdRectDips);
		}

		/**
		 * Divides by the density of the application context's display metrics and rounds to the
		 * nearest dip. Example: 150 px at density 1.5 gives 100.5, truncated to 100.
		 */
		final void convertToDips(Rect pixelRect, Rect dipsRect) {
			int left = (int) (pixelRect.left / mContext.getResources()
					.getDisplayMetrics().density + 0.5f);
			int top = (int) (pixelRect.top / mContext.getResources()
					.getDisplayMetrics().density + 0.5f);
			int right = (int) (pixelRect.right / mContext.getResources()
					.getDisplayMetrics().density + 0.5f);
			int bottom = (int) (pixelRect.bottom / mContext.getResources()
					.getDisplayMetrics().density + 0.5f);
			dipsRect.set(left, top, right, bottom);
		}
	}

}
