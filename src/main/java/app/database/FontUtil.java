/*
 * Loads a font from the app's assets and uses reflection to store it in the static Typeface field
 * the caller names, so later reads of that default get the asset font.
 */
package app.database;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default typefaces (named by its static field, e.g. "SERIF") with a
 * font from the assets, so that views using that default show the app's font.
 */
public class FontUtil {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is missing or cannot be written, only the stack trace is printed.
            e.printStackTrace();
        }
    }
}
