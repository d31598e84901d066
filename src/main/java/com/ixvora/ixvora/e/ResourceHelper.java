/*
 * Looks up the app's own resources by name at runtime and turns each missing or failing lookup
 * into a default given by the caller, or null, instead of an exception. Names are resolved with
 * getIdentifier against the app's package, where an id of 0 means not found, and the resource is
 * then read by its type. The class also applies a stored locale to the context's resources, shows
 * a localized error toast, converts dp to pixels and parses rgba(...) colour strings into ARGB
 * parts.
 */
package com.ixvora.ixvora.e;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.Logger.LogLevel;
import com.ixvora.ixvora.util.PreferenceStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ResourceHelper {
    private Context context;

    public ResourceHelper(Context context) {
        this.context = context;
    }

    private int getColorId(String color) {
        return context.getResources().getIdentifier(color, "color", context.getPackageName());
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns 0 when no drawable of that name exists, so callers test for 0.
     */
    public int getDrawableId(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public int getIntegerResource(String resourceName, int defaultValue) {
        int resourceId, value = defaultValue;
        try {
            resourceId = getIntegerId(resourceName);
            // An id of 0 means there is no such integer resource, and the default is kept.
            if (resourceId != 0) {
                value = context.getResources().getInteger(resourceId);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error4 = " + e, 1);
        }

        return value;
    }

    public int getColorResource(String resourceName, String defaultColor) {
        int color, resourceId;
        // The default is parsed outside the try, so an invalid defaultColor string throws to the
        // caller instead of being logged.
        color = Color.parseColor(defaultColor);
        try {
            resourceId = getColorId(resourceName);
            if (resourceId != 0) {
                color = context.getResources().getColor(resourceId);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error6 = " + e, 1);
        }
        return color;
    }

    public void applyCustomLocale() {
        String localeCode = null;
        Logger.log(LogLevel.INFO, "IR-UIU ", "Checking for Custom Locale!!", 0);
        try {
            // A failure here leaves localeCode null, and then no locale is applied.
            localeCode = new PreferenceStore(context).getPreferences().getString("ir_custom_locale", null);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error9 = " + e, 1);
        }
        try {
            // Empty values and the literal text "null" are treated as having no custom locale.
            if (localeCode != null && !localeCode.isEmpty() && !localeCode.equals("null")) {
                Resources resources = context.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                // A tag such as "pt-BR" or "pt_BR" gives language and country.
                String[] tag = localeCode.split("[-_]");
                // A code without a separator, such as "fr", becomes a language-only locale.
                Locale locale = tag.length > 1 ? new Locale(tag[0], tag[1]) : new Locale(localeCode);
                configuration.setLocale(locale);
                // Updating the context's Resources makes later lookups through this context use
                // the chosen locale.
                resources.updateConfiguration(configuration, displayMetrics);
                Logger.log(LogLevel.INFO, "IR-UIU ", "Custom Locale added!!", 1);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error8 = " + e, 1);
        }
    }

    /**
     * With useUIThread true, the toast is posted to the main looper, so this method may be called
     * from a worker thread. With false, the caller must already be on the main thread.
     */
    public void showErrorToast(boolean useUIThread) {
        String errorMessage = "Something went wrong";

        try {
            // Falls back to the built-in English text when the ir_err_msg string is missing or
            // empty.
            errorMessage = getStringResource("ir_err_msg", "Something went wrong");
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error1 = " + e, 0);
        }
        if (useUIThread) {
            final String finalErrorMessage = errorMessage;
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, finalErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public int getIntegerId(String integer) {
        return context.getResources().getIdentifier(integer, "integer", context.getPackageName());
    }

    /**
     * Works like getIntegerResource but also keeps the default when the resource is zero or
     * negative. For example, a value of -1 with a default of 5 returns 5.
     */
    public int getPositiveInteger(String resourceName, int defaultValue) {
        int resourceId, value = defaultValue;
        try {
            resourceId = getIntegerId(resourceName);
            if (resourceId != 0) {
                int tempValue = context.getResources().getInteger(resourceId);
                if (tempValue > 0) {
                    value = tempValue;
                }
            }

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error5 = " + e, 1);
        }
        return value;
    }

    /**
     * The ir_fontStyle string names a font file under the app's assets. An empty name, a missing
     * resource or a failed load all give Typeface.DEFAULT, and nothing is logged.
     */
    public Typeface getCustomTypeface() {
        Typeface typeface = Typeface.DEFAULT;
        try {
            int fontResourceId = context.getResources().getIdentifier("ir_fontStyle", "string", context.getPackageName());
            if (fontResourceId != 0) {
                String fontFileName = context.getString(fontResourceId);
                if (!fontFileName.isEmpty()) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
                }
            }
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    /**
     * Unlike getStringValue, this also returns defaultValue when the string resource exists but is
     * empty.
     */
    public String getStringResource(String resourceName, String defaultValue) {
        String value = defaultValue;
        try {
            int resourceId = getStringId(resourceName);
            if (resourceId != 0) {
                String tempValue = context.getResources().getString(resourceId);
                if (!tempValue.isEmpty()) {
                    value = tempValue;
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error7 = " + e, 1);
        }
        return value;
    }

    public int getStringId(String string) {
        return context.getResources().getIdentifier(string, "string", context.getPackageName());
    }

    /**
     * Returns the Typeface style for the word. An unknown word keeps defaultValue. A missing
     * resource gives null, the switch throws, and defaultValue is returned.
     */
    public int getTextStyle(String resourceName, int defaultValue) {
        int value = defaultValue;
        try {
            String tempValue = getStringValue(resourceName);
            switch (tempValue) {
                case "bold":
                    value = Typeface.BOLD;
                    break;
                case "italic":
                    value = Typeface.ITALIC;
                    break;
                case "bold-italic":
                    value = Typeface.BOLD_ITALIC;
                    break;
                case "normal":
                    value = Typeface.NORMAL;
                    break;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error3 = " + e, 1);
        }
        return value;
    }

    /**
     * Returns the raw text, which may be empty, or null when the resource is missing or reading it
     * fails.
     */
    public String getStringValue(String resourceName) {
        String value = null;
        try {
            int resourceId = getStringId(resourceName);
            if (resourceId != 0) {
                value = context.getResources().getString(resourceId);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-UIU ", "Error2 = " + e, 1);
        }
        return value;
    }

    /**
     * Expects "rgba(r, g, b, a)" with a between 0 and 1, and returns {alpha, red, green, blue}
     * with alpha scaled to 0-255. For example, "rgba(255, 128, 0, 0.5)" gives 0.5 * 100 = 50,
     * formatted as "50.00", then 50 * 255 / 100 = 127.5, which is cast to 127, so the result is
     * {127, 255, 128, 0}.
     */
    public int[] parseRgbaColor(String rgbaColor) {
        // Fixed symbols so the formatted value always parses back with Double.parseDouble
        DecimalFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // Takes the text between the first "(" and the last ")". A string with no ")" makes
        // substring throw.
        int start = rgbaColor.indexOf("(") + 1;
        int end = rgbaColor.lastIndexOf(")");
        String parsingString = rgbaColor.substring(start, end);
        String[] rgbaStrings = parsingString.split(",");
        // Double.parseDouble ignores the spaces after each comma. Fractional channels are
        // truncated, so 12.9 becomes 12. Fewer than four parts throws
        // ArrayIndexOutOfBoundsException.
        int red = (int) Double.parseDouble(rgbaStrings[0]);
        int green = (int) Double.parseDouble(rgbaStrings[1]);
        int blue = (int) Double.parseDouble(rgbaStrings[2]);
        double alpha = Double.parseDouble(rgbaStrings[3]) * 100;
        // Rounds the percentage to two decimals before it is scaled to 0-255.
        alpha = Double.parseDouble(formatter.format(alpha).trim());
        alpha = (alpha * 255) / 100;
        return new int[]{(int) alpha, red, green, blue};
    }
}
