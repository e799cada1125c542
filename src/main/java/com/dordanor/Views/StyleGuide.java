package com.dordanor.Views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.dordanor.Application;
import com.dordanor.Utilities.StringsLocalizer;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * The app's colours, text styles and sizes, and the small markup language used by the texts
 * (see formatString).
 */
public final class StyleGuide
{
    private static float sFontScale = 1f;

    private StyleGuide()
    {
    }

    public static final class COLOR
    {
        public static final int PRIMARY = 0xFF2F80ED;
        public static final int TITLE = 0xFF1F2933;
        public static final int TEXT_BODY = 0xFF3E4C59;
        public static final int TEXT_SECONDARY = 0xFF7B8794;
        public static final int SEPARATOR = 0xFFD9DEE3;
        public static final int BACKGROUND_LIGHT = 0xFFF5F7FA;
        public static final int BACKGROUND_DARK = 0xFF1B1F24;
        public static final int POPUP_BACKGROUND = 0x99000000;
        public static final int BLACK_TRANSPARENT = 0x66000000;
        public static final int TOUCH_INDICATOR_DARK = 0x33000000;
        public static final int TOUCH_INDICATOR_LIGHT = 0x55FFFFFF;

        // Colours that the memo JSON names ("Color", "IconColor", "TextColor", ...)
        public static final int POPUP_ICON = PRIMARY;
        public static final int ELEMENT = 0xFF9AA5B1;
        public static final int WHITE = 0xFFFFFFFF;
        public static final int LIGHT_BG_MINIAPPS = 0xFFE8F1FD;

        private COLOR()
        {
        }

        /**
         * The colour of a field named in any case, e.g. "title" or "TEXT_BODY"; 0 for an unknown
         * name.
         */
        static int forName(String name)
        {
            try
            {
                return COLOR.class.getField(name.trim().toUpperCase(Locale.US)).getInt(null);
            }
            catch (Exception e)
            {
                return 0;
            }
        }
    }

    public static final class TYPEFACE
    {
        public static final Typeface DEFAULT = Typeface.DEFAULT;

        private TYPEFACE()
        {
        }
    }

    /** Sizes in pixels. */
    public static final class SIZEI
    {
        public static final int PADDING_EDGE = UIUtils.dpToPxi(16, Application.get());

        private SIZEI()
        {
        }
    }

    /** Elevations in dp. */
    public static final class ELEVATION_DP
    {
        public static final int FLOATING_ACTION = 6;
        public static final int DIALOG = 24;

        private ELEVATION_DP()
        {
        }
    }

    /**
     * Text styles. A style name in formatString, or a tag of the same name, picks one: "h2" to
     * "h5", "title", "item", "regular" and "s" (small).
     */
    public enum Style
    {
        H2(28, true),
        H3(22, true),
        H4(20, true),
        H5(18, true),
        TITLE(17, true),
        ITEM(16, true),
        REGULAR(15, false),
        SMALL(13, false);

        private final float mSizeDp;
        private final boolean mBold;

        Style(float sizeDp, boolean bold)
        {
            mSizeDp = sizeDp;
            mBold = bold;
        }

        float getTextSize()
        {
            return UIUtils.dpToPx(mSizeDp, Application.get()) * sFontScale;
        }

        int getTypefaceStyle()
        {
            return mBold ? Typeface.BOLD : Typeface.NORMAL;
        }

        /** Sets this style's size and weight on the whole text, keeping its colours. */
        public void apply(Spannable text)
        {
            text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, getTypefaceStyle(), 0, getTextSize(), 0), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        /** The style with this name in any case, or null. */
        static Style forName(String name)
        {
            if (name == null)
                return null;
            switch (name.toLowerCase(Locale.US))
            {
                case "h2": return H2;
                case "h3": return H3;
                case "h4": return H4;
                case "h5": return H5;
                case "title": return TITLE;
                case "item": return ITEM;
                case "regular": return REGULAR;
                case "s": return SMALL;
                default: return null;
            }
        }
    }

    /**
     * Typeface, size and colour for a run of text. A colour of 0 keeps the paint's colour. Every
     * line the span touches is at least textSize + lineSpacing high.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan implements LineHeightSpan
    {
        private final Typeface mTypeface;
        private final float mTextSize;
        private final float mLineSpacing;
        private int mColor;

        public CustomTypefaceSpan(Typeface family, int style, int color, float textSize, float lineSpacing)
        {
            mTypeface = Typeface.create(family, style);
            mColor = color;
            mTextSize = textSize;
            mLineSpacing = lineSpacing;
        }

        public int getColor()
        {
            return mColor;
        }

        public void setColor(int color)
        {
            mColor = color;
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            paint.setTypeface(mTypeface);
            if (mTextSize > 0)
                paint.setTextSize(mTextSize);
        }

        @Override
        public void updateDrawState(TextPaint paint)
        {
            updateMeasureState(paint);
            if (mColor != 0)
                paint.setColor(mColor);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fm)
        {
            int missing = Math.round(mTextSize + mLineSpacing) - (fm.descent - fm.ascent);
            if (missing > 0)
            {
                fm.descent += missing;
                fm.bottom += missing;
            }
        }
    }

    public static void setSystemFontScale(float fontScale)
    {
        sFontScale = fontScale;
    }

    public static boolean isRTLLanguage()
    {
        String lang = StringsLocalizer.getLang();
        Locale locale = lang != null ? Locale.forLanguageTag(lang) : Locale.getDefault();
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /** The ripple that shows touches on a borderless control; dark for light backgrounds. */
    public static Drawable createTouchIndicator(boolean dark)
    {
        return UIUtils.createRippleBackground(null, dark);
    }

