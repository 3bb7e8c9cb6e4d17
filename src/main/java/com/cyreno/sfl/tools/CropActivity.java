/*
 * Runs as a standalone activity configured through static fields that the caller sets before
 * starting it. onCreate derives an aspect and an output size for each of three targets from the
 * display and the card size, builds the views, hides them all and decodes the picture on a worker
 * thread; results come back through runOnUiThread. The crops array is shared state: the previews,
 * the CropView editor (which changes a frame in place) and the final render all read the same
 * RectF objects. The screen switches between overview and editor views, and Accept renders each
 * needed frame at its output size on another worker thread, writing a PNG.
 */
package com.cyreno.sfl.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.cyreno.sfl.common.SFLApp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops a picture the player picked into a custom background or card back. The caller sets
 * imageUri and the mode (enableBackgroundCropping, or setCardBackVariables and
 * enableCardBackCropping) before starting it.
 *
 * The screen (layout LAYOUT_CROP) first shows previews: for a background a landscape and a
 * portrait one, for a card back the card with its overlay on top. Tapping a preview opens the
 * crop view, where the player moves (drag) and sizes (pinch) the frame over the picture, turns
 * the picture (rotate) and keeps (done) or drops (cancel) the change. Accept saves the result
 * where the game reads it (custom_landscape.png and custom_portrait.png, or the card back file
 * SFLApp's listener names, all in the app's files folder), sets the custom background or card
 * back in the settings and lets the game apply it. Cancel has the settings screen reopen its list.
 * A picture that can't be read or saved makes the settings screen show its crop-failed message.
 */
public class CropActivity extends Activity {

    private static final String TAG = "CropActivity";
    /** Longest side the picture is loaded at. */
    private static final int MAX_SOURCE_SIZE = 2048;

    /**
     * Read once, when loading starts in onCreate, so it must be set before the activity starts.
     */
    public static Uri imageUri;

    /**
     * Static, so the mode and card values stay as last set across starts of this activity; 104 x
     * 145 applies until setCardBackVariables is called.
     */
    private static boolean cropCardBack = false;
    private static int cardBackOverlayID = 0;
    private static int cardBackWidth = 104;
    private static int cardBackHeight = 145;

    /**
     * Indexes into crops, aspects and outputSizes.
     */
    private static final int LANDSCAPE = 0;
    private static final int PORTRAIT = 1;
    private static final int CARD_BACK = 2;

    private Bitmap source;
    /** Crop frames in source pixels, by LANDSCAPE, PORTRAIT, CARD_BACK. */
    private final RectF[] crops = new RectF[3];
    /**
     * Width divided by height for each frame; CropView and largestCentredCrop keep frames at this
     * ratio.
     */
    private final float[] aspects = new float[3];
    /**
     * Width and height in pixels of each saved image.
     */
    private final int[][] outputSizes = new int[3][];
    /**
     * Index of the frame open in the editor, or -1 on the overview; onBackPressed decides by it.
     */
    private int editing = -1;
    /**
     * Copy of the edited frame taken when the editor opens, put back when the edit is cancelled.
     */
    private RectF cropBeforeEditing;

    private CropView cropView;
    private View progressBar;
    /**
     * The views shown together on the overview; setVisible switches them as a group against
     * editorViews.
     */
    private View[] overviewViews;
    private View[] editorViews;
    private ImageView landscapeView, portraitView, cardBackView;

    public static void enableBackgroundCropping() {
        cropCardBack = false;
    }

    public static void enableCardBackCropping() {
        cropCardBack = true;
    }

