/*
 * Turns a measured ad view tree into nested JSON style descriptions. parseViews measures each root
 * against the screen size and hands it to parseView, which dispatches on view type to parseButton,
 * parseTextView, parseImageView or the recursive parseViewGroup. Each of these builds frame, font,
 * background, alpha and visibility objects through shared helpers. Results are kept in the two
 * style fields, which getStyleMetadata and the has-checks read afterwards. An unsupported view, a
 * JSON error or a null pointer makes the result for that root null rather than partial, and images
 * are embedded as Base64 JPEG strings and colors as six-digit hex.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.advert.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses views and their styles into JSONObjects
 */
class StylingMetadataParser {

    /**
     * Quality passed to Bitmap.compress, on its 0 to 100 scale, when bitmaps are embedded.
     */
    private static final int JPEG_QUALITY = 75;
    /**
     * Placeholder written wherever a value cannot be read or mapped.
     */
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Parse results; each stays null until a parse succeeds and is set back to null when parsing
     * fails.
     */
    private JSONObject unexpandedStyle;
    private JSONObject expandedStyle;

    /**
     * JSON keys shared by the output objects, so every node uses the same names.
     */
    private static final String KEY_VIEW = "view";
    private static final String KEY_SUBVIEWS = "subviews";
    private static final String KEY_IMAGE_VIEW = "imageView";
    private static final String KEY_BUTTON = "button";
    private static final String KEY_LABEL = "label";
    private static final String KEY_FRAME = "frame";
    private static final String KEY_PADDING = "padding";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_FONT = "font";
    private static final String KEY_GRAVITY = "gravity";
    private static final String KEY_MARGIN = "margin";
    private static final String KEY_LEFT = "left";
    private static final String KEY_TOP = "top";
    private static final String KEY_RIGHT = "right";
    private static final String KEY_BOTTOM = "bottom";

    /**
     * Measures and parses unexpandedView and expandedView (button, textView, imageView or a
     * LinearLayout/FrameLayout containing any of them)
     * @param unexpandedView View containing the ad before expanding.
     * @param expandedView Expanded View (may be null)
     * @param screenSize Maximum size used to measure the views
     * @return true if no errors where encountered
     */
    boolean parseViews(@NonNull View unexpandedView, @Nullable View expandedView, @NonNull Point screenSize) {
        // AT_MOST lets each view choose its own size, bounded by the screen. parseFrame later
        // reports these measured sizes, so measuring must come before parsing.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.AT_MOST);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.AT_MOST);
        unexpandedView.measure(measureSpecWidth, measureSpecHeight);
        unexpandedStyle = parseView(unexpandedView);
        // When expandedView is null, expandedStyle is not reset and keeps any value stored by an
        // earlier call.
        if (expandedView != null) {
            expandedView.measure(measureSpecWidth, measureSpecHeight);
            expandedStyle = parseView(expandedView);
        }
        // Every supplied view must parse. With an expanded view, both results must be non-null;
        // otherwise only the unexpanded result counts.
        return expandedView != null ? unexpandedStyle != null && expandedStyle != null : unexpandedStyle != null;
    }

    boolean hasUnexpandedStyle() {
        return unexpandedStyle != null;
    }

    boolean hasExpandedStyle() {
        return expandedStyle != null;
    }

    /**
     * Get the parsed styles of the unexpanded and expanded views (and their subviews)
     */
    JSONObject getStyleMetadata() {

        // A missing expanded style is written as an empty object. A JSONException is swallowed,
        // and whatever was put before it is returned.
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("unexpandedStyle", unexpandedStyle);
            if (expandedStyle != null)
                metadata.put("expandedStyle", expandedStyle);
            else
                metadata.put("expandedStyle", new JSONObject());
        } catch (JSONException ignored) {
        }