    public static Spannable formatString(Context context, CharSequence text)
    {
        return formatString(context, text, null, 0);
    }

    public static Spannable formatString(Context context, CharSequence text, int color)
    {
        return formatString(context, text, null, color);
    }

    /**
     * Turns marked-up text into styled text. The base style is named by style (regular when empty
     * or unknown; "u" is regular and underlined) and the base colour is color (body text when 0).
     * Tags:
     * <br> line break, <brs> short line break, <b> <r> <bs> <remark_bold> bold, <u> underline,
     * <a> link (underlined, primary colour), <s> small, <h2>..<h5> <title> <item> the styles of
     * those names, <color=name> a COLOR by name. Other tags are kept as text.
     */
    public static Spannable formatString(Context context, CharSequence text, String style, int color)
    {
        Style baseStyle = Style.forName(style);
        if (baseStyle == null)
            baseStyle = Style.REGULAR;

        TextState state = new TextState(baseStyle, color != 0 ? color : COLOR.TEXT_BODY, "u".equalsIgnoreCase(style));
        ArrayDeque<TextState> stack = new ArrayDeque<>();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String s = text == null ? "" : text.toString();

        int index = 0;
        while (index < s.length())
        {
            int open = s.indexOf('<', index);
            int close = open < 0 ? -1 : s.indexOf('>', open);
            if (close < 0)
            {
                state.append(builder, s.substring(index));
                break;
            }
            state.append(builder, s.substring(index, open));
            index = close + 1;

            String tag = s.substring(open + 1, close).trim().toLowerCase(Locale.US);
            if (tag.equals("br"))
            {
                state.append(builder, "\n");
            }
            else if (tag.equals("brs"))
            {
                TextState small = state.copy();
                small.mTextSize /= 2;
                small.append(builder, "\n");
            }
            else if (tag.startsWith("/") && isKnownTag(tag.substring(1)))
            {
                if (!stack.isEmpty())
                    state = stack.pop();
            }
            else if (isKnownTag(tag))
            {
                stack.push(state);
                state = state.copy();
                state.applyTag(tag);
            }
            else
            {
                state.append(builder, s.substring(open, close + 1));
            }
        }
        return builder;
    }

    private static boolean isKnownTag(String tag)
    {
        switch (tag)
        {
            case "b": case "r": case "bs": case "remark_bold": case "u": case "a": case "s":
            case "h2": case "h3": case "h4": case "h5": case "title": case "item": case "color":
                return true;
            default:
                return tag.startsWith("color=");
        }
    }

    /** The look of the text at one point of formatString's markup. */
    private static class TextState
    {
        float mTextSize;
        int mTypefaceStyle;
        int mColor;
        boolean mUnderline;

        TextState(Style style, int color, boolean underline)
        {
            mTextSize = style.getTextSize();
            mTypefaceStyle = style.getTypefaceStyle();
            mColor = color;
            mUnderline = underline;
        }

        TextState copy()
        {
            TextState copy = new TextState(Style.REGULAR, mColor, mUnderline);
            copy.mTextSize = mTextSize;
            copy.mTypefaceStyle = mTypefaceStyle;
            return copy;
        }

        void applyTag(String tag)
        {
            Style style = Style.forName(tag);
            if (style != null)
            {
                mTextSize = style.getTextSize();
                mTypefaceStyle = style.getTypefaceStyle();
            }
            else if (tag.equals("u"))
            {
                mUnderline = true;
            }
            else if (tag.equals("a"))
            {
                mUnderline = true;
                mColor = COLOR.PRIMARY;
            }
            else if (tag.startsWith("color="))
            {
                int color = COLOR.forName(tag.substring("color=".length()));
                if (color != 0)
                    mColor = color;
            }
            else if (!tag.equals("color"))
            {
                // b, r, bs, remark_bold
                mTypefaceStyle = Typeface.BOLD;
            }
        }

        void append(SpannableStringBuilder builder, String text)
        {
            if (text.isEmpty())
                return;
            int start = builder.length();
            builder.append(text);
            int end = builder.length();
            builder.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, mTypefaceStyle, mColor, mTextSize, 0), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mUnderline)
                builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
