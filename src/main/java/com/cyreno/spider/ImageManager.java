/*
 * Loads and holds the table graphics for the Spider game: card backs, empty-pile spot images and
 * the background drawable. Each is sized from card dimensions that the constructor fetches once
 * from Spider.appInstance for portrait and landscape. Bundled assets are looked up by drawable
 * name and rendered onto bitmaps of exact card size. Custom card backs and backgrounds are read
 * from the app's files directory and fall back to built-in defaults when they can't be loaded. The
 * context and card sizes are static, so the static helpers work only after a constructor has run,
 * and each new instance replaces them for all callers.
 */
package com.cyreno.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageManager {
	// Background types
	public static final int GREEN = 0;
	public static final int BLUE = 1;
	public static final int WOOD = 2;
	/**
	 * Selects the user's own image in setBackground; the other values here are bundled drawables,
	 * and values not handled there draw green felt.
	 */
	public static final int CUSTOM = 3;
	public static final int BG_SUMMER = 4;
	public static final int BG_SPORTS = 5;
	public static final int BG_FALL = 6;
	public static final int BG_HALLOWEEN = 7;
	public static final int BG_WINTER = 8;
	public static final int BG_VALENTINES = 9;
	public static final int BG_NEW_YEARS = 10;
	public static final int BG_SPRING = 11;
	public static final int BG_RAIN = 12;
	
	// Card backs
	public static final int CB_DEFAULT = 0;
	public static final int CB_SPIDER = 1;
	/**
	 * Sits outside the 0..40 range of bundled backs; setCardBacks treats it as a request for the
	 * file customCB.png and swaps it for CB_SPIDER when that can't be loaded.
	 */
	public static final int CB_CUSTOM = 999;
	public static final int CB_BLUE_PAT_2 = 2;
	public static final int CB_BROWN_PAT = 3;
	public static final int CB_BRYCE = 4;
	public static final int CB_CAT_1 = 5;
	public static final int CB_CAT_2 = 6;
	public static final int CB_DOG_1 = 7;
	public static final int CB_DOG_2 = 8;
	public static final int CB_COLORS = 9;
	public static final int CB_DEF = 10;
	public static final int CB_FLEUR = 11;
	public static final int CB_FLOWER = 12;
	public static final int CB_FLOWERPOWER = 13;
	public static final int CB_FRUIT = 14;
	public static final int CB_GRAY_PAT = 15;
	public static final int CB_GRAY_PAT_2 = 16;
	public static final int CB_GREEN_PAT = 17;
	public static final int CB_MOUNT = 18;
	public static final int CB_MOUNT_2 = 19;
	public static final int CB_PERSIAN = 20;
	public static final int CB_PERSIAN_2 = 21;
	public static final int CB_PERSIAN_3 = 22;
	public static final int CB_PERSIAN_4 = 23;
	public static final int CB_PSYCH = 24;
	public static final int CB_PSYCH_2 = 25;
	public static final int CB_PSYCH_3 = 26;
	public static final int CB_RED_PAT = 27;
	public static final int CB_RED_PAT_2 = 28;
	public static final int CB_SHELLS = 29;
	public static final int CB_TREE = 30;
	public static final int CB_BLUE_PAT = 31;
	public static final int CB_SUMMER = 32;
	public static final int CB_SPORTS = 33;
	public static final int CB_FALL = 34;
	public static final int CB_HALLOWEEN = 35;
	public static final int CB_WINTER = 36;
	public static final int CB_VALENTINES = 37;
	public static final int CB_NEW_YEARS = 38;
	public static final int CB_SPRING = 39;
	public static final int CB_RAIN = 40;

	// Card fronts
	public static final int CF_CUSTOM = 1000;

	/**
	 * Current table background, replaced by setBackground and setBackgroundDrawable and returned
	 * by getBackground.
	 */
	private Drawable background;

	// card fronts (52 card)
	public static Bitmap[] cardFront;
	/**
	 * Static, so each new ImageManager swaps in fresh arrays of 52 empty slots shared by every
	 * caller; getCardFront reads only cardFront, in suit-major order.
	 */
	public static Bitmap[] cardFrontLandscape;
	public static Bitmap[] cardFrontPortrait;
	/**
	 * Card back at each orientation's card size, written by setCardBacks and setCardBackBitmap and
	 * restored after getTempCardBack builds a preview.
	 */
	private Bitmap cardBackLandscape;
	private Bitmap cardBackPortrait;

	/**
	 * Built only at landscape card size, as is stockSpot; getSpot returns both of them in either
	 * orientation.
	 */
	private Bitmap foundationSpot;

	// Spot types
	public final int FOUNDATIONSPOT = 1;
	/**
	 * Spot type codes for getSpot; they are instance fields, so callers need an ImageManager to
	 * reach them.
	 */
	public final int TABLEAUSPOT = 2;
	public final int STOCKSPOT = 3;

	/**
	 * True after setBackground installs a custom image, false after it picks or falls back to a
	 * bundled drawable.
	 */
	private boolean customBackground;

	/**
	 * Set once per construction from Spider.appInstance; they size every bitmap made by
	 * bitmapFromName and bitmapFromFile and choose the card back file suffix.
	 */
	private static int cardWPortrait;
	private static int cardWLandscape;
	private static int cardHPortrait;
	private static int cardHLandscape;

	/**
	 * Suit codes run 1 to 4 so getCardFront can subtract one to reach a zero-based block of 13
	 * cards.
	 */
	public static final int SPADES = 1;
	public static final int DIAMONDS = 2;
	public static final int CLUBS = 3;
	public static final int HEARTS = 4;

	private Bitmap stockSpot;
	private Bitmap tableauSpotLandscape;
	private Bitmap tableauSpotPortrait;

	/**
	 * Static so the static bitmap helpers can reach resources; it holds the context from the most
	 * recent construction.
	 */
	private static Context context;

	/**
	 * Card sizes must be stored before any bitmap is built, because bitmapFromName sizes its
	 * output from them; the background and card backs are loaded last for the same reason.
	 */
	public ImageManager(Context ctx, int tempSpadeVar, int tempHeartVar, int tempBackground, int tempCardBack) {
		super();

		context = ctx;

		cardFront = new Bitmap[52];

		// The card sizes that might be used
		int[] wh = Spider.appInstance.determineCardSizePortrait();
		cardWPortrait = wh[0];
		cardHPortrait = wh[1];
		wh = Spider.appInstance.determineCardSizeLandscape();
		cardWLandscape = wh[0];
		cardHLandscape = wh[1];

		// The bitmaps that will be used at portrait and landscape resolution
		cardFrontLandscape = new Bitmap[52];
		cardFrontPortrait =  new Bitmap[52];

		// The spots that will be used
		if (cardWPortrait > 100) {
			tableauSpotPortrait = bitmapFromName("tableaux", false);
		} else {
			tableauSpotPortrait = bitmapFromName("tableau", false);
		}

		if (cardWLandscape > 100) {
			foundationSpot = bitmapFromName("foundationx", true);
			tableauSpotLandscape = bitmapFromName("tableaux", true);				
			stockSpot = bitmapFromName("stockx", true);				
		} else {
			foundationSpot = bitmapFromName("foundation", true);
			tableauSpotLandscape = bitmapFromName("tableau", true);				
			stockSpot = bitmapFromName("stock", true);				
		}

		// Portrait card dimensions go in as width and height; setBackground uses them only on the
		// custom path, to choose which custom PNG to try first and to bound the custom.jpeg
		// sampling.
		setBackground(tempBackground, cardWPortrait, cardHPortrait);
		setCardBacks(tempCardBack);
	}

	/**
	 * Cards are stored suit by suit, 13 each: suits 1 to 4 and numbers 1 to 13 map to 0..51, e.g.
	 * HEARTS (4) with number 1 gives (3*13)+0 = 39; values outside those ranges throw
	 * ArrayIndexOutOfBoundsException or land on another card.
	 */
	public Bitmap getCardFront(int suit, int number) {
		return cardFront[((suit - 1) * 13) + (number - 1)];
	}

	/**
	 * Loads both orientations of the chosen back into the card back fields. A custom back that
	 * fails at either size, including a file that can't be decoded so scaling throws, becomes
	 * CB_SPIDER so the bundled lookup below runs instead.
	 */
	public void setCardBacks(int value) {
		// Custom
		if (value == CB_CUSTOM) {
			String filepath = context.getFilesDir() + "/customCB.png";
			try {
				// Portrait
				Bitmap cardBackPortrait = bitmapFromFile(filepath, false);
				// Landscape
				Bitmap cardBackLandscape = bitmapFromFile(filepath, true);

				// Both orientations must exist
				if ((cardBackLandscape == null) || (cardBackPortrait == null)) {
					// Use default card back
					value = CB_SPIDER;
				} else {
					// The fields are set only after both sizes succeed, so a half-loaded custom
					// back never replaces the current pair.
					this.cardBackLandscape = cardBackLandscape;
					this.cardBackPortrait = cardBackPortrait;
				}
			} catch (Throwable e) {
				// Use default card back
				value = CB_SPIDER;
			}
		}

		// The asset name is built as cardback plus theme plus size suffix; CB_SPIDER and unknown
		// values keep the bare prefix, e.g. CB_CAT_1 at a 70-pixel width on a smaller screen gives
		// cardbackcat12x.
		String pathname = "cardback";
		// If it was not a custom card back
		if (value != CB_CUSTOM) {
			// Get the card back filename pathname
			switch (value) {
			case CB_SPIDER:
				// Default
				break;
			case CB_BLUE_PAT:
				pathname += "bluediamonds";
				break;
			case CB_BLUE_PAT_2:
				pathname += "bluepattern";
				break;
			case CB_BROWN_PAT:
				pathname += "brownpattern";
				break;
			case CB_GRAY_PAT:
				pathname += "graypattern1";
				break;
			case CB_GRAY_PAT_2:
				pathname += "graypattern2";
				break;
			case CB_GREEN_PAT:
				pathname += "greenpattern";
				break;
			case CB_RED_PAT:
				pathname += "redpattern";
				break;
			case CB_RED_PAT_2:
				pathname += "redpattern2";
				break;
			case CB_COLORS:
				pathname += "colors";
				break;
			case CB_SHELLS:
				pathname += "seashells";
				break;
			case CB_TREE:
				pathname += "tree1";
				break;
			case CB_DEF:
				pathname += "default";
				break;
			case CB_PERSIAN:
				pathname += "persian1";
				break;
			case CB_PERSIAN_2:
				pathname += "persian2";
				break;
			case CB_PERSIAN_3:
				pathname += "persian3";
				break;
			case CB_PERSIAN_4:
				pathname += "persian4";
				break;
			case CB_DOG_1:
				pathname += "dog1";
				break;
			case CB_DOG_2:
				pathname += "dog2";
				break;
			case CB_BRYCE:
				pathname += "bryce";
				break;
			case CB_PSYCH:
				pathname += "psychedelic1";
				break;
			case CB_PSYCH_2:
				pathname += "psychedelic2";
				break;
			case CB_PSYCH_3:
				pathname += "psychedelic3";
				break;
			case CB_MOUNT:
				pathname += "mountain1";
				break;
			case CB_MOUNT_2:
				pathname += "mountain2";
				break;
			case CB_CAT_1:
				pathname += "cat1";
				break;
			case CB_CAT_2:
				pathname += "cat2";
				break;
			case CB_FLOWER:
				pathname += "flower";
				break;
			case CB_FLOWERPOWER:
				pathname += "flowerpower";
				break;
			case CB_FLEUR:
				pathname += "fleurdelis";
				break;
			case CB_FRUIT:
				pathname += "fruit";
				break;
			case CB_RAIN:
				pathname += "rain";
				break;
			case CB_NEW_YEARS:
				pathname += "newyears";
				break;
			case CB_SPRING:
				pathname += "spring";
				break;
			case CB_SUMMER:
				pathname += "summer";
				break;
			case CB_SPORTS:
				pathname += "sports";
				break;
			case CB_FALL:
				pathname += "fall";
				break;
			case CB_HALLOWEEN:
				pathname += "halloween";
				break;
			case CB_VALENTINES:
				pathname += "valentinesday";
				break;
			case CB_WINTER:
				pathname += "winter";
				break;
			default:
				break;
			}
			// Each orientation takes its suffix from its own card width, so portrait and landscape
			// may load different asset sizes.
			String pathnamePortrait = pathname + getCardBackExtension(cardWPortrait);
			String pathnameLandscape = pathname + getCardBackExtension(cardWLandscape);

			// A missing themed asset makes bitmapFromName throw, and then both fields are reloaded
			// from the plain cardback drawable.
			try {
				cardBackLandscape = bitmapFromName(pathnameLandscape, true);
				cardBackPortrait = bitmapFromName(pathnamePortrait,false);
			} catch (Throwable t) {
				cardBackLandscape = bitmapFromName("cardback", true);
				cardBackPortrait = bitmapFromName("cardback", false);
			}
		}
	}

	// When a temporary card back is being used, set both sets of Bitmaps
	public void setCardBackBitmap(Bitmap cBL, Bitmap cBP) {
		// Argument order is landscape then portrait, the reverse of the array getTempCardBack
		// returns.
		cardBackLandscape = cBL;
		cardBackPortrait = cBP;
	}

	/**
	 * Maps a card width to a file suffix: 104 when the width is at least 104 or the screen is
	 * large, 2x from 65, 72 above 31, and none otherwise; e.g. width 50 gives 72, and width 31 on
	 * a smaller screen gives an empty suffix.
	 */
	private String getCardBackExtension(int width) {
		String extension = "";

		// Wide cards or high resolution screens use the largest card backs
		if (width >= 104 || useHighResCardBacks()) {
			extension = "104";
		} else if (width >= 65) {
			extension = "2x";
		} else if (width > 31) {
			extension = "72";
		}

		return extension;
	}

	// Low resolution card backs are used on some higher resolution devices
	// The advantage is a smaller footprint on lesser capable devices
	private boolean useHighResCardBacks() {
		boolean highResolutionCardBacks = false;

		// Holds for screens at least 950 wide and 500 high, or at least 920 high, read from
		// Spider.width and Spider.height; e.g. 1280x720 qualifies on the first test.
		if (((Spider.width >= 950) && (Spider.height >= 500)) 
				|| ((Spider.height >= 920) && (Spider.height >= 500))) {
			highResolutionCardBacks = true;
		}
		
		return highResolutionCardBacks;
	}

	/**
	 * Decodes a file from the app's private files directory; a missing file or any failure yields
	 * null, and an out-of-memory first attempt is retried at half width and height, a quarter of
	 * the pixels.
	 */
	private Bitmap loadBitmapFromFileStream(String filename) {
		Bitmap image = null;
		try {
			File imgFile = context.getFileStreamPath(filename);
			if(imgFile.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());
					image = bitmap;
				} 
				catch(OutOfMemoryError e) {
					Log.d("ImageManager", "loadBitmapFromFileStream(): ", e);
	            	// Scale the bitmap
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					image = BitmapFactory.decodeFile(imgFile.getPath(), options);
				}
			}
		} catch (Throwable t) {
			image = null;
			Log.d("ImageManager", "loadBitmapFromFileStream(): ", t);
		}
		return image;
	}

	@SuppressWarnings("deprecation")
	public void setBackground(int bgValue, int width, int height) {
		boolean img = false;

		// Custom background
		if (bgValue == CUSTOM) {
			Bitmap selectedImage = null;

			// Default to treat as landscape
			String filename = "custom_landscape.png";
			boolean treatAsLandscape = true;

			// Test the orientation
			if (width > height) {
				treatAsLandscape = true;
			} else {
				treatAsLandscape = false;
			}

			// If treating as landscape
			if (treatAsLandscape) {
				filename = "custom_landscape.png";
			} else {
				filename = "custom_portrait.png";
			}

			// Try to get to preferred image
			selectedImage = loadBitmapFromFileStream(filename);
			if (selectedImage != null) {
				img = true;
			}

			// Load the same background image for the other orientation
			if (!img) {
				// Try again with opposite orientation

				// If currently treating as landscape
				if (treatAsLandscape) {
					filename = "custom_portrait.png";
				} else {
					filename = "custom_landscape.png";
				}

				selectedImage = loadBitmapFromFileStream(filename);
				if (selectedImage != null) {
					img = true;
				}
			}
			
			// If the images did not load, set the size of the background image based on the orientation
			if (!img) {
				try {
					String filepath = context.getFilesDir() + "/custom.jpeg";
					selectedImage = scaleBitmap(filepath, width, height);
					selectedImage = orientBitmap(selectedImage, filepath);
					if (selectedImage != null) {
						img = true;
					}
				} catch (Throwable t) {
					// Image not found
					Log.d("ImageManager", "setBackground(): ", t);
				}
			}

			// Fall back to a default if unable to use custom image
			if (!img) {
				bgValue = GREEN;
			} else {
				try {
					// This BitmapDrawable constructor and getDrawable(int) below are the
					// deprecated calls that the method-level suppression covers.
					background = new BitmapDrawable(selectedImage); 
					customBackground = true;
				} catch (Throwable t) {
					Log.d("ImageManager", "setBackground(): ", t);
					bgValue = GREEN;
				}
			}
		}

		if (bgValue != CUSTOM) {
			customBackground = false;

			// Choose the appropriate bitmap for the background
			int id = 0;
			// Seasonal themes load their 1600 drawables, and any value not listed, including one
			// left over from the custom path, falls to green felt.
			switch (bgValue) {
			case BG_SUMMER:
				id = context.getResources().getIdentifier("drawable/background_summer_1600", null, context.getPackageName());
				break;
			case BG_SPRING:
				id = context.getResources().getIdentifier("drawable/background_spring_1600", null, context.getPackageName());
				break;
			case BG_SPORTS:
				id = context.getResources().getIdentifier("drawable/background_sports_1600", null, context.getPackageName());
				break;
			case BG_FALL:
				id = context.getResources().getIdentifier("drawable/background_fall_1600", null, context.getPackageName());
				break;
			case BG_HALLOWEEN:
				id = context.getResources().getIdentifier("drawable/background_halloween_1600", null, context.getPackageName());
				break;
			case BG_WINTER:
				id = context.getResources().getIdentifier("drawable/background_winter_1600", null, context.getPackageName());
				break;
			case BG_VALENTINES:
				id = context.getResources().getIdentifier("drawable/background_valentinesday_1600", null, context.getPackageName());
				break;
			case BG_NEW_YEARS:
				id = context.getResources().getIdentifier("drawable/background_newyears_1600", null, context.getPackageName());
				break;
			case BG_RAIN:
				id = context.getResources().getIdentifier("drawable/background_rain_1600", null, context.getPackageName());
				break;
			case GREEN:
				id = context.getResources().getIdentifier("drawable/greenfelt", null, context.getPackageName());
				break;
			case BLUE:
				id = context.getResources().getIdentifier("drawable/blue", null, context.getPackageName());
				break;
			case WOOD:
				id = context.getResources().getIdentifier("drawable/wood", null, context.getPackageName());
				break;
			default:
				id = context.getResources().getIdentifier("drawable/greenfelt", null, context.getPackageName());
				break;
			}

			// Set the background
			background = context.getResources().getDrawable(id);
		}
	}

	public void setBackgroundDrawable(Drawable bg) {
		background = bg;
	}

	public int getCardW(boolean landscape) {
		if(landscape) {
			return cardWLandscape;
		} else {
			return cardWPortrait;
		}
	}

	public int getCardH(boolean landscape) {
		if(landscape) {
			return cardHLandscape;
		} else {
			return cardHPortrait;
		}
	}

	/**
	 * Picks a power-of-two inSampleSize by comparing the source's long side with the matching
	 * target dimension and halving while half of it still reaches the target. E.g. a 4000x3000
	 * file for 1080x1920 is landscape: 2000 >= 1080 gives scale 2, then 1000 < 1080 stops,
	 * decoding about 2000x1500.
	 */
	private Bitmap scaleBitmap(String filepath, int width, int height) throws FileNotFoundException {
		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without allocating pixels; if the file can't be read
		// the sizes come back as -1, the loop stops on its first pass for a positive target, and
		// the final decode returns null.
		BitmapFactory.decodeFile(filepath,o);

		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		boolean landscape;

		int scale = 1;
		while(true) {
			// Test the orientation
			if (width_tmp > height_tmp) {
				landscape = true;
			} else {
				landscape = false;
			}

			// If need to reduce further
			if (landscape) {
				// Landscape
				if (width_tmp / 2 < width) {
					break;
				}
			} else {
				// Portrait
				if (height_tmp / 2 < height) {
					break;
				}
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(filepath, o2);
	}

	/**
	 * A normal or unknown tag, a null argument or any failure returns the input unchanged, so
	 * callers may get back the same object they passed.
	 */
	public static Bitmap orientBitmap(Bitmap bitmap, String bmFilepath) {
		Bitmap orientedBitmap = bitmap;
		try {
			if (bitmap != null && bmFilepath != null) {
				int orientation = new ExifInterface(bmFilepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				if(orientation != ExifInterface.ORIENTATION_NORMAL) {
					final Matrix matrix = new Matrix();
		
					switch(orientation) {
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.postScale(-1.0f, 1.0f);
						break;
					// Rotating 180 degrees and then mirroring horizontally equals a vertical flip.
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.postRotate(180.0f);
						matrix.postScale(-1.0f, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90.0f);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180.0f);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270.0f);
						break;
					// Transpose and transverse are each built as a rotation followed by a
					// horizontal mirror.
					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.postRotate(90.0f);
						matrix.postScale(-1.0f, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.postRotate(270.0f);
						matrix.postScale(-1.0f, 1);
						break;
					default:
						// Unknown orientation, leave the bitmap as it is
						return bitmap;
					}

					// Filtering smooths the resampled pixels; for the 90 and 270 degree cases the
					// copy comes out with width and height swapped.
					orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
		} catch (Throwable e) {
			// Eat it
		}

		return orientedBitmap;
	}

	/**
	 * Decodes the file at full size and stretches it to the orientation's card size without
	 * filtering; if the file can't be decoded, the null image makes createScaledBitmap throw,
	 * which setCardBacks catches.
	 */
	private Bitmap bitmapFromFile(String filepath, boolean landscape) {
		Bitmap image = BitmapFactory.decodeFile(filepath);

		Bitmap bmp;

		if (landscape) {
			bmp = Bitmap.createScaledBitmap(image, cardWLandscape, cardHLandscape, false);
		} else {
			bmp = Bitmap.createScaledBitmap(image, cardWPortrait, cardHPortrait, false);
		}

		return bmp;
	}

	/**
	 * Renders a named drawable onto a new ARGB_8888 bitmap of exact card size, stretching it to
	 * fit, so spots and backs always match the current card dimensions. A missing name gives id 0,
	 * and getDrawable throws before the null check is reached; setCardBacks relies on that throw
	 * to fall back.
	 */
	public static Bitmap bitmapFromName(String name, boolean landscape) {
		Bitmap bmp;
		int id = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(id);
		if(drawable == null) {
			throw new RuntimeException("drawable is null: " + name + " *" + id);
		}
		if (landscape) {
			bmp = Bitmap.createBitmap(cardWLandscape, cardHLandscape, Bitmap.Config.ARGB_8888);
		} else {
			bmp = Bitmap.createBitmap(cardWPortrait, cardHPortrait, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bmp);
		if(landscape) {
			drawable.setBounds(0, 0, cardWLandscape, cardHLandscape);
		} else {
			drawable.setBounds(0, 0, cardWPortrait, cardHPortrait);
		}
		drawable.draw(canvas);

		return bmp;
	}

	/**
	 * Decodes a resource at its own size with no card scaling; any failure, including running out
	 * of memory, returns null.
	 */
	public static Bitmap bitmapFromDrawable(int id) {
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(context.getResources(), id);
		} catch (Throwable t) {
			// eat it
		}
		return bmp;
	}

	public Bitmap getCardBack(boolean landscape) {
		if(landscape) {
			return cardBackLandscape;
		} else {
			return cardBackPortrait;
		}
	}

	/**
	 * Builds a preview back without changing the current one: it loads the requested back through
	 * setCardBacks, captures the result and restores the saved pair. The array holds portrait at
	 * index 0 and landscape at index 1.
	 */
	public Bitmap[] getTempCardBack(int cardBack) {
		Bitmap card_back_landscape_temp = cardBackLandscape;
		Bitmap card_back_portrait_temp = cardBackPortrait;
		setCardBacks(cardBack);
		Bitmap card_back_portrait_new = cardBackPortrait;
		Bitmap card_back_landscape_new = cardBackLandscape;
		cardBackLandscape = card_back_landscape_temp;
		cardBackPortrait = card_back_portrait_temp;
		Bitmap[] bitmaps = {card_back_portrait_new, card_back_landscape_new};
		return bitmaps;
	}

	public Drawable getBackground() {
		return background;
	}

	/**
	 * Same save, load and restore pattern for a background preview, sized from the screen
	 * dimensions in Spider rather than from card sizes.
	 */
	public Drawable getTempBackground(int bg) {
		Drawable old_bg = background;
		setBackground(bg, Spider.width, Spider.height);
		Drawable new_bg = background;
		background = old_bg;
		return new_bg;
	}

	/**
	 * Foundation and stock spots come at landscape card size whatever the orientation; only the
	 * tableau spot follows Spider.landscape, and unrecognised types return null.
	 */
	public Bitmap getSpot(int spotType) {
		Bitmap spot = null;
		switch (spotType) {
		case FOUNDATIONSPOT:
			spot = foundationSpot;
			break;
		case STOCKSPOT:
			spot = stockSpot;
			break;
		case TABLEAUSPOT:
			if(Spider.landscape)
				spot = tableauSpotLandscape;
			else
				spot = tableauSpotPortrait;
			break;
		}
		return spot;
	}

	/**
	 * True for the nine seasonal backgrounds, the ones loaded from the 1600 drawables; GREEN,
	 * BLUE, WOOD, CUSTOM and any other value give false.
	 */
	public boolean cropToFitBackground(int bg) {
		switch (bg) {
		case BG_HALLOWEEN:
		case BG_FALL:
		case BG_SUMMER:
		case BG_SPORTS:
		case BG_NEW_YEARS:
		case BG_SPRING:
		case BG_RAIN:
		case BG_VALENTINES:
		case BG_WINTER:
			return true;
		}
		return false;
	}
}
