/*
 * Builds a horizontal action bar for the host Activity from optional string, color and integer
 * resources, all read through ResourceHelper. createActionBar colors the status bar, then resolves
 * the bar background as an image file, drawable, rgba() or #RRGGBB value, and picks the title text
 * from the Activity's class name. It then chooses the close control: an ImageButton when the
 * configured text names a drawable or image file, otherwise a text Button. Invalid color codes
 * fall back to defaults with a logged warning. Both close controls report the screen as closed and
 * then finish the Activity.
 */
package com.ixvora.ixvora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvora.ixvora.ScreenEvents;
import com.ixvora.ixvora.listeners.BitmapCallback;
import com.ixvora.ixvora.e.ResourceHelper;
import com.ixvora.ixvora.util.ImageLoadTask;
import com.ixvora.ixvora.util.Logger;

/**
 * Each builder is bound to one Activity. The fields closeView, tintColor, closeButton and
 * colorFallback are written during createActionBar and keep their values if the method is called
 * again on the same instance.
 */
public class ActionBarBuilder {
    ResourceHelper resourceHelper;
    Activity activity;
    /**
     * Holds whichever close control was built last. It stays null when the button-title resource
     * is absent, and in that case no close control is added to the bar.
     */
    private View closeView;
    /**
     * Shared by both close-button paths. The image path fills it from getStringValue, and the text
     * path may overwrite it from the same resource key.
     */
    private String tintColor;
    /**
     * Kept as a field so the image-loading callback can set the bitmap on the same button after
     * createActionBar has returned.
     */
    private ImageButton closeButton;
    /**
     * Starts true, so the default background color is used unless one of the background branches
     * clears it.
     */
    private Boolean colorFallback = true;

    /**
     * Every resource lookup in this class goes through a ResourceHelper built from this same
     * Activity.
     */
    public ActionBarBuilder(Activity activity) {
        this.activity = activity;
        resourceHelper = new ResourceHelper(this.activity);
    }

    @SuppressLint("SetTextI18n")
    public View createActionBar() {
        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // theme's status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(resourceHelper.getColorResource("ir_statusBarColor", "#4cae4c"));
        }