        return metadata;
    }

    /**
     * Extracts a JSONObject from a button, textView, imageView or LinearLayout/FrameLayout,
     * returns null for unsupported views or on errors
     * @param view view to check
     * @return new JSONObject with the view attributes
     */
    @Nullable
    private JSONObject parseView(View view){
        JSONObject jsonView = null;
        try {
            jsonView = new JSONObject();
            // Button is tested before TextView because Button is a TextView subclass. In the other
            // order, every button would be reported as a label.
            if(view instanceof Button){
                jsonView.put(KEY_BUTTON, parseButton((Button) view));
            } else if(view instanceof TextView) {
                jsonView.put(KEY_LABEL, parseTextView((TextView) view));
            } else if(view instanceof ImageView) {
                jsonView.put(KEY_IMAGE_VIEW, parseImageView((ImageView) view));
            } else if(view instanceof LinearLayout || view instanceof FrameLayout) {
                jsonView.put(KEY_VIEW, parseViewGroup((ViewGroup) view));
            } else {
                // Any other type is rejected here; the catch below turns the exception into a null
                // result.
                throw new InvalidViewException("View of type " + view.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }
        } catch (JSONException e) {
            Logger.logWarning(e.getMessage());
            jsonView = null;
        } catch (InvalidViewException e) {
            Logger.logWarning(e.getMessage());
            jsonView = null;
        } catch (NullPointerException e) {
            // NullPointerException is also caught, so a null deep in the helpers yields null and a
            // warning instead of propagating.
            Logger.logWarning(e.getMessage());
            jsonView = null;
        }
        return jsonView;
    }

    /**
     * Checked exception that carries an unsupported-type message from any depth of the recursion
     * up to parseView.
     */
    private class InvalidViewException extends Exception {
        InvalidViewException(String message) {
            super(message);
        }
    }

    /**
     * Extracts a JSONObject in the following format
     * {
     *     "frame": {},
     *     "type": "",
     *     "orientation": "",
     *     "background": {},
     *     "alpha": 0,
     *     "visibility": "",
     *     "subviews": []
     * }
     * @param layout LinearLayout or FrameLayout to parse
     * @return new JSONObject with the view attributes
     */
    private JSONObject parseViewGroup(ViewGroup layout) throws JSONException, InvalidViewException {

        // The group's own attributes are built first, and the subviews array is attached at the
        // end.
        JSONObject linearLayoutDict = parseGroupAttributes(layout);
        JSONObject layoutCompleteDict;
        JSONArray subviews = new JSONArray();

        // Children are visited in index order, so the subviews array keeps the layout's child
        // order. Nested layouts recurse through parseViewGroup.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Button) {
                layoutCompleteDict = new JSONObject();
                layoutCompleteDict.put(KEY_BUTTON, parseButton((Button) v));
                subviews.put(layoutCompleteDict);
            } else if (v instanceof TextView) {
                layoutCompleteDict = new JSONObject();
                layoutCompleteDict.put(KEY_LABEL, parseTextView((TextView) v));
                subviews.put(layoutCompleteDict);
            } else if (v instanceof ImageView) {
                layoutCompleteDict = new JSONObject();
                layoutCompleteDict.put("imageView", parseImageView((ImageView) v));
                subviews.put(layoutCompleteDict);
            } else if (v instanceof LinearLayout || v instanceof FrameLayout) {
                layoutCompleteDict = new JSONObject();
                layoutCompleteDict.put(KEY_VIEW, parseViewGroup((ViewGroup) v));
                subviews.put(layoutCompleteDict);
            } else {
                // One unsupported child aborts this group, and through parseView the whole root,
                // instead of being skipped.
                throw new InvalidViewException("View of type " + v.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }
        }
        linearLayoutDict.put(KEY_SUBVIEWS, subviews);
        return linearLayoutDict;
    }

    private JSONObject parseGroupAttributes(ViewGroup layout) throws JSONException {

        JSONObject layoutDetails = new JSONObject();
        layoutDetails.put(KEY_FRAME, parseFrame(layout));

        // A LinearLayout reports its orientation. A FrameLayout has none, so N/A is written.
        if(layout instanceof LinearLayout){
            layoutDetails.put("type", "LinearLayout");
            layoutDetails.put("orientation", ((LinearLayout) layout).getOrientation() == LinearLayout.HORIZONTAL
                    ? "horizontal" : "vertical");
        } else if(layout instanceof FrameLayout) {
            layoutDetails.put("type", "FrameLayout");
            layoutDetails.put("orientation", NOT_AVAILABLE);
        }

        layoutDetails.put(KEY_BACKGROUND, parseViewStyle(layout));
        return addAlphaAndVisibility(layoutDetails, layout);
    }

    private JSONObject parseButton(Button button) throws JSONException {

        JSONObject buttonDict = new JSONObject();
        buttonDict.put(KEY_FRAME, parseFrame(button));
        buttonDict.put(KEY_FONT, parseTextStyle(button));
        buttonDict.put(KEY_BACKGROUND, parseViewStyle(button));
        // Leaf views get an empty subviews array so that every node has the same shape as a layout
        // node.
        buttonDict.put(KEY_SUBVIEWS, new JSONArray());
        buttonDict.put("text", button.getText());
        return addAlphaAndVisibility(buttonDict, button);
    }

    private JSONObject parseTextView(TextView label) throws JSONException {

        JSONObject labelDict = new JSONObject();
        labelDict.put(KEY_FRAME, parseFrame(label));
        labelDict.put(KEY_FONT, parseTextStyle(label));
        labelDict.put(KEY_SUBVIEWS, new JSONArray());
        labelDict.put("text", label.getText());
        // getLineCount returns 0 when the text layout has not been built yet.
        labelDict.put("alignment", textAlignment(label));
        labelDict.put("lines", label.getLineCount());
        return addAlphaAndVisibility(labelDict, label);
    }

    private JSONObject parseImageView(ImageView imageView) throws JSONException {

        JSONObject imageDict = new JSONObject();
        imageDict.put(KEY_FRAME, parseFrame(imageView));
        imageDict.put(KEY_BACKGROUND, parseViewStyle(imageView));
        // The image entry holds a Base64 JPEG for a bitmap drawable, a hex color for a color
        // drawable, or N/A otherwise.
        String imagePNGBase64 = imageToString(imageView);
        imageDict.put("image", imagePNGBase64);
        imageDict.put(KEY_SUBVIEWS, new JSONArray());
        return addAlphaAndVisibility(imageDict, imageView);
    }

    private JSONObject parseViewStyle(View view) throws JSONException {

        JSONObject viewStyleDict = new JSONObject();
        // Color and image are read independently. A color background gives image N/A, a bitmap
        // background gives color N/A, and any other drawable gives N/A for both.
        String colorHString = backgroundColor(view);
        viewStyleDict.put("color", colorHString);
        String imagePNGBase64 = backgroundImage(view);
        viewStyleDict.put("image", imagePNGBase64);
        return viewStyleDict;
    }

    private JSONObject parseTextStyle(TextView label) throws JSONException {

        JSONObject textStyleDict = new JSONObject();
        // The current text color passes through colorToHex, so its alpha is dropped.
        String textColorHString = colorToHex(label.getCurrentTextColor());
        textStyleDict.put("color", textColorHString);
        String fontStyle = fontStyle(label);
        textStyleDict.put("style", fontStyle);
        // getTextSize reports the size in pixels as a float.
        float fontSize = label.getTextSize();
        textStyleDict.put("size", fontSize);
        Typeface tf = label.getTypeface();
        // The system font map is rebuilt by reflection on every call. A typeface not found in it,
        // or a failed lookup, gives the name N/A.
        Map<Typeface, String> systemTypeFaces = getSystemFonts();
        String fontName = systemTypeFaces.containsKey(tf) ? systemTypeFaces.get(tf) : NOT_AVAILABLE;
        textStyleDict.put("name", fontName);
        return textStyleDict;
    }

    private JSONObject parseFrame(View view) throws JSONException {

        JSONObject frameDict = new JSONObject();
        // These are measured sizes, so they are 0 unless the view has been measured, which
        // parseViews does first.
        frameDict.put("width", view.getMeasuredWidth());
        frameDict.put("height", view.getMeasuredHeight());
        frameDict.put(KEY_PADDING, parsePadding(view));
        frameDict.put(KEY_MARGIN, parseMargin(view));
        return addGravity(frameDict, view);
    }
 


    private JSONObject addGravity(@NonNull JSONObject attributes, View view) throws JSONException {

        // Only a LinearLayout's gravity is read. A FrameLayout always reports top|left, and every
        // other view reports N/A.
        if(view instanceof LinearLayout) {
            int gravity = readGravity((LinearLayout) view);
            attributes.put(KEY_GRAVITY, gravityToString(gravity));
        } else if(view instanceof FrameLayout) {
            attributes.put(KEY_GRAVITY, "top|left");
        } else {
            attributes.put(KEY_GRAVITY, NOT_AVAILABLE);
        }
        return attributes;
    }

    private JSONObject parsePadding(View view) throws JSONException {

        JSONObject paddingDict = new JSONObject();
        paddingDict.put(KEY_LEFT, view.getPaddingLeft());
        paddingDict.put(KEY_TOP, view.getPaddingTop());
        paddingDict.put(KEY_RIGHT, view.getPaddingRight());
        paddingDict.put(KEY_BOTTOM, view.getPaddingBottom());
        return paddingDict;
    }

    private JSONObject parseMargin(View view) throws JSONException {

        JSONObject marginDict = new JSONObject();
        // When the view has no layout params, every margin is written as 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params != null)
            marginDict = putInsets(marginDict, params.leftMargin,
                    params.topMargin, params.bottomMargin, params.rightMargin);
        else
         marginDict = putInsets(marginDict, 0, 0, 0, 0);

        return marginDict;
    }

    private JSONObject addAlphaAndVisibility(JSONObject attributes, View view) throws JSONException {
        // Alpha is the view's own float opacity, from 0 to 1.
        attributes.put("alpha", view.getAlpha());
        attributes.put("visibility", visibilityToString(view));
        return attributes;
    }


    private String colorToHex(int color) {

        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case digits. For
        // example, 0x80FF0000 becomes #FF0000 and 0xFF00000A becomes #00000A.
        String color_str = String.format("#%06X", 0xFFFFFF & color);
        return color_str;
    }

    private String textAlignment(@NonNull TextView label) {
        // getTextAlignment exists from API 17. Older devices fall back to the gravity mapping.
        if (Build.VERSION.SDK_INT >= 17) {
            int textAlignment = label.getTextAlignment();
            switch (textAlignment){
                case View.TEXT_ALIGNMENT_INHERIT:
                    return "inherit";
                case View.TEXT_ALIGNMENT_GRAVITY:
                    // GRAVITY alignment defers to the label's gravity, using the same mapping as
                    // layouts.
                    return gravityToString(label.getGravity());
                case View.TEXT_ALIGNMENT_TEXT_START:
                    return "left";
                case View.TEXT_ALIGNMENT_TEXT_END:
                    return "right";
                case View.TEXT_ALIGNMENT_CENTER:
                    return "center";
                // Start and end map to left and right whatever the layout direction.
                case View.TEXT_ALIGNMENT_VIEW_START:
                    return "left";
                case View.TEXT_ALIGNMENT_VIEW_END:
                    return "right";

                // An unrecognised alignment value gives an empty string, not N/A.
                default:
                    return "";
            }
        } else {
            return gravityToString(label.getGravity());
        }
    }


    /**
     * Adds the given insets to the Json Dict
     * @param jsondict LayoutDict to manipulate
     * @param left left inset
     * @param top top inset
     * @param bottom bottom inset
     * @param right right inset
     * @return Json Dict with the insets
     */
    private JSONObject putInsets(@NonNull JSONObject jsondict, int left,  int top, int bottom, int right) throws JSONException {

        // Parameters arrive in left, top, bottom, right order, which parseMargin follows. Each
        // value is stored under its own key.
        jsondict.put(KEY_LEFT, left);
        jsondict.put(KEY_TOP, top);
        jsondict.put(KEY_RIGHT, right);
        jsondict.put(KEY_BOTTOM, bottom);
        return jsondict;
    }

    @SuppressLint("RtlHardcoded")
    private String gravityToString(int gravity) {
        // Only exact combined values match. Vertical centring is dropped, so CENTER_VERTICAL|LEFT
        // gives left and TOP|CENTER_HORIZONTAL gives top. Anything not listed, such as
        // CENTER_HORIZONTAL alone, falls to N/A.
        switch (gravity) {
            case Gravity.LEFT:
            case Gravity.START | Gravity.LEFT:
                return "left";
            case Gravity.RIGHT:
            case Gravity.RIGHT | Gravity.END:
                return "right";
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
            case Gravity.CENTER_VERTICAL | Gravity.START:
                return "left";
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
            case Gravity.CENTER_VERTICAL | Gravity.END:
                return "right";
            case Gravity.TOP:
                return "top";
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                return "top";
            case Gravity.BOTTOM:
                return "bottom";
            case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                return "bottom";
            case Gravity.CENTER:
                return "center";
            case Gravity.TOP | Gravity.LEFT:
            case Gravity.START | Gravity.TOP:
                return "top|left";
            case Gravity.TOP | Gravity.RIGHT:
            case Gravity.TOP | Gravity.END:
                return "top|right";
            case Gravity.BOTTOM | Gravity.LEFT:
            case Gravity.START | Gravity.BOTTOM:
                return "bottom|left";
            case Gravity.BOTTOM | Gravity.RIGHT:
            case Gravity.BOTTOM | Gravity.END:
                return "bottom|right";
            // NO_GRAVITY is 0, the value readGravity returns on failure, so a failed read is
            // reported as N/A.
            case Gravity.NO_GRAVITY:
            default:
                return NOT_AVAILABLE;
        }
    }

    private String fontStyle(@NonNull TextView label) {
        String fontStyle = "";

        // If getTypeface() returns null, the text counts as neither bold nor italic.
        Typeface typeface = label.getTypeface();
        boolean isBold = typeface != null && typeface.isBold();
        boolean isItalic = typeface != null && typeface.isItalic();

        // When both flags are set, the result is "bold italic".
        if (!isBold && !isItalic) {
            fontStyle = "normal";
        } else {
            if (isBold) {
                fontStyle = "bold";
            }
            if (isItalic) {
                if (fontStyle.isEmpty()) {
                    fontStyle = "italic";
                } else {
                    fontStyle += " italic";
                }
            }
        }
        return fontStyle;
    }

    private String visibilityToString(@NonNull View view) {

        // Visibility values outside the three constants give an empty string.
        switch (view.getVisibility()){
            case View.VISIBLE:
                return "visible";
            case View.INVISIBLE:
                return "invisible";
            case View.GONE:
                return "gone";
            default:
                return "";
        }
    }





    /**
     * Encodes the bitmap in a base64 string
     * @param image bitmap to encode
     * @return string of the base64 encoded bitmap
     */
    private String encodeBitmap(@Nullable Bitmap image) {
        // A null bitmap yields N/A rather than an empty string.
        String stringImage = NOT_AVAILABLE;
        if (image != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // The bitmap is compressed as JPEG at JPEG_QUALITY. NO_WRAP keeps the Base64 text on
            // one line, with no embedded newlines.
            image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, byteStream);
            stringImage = Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
        }
        return stringImage;
    }

    /**
     * get the image (base64) for the bitmap drawable, or the hex color for the color drawable, on imageView
     * @param imageView target image view
     * @return base64 encoded bitmap, hex color or N/A
     */
    private String imageToString(@NonNull ImageView imageView) {

        String stringImage;
        try {
            // A NullPointerException or ClassCastException from a drawable or bitmap access is
            // mapped to N/A rather than failing the view.
            if (imageView.getDrawable() instanceof BitmapDrawable)
                stringImage = encodeBitmap((((BitmapDrawable) imageView.getDrawable()).getBitmap()));
            else if (imageView.getDrawable() instanceof ColorDrawable)
                stringImage = colorToHex(((ColorDrawable) imageView.getDrawable()).getColor());
            else
                stringImage = NOT_AVAILABLE;
        } catch(NullPointerException e) {
            stringImage = NOT_AVAILABLE;
        } catch(ClassCastException e) {
            stringImage = NOT_AVAILABLE;
        }

        return stringImage;
    }

    /**
     * get the image (base64) for the bitmap drawable set as the background of the view
     * @param view target view
     * @return base64 encoded bitmap
     */
    private String backgroundImage(@NonNull View view) {
        BitmapDrawable drawable = null;
        if (view.getBackground() instanceof BitmapDrawable)
         drawable = (BitmapDrawable) view.getBackground();
        // A missing or non-bitmap background goes through encodeBitmap(null), which gives N/A.
        return drawable !=null ? encodeBitmap(drawable.getBitmap()) : encodeBitmap(null);
    }

    /**
     * get the hex color for the background color of the view
     * @param view target view
     * @return hex color
     */
    private String backgroundColor(@NonNull View view) {
        // Only a plain ColorDrawable background yields a color. Any other drawable, or no
        // background, gives N/A.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
            if (colorDrawable != null)
                return colorToHex(colorDrawable.getColor());
        }
        return NOT_AVAILABLE;
    }

    /**
     * Reads the private field sSystemFontMap of Typeface via reflection in order to get a map
     * between android system typefaces and their names.
     *
     * @return Typeface to name map. Empty in case the field couldn't be read
     */
    private Map<Typeface, String> getSystemFonts(){

        // The platform's name-to-typeface map is inverted here so that a label's typeface can be
        // looked up to find its name.
        Map<Typeface, String> systemTypefaces = new HashMap<>();

        try {
            Typeface regular = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // The field is private. If it is absent or cannot be read, the catch logs the error
            // and the empty map is returned.
            Field declaredField = android.graphics.Typeface.class.getDeclaredField("sSystemFontMap");
            declaredField.setAccessible(true);
            Map<String, Typeface> systemFontMap = (Map<String, Typeface>) declaredField.get(regular);
            for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet()) {
                // If several names map to one typeface, the entry iterated last overwrites the
                // others.
                systemTypefaces.put(entry.getValue(), entry.getKey());
            }
        } catch (Exception e) {
            Logger.logError("StylingMetadataViewParser-getSystemFonts: " + e.getMessage());
        }

        return systemTypefaces;
    }

    private int readGravity(@NonNull LinearLayout view) {
        // The default 0 equals Gravity.NO_GRAVITY, so any reflection failure ends up reported as
        // N/A.
        int gravity = 0;
        try {
            // getDeclaredField searches only the view's runtime class, not its superclasses.
            Field field = view.getClass().getDeclaredField("mGravity");
            field.setAccessible(true);
            gravity = (int) field.get(view);
        } catch (Exception e) {
            Logger.logError("StylingMetadataViewParser-getGravityLinearLayout: " + e.getMessage());
        }
        return gravity;
    }

}