    /**
     * @param overlayResId drawable laid over the card back (its frame), 0 for none
     * @param width        card width in pixels
     * @param height       card height in pixels
     */
    public static void setCardBackVariables(int overlayResId, int width, int height) {
        cardBackOverlayID = overlayResId;
        cardBackWidth = width;
        cardBackHeight = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(SFLApp.Resource.LAYOUT_CROP.getID());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sides are taken regardless of orientation. Example: a 1080 x 1920 display gives
        // landscape aspect 1920 / 1080 ≈ 1.778 and portrait 0.5625, with outputs of 1920 x 1080
        // and 1080 x 1920.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        aspects[LANDSCAPE] = (float) longSide / shortSide;
        aspects[PORTRAIT] = (float) shortSide / longSide;
        aspects[CARD_BACK] = (float) cardBackWidth / cardBackHeight;
        outputSizes[LANDSCAPE] = new int[]{longSide, shortSide};
        outputSizes[PORTRAIT] = new int[]{shortSide, longSide};
        // twice the card size, so the back stays sharp on the larger landscape cards
        outputSizes[CARD_BACK] = new int[]{cardBackWidth * 2, cardBackHeight * 2};

        ViewGroup root = (ViewGroup) find(SFLApp.Resource.ID_CROP_ROOT_VIEW);
        cropView = new CropView(this);
        // Added at index 0, so it is drawn beneath the layout's other children, such as the
        // instructions and editor buttons.
        root.addView(cropView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = find(SFLApp.Resource.ID_CROP_PROGRESS_BAR);
        landscapeView = (ImageView) find(SFLApp.Resource.ID_CROP_LANDSCAPE_VIEW);
        portraitView = (ImageView) find(SFLApp.Resource.ID_CROP_PORTRAIT_VIEW);
        cardBackView = (ImageView) find(SFLApp.Resource.ID_CROP_CARD_BACK_VIEW);
        ImageView cardBackOverlayView = (ImageView) find(SFLApp.Resource.ID_CROP_CARD_BACK_OVERLAY_VIEW);
        ImageView instructions = (ImageView) find(SFLApp.Resource.ID_CROP_VIEW_INSTRUCTIONS);
        instructions.setImageResource(SFLApp.Resource.DRAWABLE_CROP_INSTRUCTIONS.getID());

        View header = find(SFLApp.Resource.ID_CROP_EDIT_BACKGROUND_HEADER);
        View landscapeContainer = find(SFLApp.Resource.ID_CROP_LANDSCAPE_CONTAINER);
        View portraitContainer = find(SFLApp.Resource.ID_CROP_PORTRAIT_CONTAINER);
        View accept = find(SFLApp.Resource.ID_CROP_ACCEPT_BUTTON);
        View cancel = find(SFLApp.Resource.ID_CROP_CANCEL_BUTTON);
        // Card back mode hides the background header and previews; background mode hides both card
        // views.
        if (cropCardBack) {
            if (cardBackOverlayID != 0) {
                cardBackOverlayView.setImageResource(cardBackOverlayID);
            }
            header.setVisibility(View.GONE);
            landscapeContainer.setVisibility(View.GONE);
            portraitContainer.setVisibility(View.GONE);
            overviewViews = new View[]{cardBackView, cardBackOverlayView, accept, cancel};
        } else {
            cardBackView.setVisibility(View.GONE);
            cardBackOverlayView.setVisibility(View.GONE);
            overviewViews = new View[]{header, landscapeContainer, portraitContainer, accept, cancel};
        }
        // The order matters: indexes 2, 3 and 4 are done, cancel and rotate, wired below.
        editorViews = new View[]{cropView, instructions, find(SFLApp.Resource.ID_CROP_VIEW_DONE_BUTTON),
                find(SFLApp.Resource.ID_CROP_VIEW_CANCEL_BUTTON), find(SFLApp.Resource.ID_CROP_VIEW_ROTATE_BUTTON)};

        landscapeContainer.setOnClickListener(editListener(LANDSCAPE));
        portraitContainer.setOnClickListener(editListener(PORTRAIT));
        cardBackView.setOnClickListener(editListener(CARD_BACK));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCropping();
            }
        });
        editorViews[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor(true);
            }
        });
        editorViews[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor(false);
            }
        });
        editorViews[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });

        // Everything stays hidden, with only the progress bar up, until the picture has loaded.
        setVisible(overviewViews, false);
        setVisible(editorViews, false);
        loadPicture();
    }

    private View find(SFLApp.Resource id) {
        return findViewById(id.getID());
    }

    private static void setVisible(View[] views, boolean visible) {
        for (View view : views) {
            // GONE, so hidden views take no space and get no taps.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private View.OnClickListener editListener(final int which) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(which);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back inside the editor drops only the current edit; on the overview it leaves like
        // Cancel.
        if (editing >= 0) {
            closeEditor(false);
        } else {
            cancelCropping();
        }
    }

    // ----- loading and saving, off the main thread -----

    private void loadPicture() {
        progressBar.setVisibility(View.VISIBLE);
        // Copied before the thread starts, so the worker uses the value current at this point.
        final Uri uri = imageUri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(uri);
                // Views may only be changed on the UI thread, so the result is handed back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        // An unreadable picture sets the crop-failed flag and closes the activity.
                        if (bitmap == null) {
                            fail();
                            return;
                        }
                        source = bitmap;
                        // Frames can only be computed once source is set.
                        resetCrops();
                        setVisible(overviewViews, true);
                        updatePreviews();
                    }
                });
            }
        }).start();
    }

    /** The picture, scaled down to at most MAX_SOURCE_SIZE on its longest side; null if unreadable. */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            // The stream is used up, so the decode below opens a new one.
            in.close();
            // A stream that is not an image leaves no size and counts as unreadable.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Halves the size until it fits, using integer division. Example: 6000 x 4000 gives
            // 6000 at 1 and 3000 at 2, then 1500 at 4, so the picture is decoded at about 1500 x
            // 1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SOURCE_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            // A null result reaches loadPicture, which treats it as unreadable.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Throwable t) {
            Log.e(TAG, "can't read " + uri, t);
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    private void accept() {
        // The overview goes away so Accept and Cancel can't be tapped again while saving.
        setVisible(overviewViews, false);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                if (cropCardBack) {
                    // The listener's file name is joined to the files folder path by plain string
                    // concatenation.
                    saved = save(CARD_BACK, getFilesDir() + SFLApp.getListener().getTempPhotoFileCB());
                } else {
                    // With &&, the portrait image is not written if the landscape one fails.
                    saved = save(LANDSCAPE, getFileStreamPath("custom_landscape.png").getPath())
                            && save(PORTRAIT, getFileStreamPath("custom_portrait.png").getPath());
                }
                final boolean ok = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            fail();
                            return;
                        }
                        SFLApp.SFLAppListener listener = SFLApp.getListener();
                        if (cropCardBack) {
                            // Saved files are only registered in the settings once every write
                            // succeeded.
                            listener.setPreferencesCustomCardBack();
                        } else {
                            listener.setPreferencesCustomBackground();
                        }
                        // Lets the game pick up the new settings before this activity closes.
                        listener.newSettings();
                        finish();
                    }
                });
            }
        }).start();
    }

    private boolean save(int which, String path) {
        OutputStream out = null;
        try {
            // Saved images are drawn at full output size with the overlay baked in; previews leave
            // the overlay out.
            Bitmap bitmap = render(which, outputSizes[which][0], outputSizes[which][1], true);
            out = new FileOutputStream(path);
            // The result is false if the bitmap can't be written. PNG is lossless, so the quality
            // argument has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable t) {
            Log.e(TAG, "can't save " + path, t);
            return false;
        } finally {
            // The stream is closed whether or not the write succeeded; a close failure is only
            // logged and does not change the result.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable t) {
                Log.e(TAG, "can't close " + path, t);
            }
        }
    }

    private void fail() {
        // The settings screen reads this flag to show its crop-failed message.
        SFLApp.getListener().setPreferencesCropFailedMessageFlag(true);
        finish();
    }

    private void cancelCropping() {
        if (cropCardBack) {
            // Tells the settings screen to reopen the list the player came from.
            SFLApp.getListener().setPreferencesOpenCardBackListFlag(true);
        } else {
            SFLApp.getListener().setPreferencesOpenBackgroundListFlag(true);
        }
        finish();
    }

    // ----- crops -----

    /** The crop frame drawn into a width x height bitmap, with the card back overlay on top if asked. */
    @SuppressWarnings("deprecation")
    private Bitmap render(int which, int width, int height, boolean withOverlay) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect();
        // The source frame is rounded to whole pixels.
        crops[which].round(src);
        // The frame is scaled onto the whole bitmap with filtering; since the frame has the
        // output's aspect, the picture keeps its proportions.
        canvas.drawBitmap(source, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        // Previews pass withOverlay false; the card preview has its own overlay view above it.
        if (withOverlay && which == CARD_BACK && cardBackOverlayID != 0) {
            Drawable overlay = getResources().getDrawable(cardBackOverlayID);
            overlay.setBounds(0, 0, width, height);
            overlay.draw(canvas);
        }
        return bitmap;
    }

    /** Every frame as large as the picture allows at its aspect, centred. */
    private void resetCrops() {
        // Each frame is recomputed, so earlier edits are lost.
        for (int i = 0; i < crops.length; i++) {
            crops[i] = largestCentredCrop(source.getWidth(), source.getHeight(), aspects[i]);
        }
    }

    /**
     * Example: a 3000 x 2000 picture at aspect 0.5625 first gives h = 5333 > 2000, so h = 2000 and
     * w = 1125, placed at left 937.5, top 0. At 1.778 it gives w = 3000, h = 1687.5 and top
     * 156.25.
     */
    private static RectF largestCentredCrop(int width, int height, float aspect) {
        float w = width;
        float h = w / aspect;
        if (h > height) {
            h = height;
            w = h * aspect;
        }
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    private void updatePreviews() {
        if (cropCardBack) {
            // The card preview is drawn at card size without the overlay, because the overlay view
            // sits on top of it.
            cardBackView.setImageBitmap(render(CARD_BACK, cardBackWidth, cardBackHeight, false));
        } else {
            landscapeView.setImageBitmap(preview(LANDSCAPE));
            portraitView.setImageBitmap(preview(PORTRAIT));
        }
    }

    /**
     * Example: a 1920 x 1080 output gives scale 400 / 1920, so the preview is 400 x 225.
     */
    private Bitmap preview(int which) {
        // 400 pixels on the long side is plenty for a preview
        float scale = 400f / Math.max(outputSizes[which][0], outputSizes[which][1]);
        return render(which, Math.round(outputSizes[which][0] * scale), Math.round(outputSizes[which][1] * scale), false);
    }

    private void openEditor(int which) {
        // Taps before the picture has loaded are ignored.
        if (source == null) {
            return;
        }
        editing = which;
        cropBeforeEditing = new RectF(crops[which]);
        // The editor gets the RectF from crops itself, so dragging and pinching change the stored
        // frame directly.
        cropView.edit(source, crops[which], aspects[which]);
        setVisible(overviewViews, false);
        setVisible(editorViews, true);
    }

    private void closeEditor(boolean keep) {
        if (!keep) {
            // Copies values into the same RectF rather than replacing it, so crops and the editor
            // keep sharing one object.
            crops[editing].set(cropBeforeEditing);
        }
        editing = -1;
        setVisible(editorViews, false);
        setVisible(overviewViews, true);
        // Previews are redrawn from the frames as they now stand.
        updatePreviews();
    }

    /** Turns the picture a quarter clockwise; every frame starts over on the turned picture. */
    private void rotate() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        try {
            // On OutOfMemoryError, source and the frames stay as they were.
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "can't rotate", e);
            return;
        }
        // All three frames are reset, including frames kept from earlier edits.
        resetCrops();
        // The restore point becomes the new centred frame, so cancelling after a turn keeps the
        // turned picture.
        cropBeforeEditing = new RectF(crops[editing]);
        cropView.edit(source, crops[editing], aspects[editing]);
    }

    /**
     * Shows the picture fitted into the view with the crop frame over it; outside the frame the
     * picture is dimmed. Dragging moves the frame, pinching sizes it; the frame keeps its aspect
     * and stays inside the picture. It changes the RectF it is given (source pixels).
     */
    private static class CropView extends View {
        /**
         * In source pixels, applied to the frame's shorter side.
         */
        private static final float MIN_CROP_SIZE = 32;

        private Bitmap bitmap;
        private RectF crop;
        private float aspect;
        /**
         * Mapping from source pixels to view pixels, computed in onDraw; touch handling divides by
         * scale to turn finger moves into source pixels.
         */
        private float scale = 1, offsetX = 0, offsetY = 0;
        private float lastX, lastY;
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final ScaleGestureDetector scaleDetector;

        CropView(Context context) {
            super(context);
            // Black at alpha 160 of 255 darkens the picture outside the frame.
            dimPaint.setColor(Color.argb(160, 0, 0, 0));
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // A stroke of 3 density-independent pixels.
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    resize(detector.getScaleFactor());
                    return true;
                }
            });
        }

        /**
         * Keeps a reference to crop, not a copy; all changes land in the caller's RectF.
         */
        void edit(Bitmap bitmap, RectF crop, float aspect) {
            this.bitmap = bitmap;
            this.crop = crop;
            this.aspect = aspect;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            // Fits the picture inside the view. Example: a 1000 x 800 view with a 2000 x 1000
            // bitmap gives scale min(0.5, 0.8) = 0.5, offsetX 0 and offsetY (800 - 500) / 2 = 150.
            scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
            offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
            RectF picture = new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale);
            canvas.drawBitmap(bitmap, null, picture, bitmapPaint);

            // The frame is mapped to view coordinates with the same scale and offsets.
            RectF frame = new RectF(offsetX + crop.left * scale, offsetY + crop.top * scale,
                    offsetX + crop.right * scale, offsetY + crop.bottom * scale);
            // Four bands cover the picture outside the frame: full-width bands above and below,
            // and side bands between the frame's top and bottom, so no area is dimmed twice.
            canvas.drawRect(picture.left, picture.top, picture.right, frame.top, dimPaint);
            canvas.drawRect(picture.left, frame.bottom, picture.right, picture.bottom, dimPaint);
            canvas.drawRect(picture.left, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, picture.right, frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before edit has been called, touches are not consumed.
            if (bitmap == null) {
                return false;
            }
            // The pinch detector sees every event before the drag handling below.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Drags only with one finger and no pinch running. Dividing by scale converts
                    // view pixels to source pixels: at scale 0.5, a 10-pixel move shifts the frame
                    // 20 source pixels.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        crop.offset((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                        keepInside();
                        invalidate();
                    }
                    // The position updates even during a pinch, so a drag that follows does not
                    // jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // the finger left on screen goes on dragging from where it is
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    // Uses the pointer that stays down, so the drag continues from that finger's
                    // position.
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
            }
            return true;
        }

        /** Scales the frame about its centre, between MIN_CROP_SIZE and the picture's size. */
        private void resize(float factor) {
            // Widest frame at this aspect that fits the picture. Example: a 2000 x 1000 bitmap at
            // 1.778 gives min(2000, 1778) = 1778.
            float maxWidth = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspect);
            // Example: aspect 1.778 gives a minimum of 56.9 wide by 32 high, and aspect 0.5625
            // gives 32 wide by 56.9 high. This keeps the shorter side at least MIN_CROP_SIZE,
            // unless maxWidth is smaller.
            float minWidth = Math.min(maxWidth, Math.max(MIN_CROP_SIZE, MIN_CROP_SIZE * aspect));
            float width = Math.max(minWidth, Math.min(maxWidth, crop.width() * factor));
            float height = width / aspect;
            float centreX = crop.centerX();
            float centreY = crop.centerY();
            // The frame grows or shrinks about its centre, which can push it past an edge.
            crop.set(centreX - width / 2, centreY - height / 2, centreX + width / 2, centreY + height / 2);
            // Because the width never exceeds maxWidth, the frame fits the picture, and shifting
            // it back is enough.
            keepInside();
            invalidate();
        }

        /**
         * Only moves the frame by the amount it overshoots on each axis; it never changes the
         * frame's size.
         */
        private void keepInside() {
            float dx = 0, dy = 0;
            if (crop.left < 0) {
                dx = -crop.left;
            } else if (crop.right > bitmap.getWidth()) {
                dx = bitmap.getWidth() - crop.right;
            }
            if (crop.top < 0) {
                dy = -crop.top;
            } else if (crop.bottom > bitmap.getHeight()) {
                dy = bitmap.getHeight() - crop.bottom;
            }
            crop.offset(dx, dy);
        }
    }
}
