/*
 * An EditText that takes its font from the integer typeface attribute of the RobotoTextView
 * styleable. Values 0 to 15 map to Roboto files under the "fonts/" assets folder. The constructor
 * reads the value and getCachedTypeface looks it up in a static SparseArray; createTypeface loads
 * the asset only on a miss, so all RobotoEditTexts share one Typeface per value. A value outside 0
 * to 15 throws IllegalArgumentException from the constructor, and inflation fails.
 */
package de.solraria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.EditText;

import de.solraria.main.activity.R;

public class RobotoEditText extends EditText {
    /**
     * Static and private to this class, so RobotoEditTexts share it, but RobotoButton and
     * RobotoTextView hold separate caches; the capacity of 16 equals the number of accepted
     * values.
     */
    private static final SparseArray<Typeface> typefaceCache
            = new SparseArray<Typeface>(16);

    public RobotoEditText(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        applyCustomFont(mContext, attrs);
    }

    /**
     * A null result marks a miss. createTypeface never returns null, since each case assigns a
     * font or the default throws, so a value is loaded at most once after it first succeeds.
     */
    private Typeface getCachedTypeface(Context mContext, int typefaceValue) {
        Typeface typeface = typefaceCache.get(typefaceValue);

        if (typeface == null) {
            // The assets come from the Context of whichever view first asks for this value; later
            // views reuse the stored Typeface.
            typeface = createTypeface(mContext, typefaceValue);
            typefaceCache.put(typefaceValue, typeface);
        }

        return typeface;
    }

    private void applyCustomFont(Context mContext, AttributeSet attrs) {
        TypedArray attributeArray = mContext.obtainStyledAttributes(
                attrs,
                R.styleable.RobotoTextView);

        // Index 0 is the first attribute in R.styleable.RobotoTextView, so
        // reordering that array changes what is read. A missing attribute gives 0, Roboto-Thin.
        // The value is copied before recycle, because the TypedArray must not be used after it.
        int typefaceValue = attributeArray.getInt(0, 0);
        attributeArray.recycle();

        Typeface typeface = getCachedTypeface(mContext, typefaceValue);
        setTypeface(typeface);
    }

    /**
     * Values come in pairs, the upright face at the even number and its italic at the next odd
     * one, e.g. 12 gives Roboto-Condensed and 13 gives Roboto-CondensedItalic.
     */
    private Typeface createTypeface(Context mContext, int typefaceValue) {
        Typeface typeface = null;
        // If the asset file is missing, createFromAsset throws, so nothing is cached for that
        // value and the next view tries again.
        switch (typefaceValue) {
            case 0:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Thin.ttf");
                break;
            case 1:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-ThinItalic.ttf");
                break;
            case 2:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Light.ttf");
                break;
            case 3:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-LightItalic.ttf");
                break;
            case 4:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Regular.ttf");
                break;
            case 5:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Italic.ttf");
                break;
            case 6:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Medium.ttf");
                break;
            case 7:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-MediumItalic.ttf");
                break;
            case 8:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Bold.ttf");
                break;
            case 9:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-BoldItalic.ttf");
                break;
            case 10:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Black.ttf");
                break;
            case 11:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-BlackItalic.ttf");
                break;
            case 12:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-Condensed.ttf");
                break;
            case 13:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-CondensedItalic.ttf");
                break;
            case 14:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
                break;
            case 15:
                typeface = Typeface.createFromAsset(
                        mContext.getAssets(), "fonts/Roboto-BoldCondensedItalic.ttf");
                break;
            // Reached for negative values and for anything above 15; no entry is added to the
            // cache.
            default:
                throw new IllegalArgumentException(
                        "Unknown `typeface` attribute value " + typefaceValue);
        }

        return typeface;
    }
}