        final Typeface typeface = resourceHelper.getCustomTypeface();
        //Actionbar Create
        final LinearLayout actionBar = new LinearLayout(activity);
        // The height is converted from 55dp, but the padding set below is in raw pixels: 30px top
        // and bottom, 20px left and right.
        actionBar.setLayoutParams(
                new LayoutParams(
                        LayoutParams.MATCH_PARENT, resourceHelper.dpToPx(55)));
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setPadding(20, 30, 20, 30);
        //Actionbar Background Styling
        int bgID = resourceHelper.getStringId("ir_actionbarBackground");
        // A zero id means the background resource is not defined. The whole block is skipped and
        // the bar gets no background at all, not even the default color.
        if (bgID != 0) {
            final String bgString = activity.getString(bgID);

            int drawableId = resourceHelper.getDrawableId(bgString);

            // For a null or empty value no branch runs, so colorFallback keeps its current value
            // (true on a fresh builder) and the default color is applied below.
            if (bgString != null && !bgString.isEmpty()) {

                // The extension test runs before the drawable lookup, so a value such as "bg.png"
                // is always loaded through ImageLoadTask even if a drawable with a matching name
                // exists.
                boolean endsWithExt = bgString.endsWith(".jpg") || bgString.endsWith(".png") ||
                        bgString.endsWith(".jpeg") || bgString.endsWith(".gif");

                //set background image on action bar
                if (endsWithExt) {
                    colorFallback = false;
                    // The background is applied only when onBitmapReady delivers the bitmap, so
                    // the bar shows no background until then.
                    new ImageLoadTask(new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {

                            //set background image on action bar
                            actionBar.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }).execute(bgString);
                } else if (drawableId != 0) {
                    // colorFallback is cleared before the drawable is fetched. If getDrawable
                    // throws, the error is logged and neither this drawable nor the default color
                    // is set.
                    try {
                        colorFallback = false;
                        //set background image on action bar
                        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(drawableId));
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "IR-CAb", "Error1 = " + e, 1);
                    }
                } else {
                    //set background color in the action bar
                    if (bgString.startsWith("rgba(")) {
                        colorFallback = false;
                        int[] rgbaVal = resourceHelper.parseRgbaColor(bgString);
                        actionBar.setBackground(new ColorDrawable(Color.argb(rgbaVal[0], rgbaVal[1], rgbaVal[2], rgbaVal[3])));

                    } else if (bgString.startsWith("#")) {
                        colorFallback = false;

                        // Only seven-character values are accepted: "#FF0000" gives red, while
                        // "#F00" (four characters) or "#80FF0000" (nine characters) falls back to
                        // the default color.
                        if (bgString.length() == 7) {
                            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgString)));
                        } else {
                            colorFallback = true;
                            //set default color
                        }

                    } else {
                        colorFallback = true;
                        //set default color
                    }
                }

            }

            // Reached for short or long hex codes, for values that are neither hex nor rgba(), and
            // for empty values. The same hex-format warning is logged in each case.
            if (colorFallback == true) {
                //set default background color
                Logger.log(Logger.LogLevel.WARN, "IR-CAb", "**Color Code Warning** " +
                        "Hex color code format is not correct. " +
                        "Correct format is: #RRGGBB", 1);
                actionBar.setBackgroundDrawable(new ColorDrawable(resourceHelper.getColorResource("ir_actionbarDefaultBg", "#3F51B5")));
            }
        }


        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        // Weights sum to 1, so the left and right spacers split the leftover width 60/40. This is
        // the space that remains after the title, the close control and the fixed 25px spacer take
        // their own widths.
        actionBar.setWeightSum(1);

        //Actionbar View Area Left
        View spacingLeft = new View(activity);
        LayoutParams spLeftParam = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f);
        spacingLeft.setLayoutParams(spLeftParam);

        //Actionbar Title Area Center
        final TextView actionBarTitle = new TextView(activity);

        actionBarTitle.setLayoutParams(
                new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        // The title resource key depends on the Activity's simple class name. Any class other than
        // the two names checked gets the login-screen title.
        String activityName = activity.getClass().getSimpleName();

        if(activityName.equals("ShareScreen")) {
            actionBarTitle.setText(resourceHelper.getStringResource("ir_actionbarShareScreenTitle", "Sharing Screen"));
        } else if (activityName.equals("IRInActiveCampaign")){
            actionBarTitle.setText(resourceHelper.getStringResource("ir_actionbarInActiveCampScreenTitle", "Refer and Earn"));
        } else {
            actionBarTitle.setText(resourceHelper.getStringResource("ir_actionbarLoginScreenTitle", "Login Screen"));
        }

        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        actionBarTitle.setLayoutParams(titleParam);

        // TextView.setTextSize(float) interprets the value in sp, so the default of 15 means 15sp.
        actionBarTitle.setTextSize(resourceHelper.getIntegerResource("ir_titleFontSize", 15));

        int titleColorId = resourceHelper.getStringId("ir_actionbarTitleColor");

        // If the color resource exists but is empty, or is neither rgba() nor a seven-character
        // hex code, a warning is logged and ir_actionbarDefaultTitleColor is used. For example,
        // "#FFFFFF" sets white, while "#FFF" falls back.
        if (titleColorId != 0) {
            String colorString = activity.getResources().getString(titleColorId);
            Boolean currentDefaultColor = false;

            if (!colorString.isEmpty()) {
                currentDefaultColor = false;
            } else {
                currentDefaultColor = true;
            }

            if (currentDefaultColor == false) {
                if (colorString.startsWith("rgba(")) {
                    currentDefaultColor = false;
                    int[] rgbaVal = resourceHelper.parseRgbaColor(colorString);
                    actionBarTitle.setTextColor(Color.argb(rgbaVal[0], rgbaVal[1], rgbaVal[2], rgbaVal[3]));
                } else {
                    if (colorString.startsWith("#") && colorString.length() == 7) {
                        currentDefaultColor = false;
                        actionBarTitle.setTextColor(Color.parseColor(colorString));
                    } else {
                        currentDefaultColor = true;
                    }
                }
            }

            if(currentDefaultColor == true) {
                Logger.log(Logger.LogLevel.WARN, "IR-CAb", "**Color Code Warning** " +
                        "Hex color code format is not correct. " +
                        "Correct format is: #RRGGBB", 1);

                int titleDefaultColor = resourceHelper.getColorResource("ir_actionbarDefaultTitleColor", "#4cae4c");

                actionBarTitle.setTextColor(titleDefaultColor);
            }
        } else {
            // With no title-color resource defined, a fixed color is applied without any warning.
            actionBarTitle.setTextColor(Color.parseColor("#4cae4c"));
        }

        actionBarTitle.setTypeface(typeface, resourceHelper.getTextStyle("ir_actionbarTitleStyle", Typeface.BOLD));

        //Actionbar View Area Right
        View spacingRight = new View(activity);
        LayoutParams spRightParam = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f);
        spacingRight.setLayoutParams(spRightParam);

        // Together these flags decide the close control. Image mode needs imageButton true and
        // defSolution false; any other combination builds the text button.
        Boolean imageButton = false;
        Boolean defSolution = true;
        //Actionbar Close Button Right
        int closeBtnID = resourceHelper.getStringId("ir_actionbarButtonTitle");
        // The close control is built only when the button-title resource id exists. An empty title
        // leads to the text button labelled "Done".
        if (closeBtnID != 0) {
            final String closeBtnString = activity.getResources().getString(closeBtnID);

            if (closeBtnString.isEmpty()) {
                defSolution = true;
            } else {
                int drawableId = resourceHelper.getDrawableId(closeBtnString);

                // A matching drawable name is checked before the file extension here, which is the
                // reverse of the background order above.
                if (drawableId != 0) {
                    imageButton = true;
                } else {
                    if (closeBtnString.endsWith(".jpg") ||
                            closeBtnString.endsWith(".png") ||
                            closeBtnString.endsWith(".gif") ||
                            closeBtnString.endsWith(".jpeg")) {
                        imageButton = true;
                    } else {
                        imageButton = false;
                    }
                }

                tintColor = resourceHelper.getStringValue("ir_btnTintColor");

                if (imageButton == true) {
                    //image stuffs
                    closeButton = new ImageButton(activity);
                    closeButton.setAdjustViewBounds(true);

                    RelativeLayout relLayout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams basicRelParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // These sizes are used as raw pixels with a default of 50. The RelativeLayout
                    // built alongside them is never added to any view.
                    basicRelParams.width = resourceHelper.getIntegerResource("ir_closeBtnWidth", 50);
                    basicRelParams.height = resourceHelper.getIntegerResource("ir_closeBtnHeight", 50);

                    relLayout.setLayoutParams(basicRelParams);
                    closeButton.setMinimumWidth(basicRelParams.width);
                    closeButton.setMinimumHeight(basicRelParams.height);
                    basicRelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // The image name names no drawable, so it is loaded through ImageLoadTask, and
                    // the bitmap is set on the button when the callback fires.
                    if (drawableId == 0) {
                        defSolution = false;
                        //set BG image on close button
                        new ImageLoadTask(new BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {

                                //set image on close button
                                closeButton.setImageBitmap(bitmap);
                            }
                        }).execute(closeBtnString);

                        // The tint is applied to the ImageButton itself with SRC_ATOP. A malformed
                        // hex code or an unrecognised format tints it white, and an empty or null
                        // tint leaves the image untinted.
                        if (tintColor != null && !tintColor.isEmpty()) {
                            if (tintColor.startsWith("#")) {
                                if (tintColor.length() == 7) {
                                    closeButton.setColorFilter(Color.parseColor(tintColor), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, "IR-CAb",
                                            "**Color Code Warning** Hex color code format is not correct. " +
                                                    "Correct format is: #RRGGBB", 1);
                                    closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                }
                            } else {
                                if (tintColor.startsWith("rgba(")) {
                                    int[] rgbaArr = resourceHelper.parseRgbaColor(tintColor);

                                    closeButton.setColorFilter(
                                            Color.argb(
                                                    rgbaArr[0],
                                                    rgbaArr[1],
                                                    rgbaArr[2],
                                                    rgbaArr[3]), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        }

                    } else {
                        // The drawable becomes the button background, and the tint is applied to
                        // that Drawable object rather than to the button.
                        if (drawableId != 0) {
                            defSolution = false;
                            //close Button
                            Drawable bgDrawable = activity.getResources().getDrawable(drawableId);
                            closeButton.setBackgroundDrawable(bgDrawable);

                            //Apply tint color
                            try {
                                if (tintColor != null && !tintColor.isEmpty()) {
                                    if (tintColor.startsWith("#")) {
                                        if (tintColor.length() == 7) {
                                            bgDrawable.setColorFilter(Color.parseColor(tintColor), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            Logger.log(Logger.LogLevel.WARN, "IR-CAb",
                                                    "**Color Code Warning** Hex color code format is not correct. " +
                                                            "Correct format is: #RRGGBB", 1);
                                            bgDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        if (tintColor.startsWith("rgba(")) {
                                            int[] rgbaArr = resourceHelper.parseRgbaColor(tintColor);

                                            bgDrawable.setColorFilter(
                                                    Color.argb(
                                                            rgbaArr[0],
                                                            rgbaArr[1],
                                                            rgbaArr[2],
                                                            rgbaArr[3]), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            bgDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // If tinting throws, clearing imageButton makes the text-button
                                // block below run as well, and its button replaces this one in
                                // closeView.
                                imageButton = false;
                            }

                        } else {
                            //proceed to use other method
                            defSolution = true;
                        }
                    }


                    // The close event is reported before finish() so listeners are notified while
                    // the Activity is still alive.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ScreenEvents.onScreenClosed();
                            activity.finish();
                        }
                    });
                    closeButton.setLayoutParams(basicRelParams);
                    closeView = closeButton;

                } else {
                    imageButton = false;
                }
            } // end if Button Title != empty

            ///Default Solution
            if (imageButton == false || defSolution == true) {
                // Built when the title is empty, names no image, or tinting failed. It has a
                // transparent background, so only its text shows.
                Button closeTextBtn = new Button(activity);
                closeTextBtn.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout relLayout1 = new RelativeLayout(activity);
                RelativeLayout.LayoutParams basicRelParams1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                relLayout1.setLayoutParams(basicRelParams1);
                // The width comes from getPositiveInteger but the height from getIntegerResource, both with a
                // default of 150.
                basicRelParams1.width = resourceHelper.getPositiveInteger("ir_closeBtnWidth", 150);
                basicRelParams1.height = resourceHelper.getIntegerResource("ir_closeBtnHeight", 150);
                closeTextBtn.setMinimumWidth(basicRelParams1.width);
                closeTextBtn.setMinimumHeight(basicRelParams1.height);
                basicRelParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
                closeTextBtn.setAllCaps(false);
                closeTextBtn.setTextSize(resourceHelper.getIntegerResource("ir_closeBtnFontSize", 15));

                // White is only a starting value; the text color is changed only when tintColor is
                // non-empty, otherwise the Button keeps its default text color.
                int finTintColor = Color.WHITE;
                int finColorId = resourceHelper.getStringId("ir_btnTintColor");

                // Re-reads the same ir_btnTintColor key through getString, replacing any value
                // taken earlier by getStringValue.
                if (finColorId != 0) {
                    tintColor = activity.getString(finColorId);
                }

                if (tintColor != null && !tintColor.isEmpty()) {
                    if (tintColor.startsWith("#")) {
                        if (tintColor.length() == 7) {
                            finTintColor = Color.parseColor(tintColor);
                        } else {
                            Logger.log(Logger.LogLevel.WARN, "IR-CAb", "**Color Code Warning** " +
                                    "Hex color code format is not correct. " +
                                    "Correct format is: #RRGGBB", 1);
                            finTintColor = Color.WHITE;
                        }
                    } else {
                        if (tintColor.startsWith("rgba(")) {
                            int[] rgbaArr = resourceHelper.parseRgbaColor(tintColor);
                            finTintColor = Color.argb(rgbaArr[0], rgbaArr[1], rgbaArr[2], rgbaArr[3]);
                        } else {
                            finTintColor = Color.WHITE;
                        }
                    }

                    closeTextBtn.setTextColor(finTintColor);
                }

                // Labels of 1 to 15 characters are used as they are. For example, "Close" is
                // shown, while an empty string or a 25-character label shows "Done" and logs a
                // warning.
                if (closeBtnString.length() > 15 || closeBtnString.length() <= 0) {
                    closeTextBtn.setText("Done");
                    Logger.log(Logger.LogLevel.WARN, "IR-CAb", "**Text Length Warning** " +
                            "Done button text cannot be more " +
                            "than 15 characters.", 1);
                } else {
                    closeTextBtn.setText(closeBtnString);
                }

                // The close text reuses the title's style key, so both share one bold or normal
                // setting.
                closeTextBtn.setTypeface(typeface, resourceHelper.getTextStyle("ir_actionbarTitleStyle", Typeface.BOLD));
                closeTextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScreenEvents.onScreenClosed();
                        activity.finish();
                    }
                });
                closeTextBtn.setLayoutParams(basicRelParams1);
                closeView = closeTextBtn;
            } // end if for defSolution

        }


        //Actionbar Right & Left View Area Used for Centering Title
        View spacing = new View(activity);
        // A fixed 25px trailing gap that takes part in neither weight split.
        LayoutParams spParam = new LayoutParams(25, ViewGroup.LayoutParams.MATCH_PARENT);
        spacing.setLayoutParams(spParam);


        // Child order sets the left-to-right layout: spacer, title, spacer, optional close
        // control, then the fixed gap.
        actionBar.addView(spacingLeft);
        actionBar.addView(actionBarTitle);
        actionBar.addView(spacingRight);

        if (closeView != null) {
            actionBar.addView(closeView);
        }

        actionBar.addView(spacing);


        // The bar is returned unattached; the caller must add it to a view hierarchy for it to be
        // shown.
        return actionBar;
    }
}
