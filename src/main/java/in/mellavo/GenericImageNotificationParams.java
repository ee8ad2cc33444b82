/*
 * Collects drawable, layout, text and colour settings for a custom notification and turns them
 * into RemoteViews for its expanded and collapsed layouts. The constructor fills defaults from the
 * Context. Callers then use setters: a combined setter such as setBackground fills every size
 * variant and a size-specific setter overrides just one, so the combined call has to come first.
 * The no-argument generateBigView and generateSmallView fill image slots and, only for the default
 * layouts, a CTA label sized by screen width. The overloads taking a String fill word hint slots
 * and heading texts, replace %TEXT% with the replacement word and colour the word after the first
 * apostrophe.
 */
package in.mellavo;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import in.mellavo.wordtour.R;

class GenericImageNotificationParams {
    /**
     * Layout ids for the expanded and collapsed views, plus an image that is only returned through
     * getExpandableImage.
     */
    int bigViewResource, smallViewResource, expandableImage;
    /**
     * Each resource has a base, a Large and a Small variant; the generators read the Large and
     * Small ones.
     */
    int background, backgroundLarge, backgroundSmall, iconResource, iconResourceLarge, iconResourceSmall, ctaIcon, ctaIconLarge, ctaIconSmall, smallTextImage, largeTextImage;
    String CTAText, headingText, subHeadingText;
    /**
     * Sizes are in sp and only generateBigView(String) applies them; both colours start white and
     * serve the big subheading and the small heading.
     */
    int defaultHeadingSize = 25, defaultSubHeadingSize = 21, defaultSubHeadingColor, defaultSmallHeadingColor;
    /**
     * Top padding in pixels for hint_3, applied only while the big layout is the default one.
     */
    int bigViewPaddingTop = 0;
    String smallHeadingText, smallSubHeadingText;
    /**
     * Replaces %TEXT% and sets the length of the highlighted span in every heading text.
     */
    String textReplacementWord;


    Context context;

    public RemoteViews generateBigView() {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), bigViewResource);
        contentView.setImageViewResource(R.id.hint_1, backgroundLarge);
        contentView.setImageViewResource(R.id.hint_2, iconResourceLarge);
        contentView.setImageViewResource(R.id.hint_3, largeTextImage);
        contentView.setImageViewResource(R.id.lets_play, ctaIconLarge);
        // The CTA label and its sizing exist only for the default large layout, so a custom
        // bigViewResource gets images alone.
        if (bigViewResource == R.layout.generic_notif_large) {
            contentView.setTextViewText(R.id.lets_play_text, CTAText);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Screen width in dp: 1080 px at density 3.0 gives 360 dp.
            float wDp = displayMetrics.widthPixels / displayMetrics.density;
            // CTAText must be set here, because its length is read. An 11-character label on that
            // 360 dp screen drops to 12 sp; 10 characters or fewer, or a width of 600 dp or more,
            // keeps the layout's own size.
            if (CTAText.length() > 10 && wDp<600) {
                contentView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 12);
            }
            contentView.setViewPadding(R.id.hint_3, 0, bigViewPaddingTop, 0, 0);//setting padding for big view
        }
        return contentView;
    }


    public RemoteViews generateSmallView() {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), smallViewResource);
        contentView.setImageViewResource(R.id.hint_small_1, backgroundSmall);
        contentView.setImageViewResource(R.id.hint_small_2, iconResourceSmall);
        contentView.setImageViewResource(R.id.hint_small_3, smallTextImage);
        contentView.setImageViewResource(R.id.lets_play, ctaIconSmall);

        if (smallViewResource == R.layout.generic_notif_small) {
            contentView.setTextViewText(R.id.lets_play_text, CTAText);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float wDp = displayMetrics.widthPixels / displayMetrics.density;
            // Shrink long CTA text on narrower screens
            if (CTAText.length() >= 11) {
                // With 11 or more characters: below 600 dp the label gets 10 sp, from 600 to 799
                // dp it gets 18 sp, and at 800 dp or more (1600 px at density 2.0) the layout's
                // size stays.
                if (wDp < 600) {
                    contentView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (wDp < 800) {
                    contentView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        }
        return contentView;
    }


    /**
     * Builds the text variant of the expanded view: word_hint images, heading and subheading
     * styling, and the large CTA icon; a null heading or subheading leaves that view as the layout
     * defines it.
     */
    public RemoteViews generateBigView(String version) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), bigViewResource);

        contentView.setImageViewResource(R.id.word_hint_1, backgroundLarge);
        contentView.setImageViewResource(R.id.word_hint_2, iconResourceLarge);

        if (headingText != null) {
            String headingText = this.headingText;
            contentView.setTextViewTextSize(R.id.text_heading, TypedValue.COMPLEX_UNIT_SP, defaultHeadingSize);
            // A heading with the placeholder is drawn white with the word put in; a heading
            // without one is drawn wholly in yellow_answer. textReplacementWord must be non-null
            // in the placeholder case, because String.replace rejects a null replacement.
            if (headingText.indexOf("%TEXT%") >= 0) {
                contentView.setTextColor(R.id.text_heading, context.getResources().getColor(R.color.white));
                // Only a local copy is replaced, so a second call still finds the placeholder.
                headingText = headingText.replace("%TEXT%", textReplacementWord);
            } else {
                contentView.setTextColor(R.id.text_heading, context.getResources().getColor(R.color.yellow_answer));
            }
            SpannableString spannableStringHeading = new SpannableString(headingText);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_answer));
            // Highlights the replacement word, taken to start right after the first apostrophe: in
            // "Find 'CAT' now" with the word CAT the apostrophe is at index 5, so characters 6 to
            // 9 turn yellow_answer.
            if (headingText.indexOf("\'") >= 0 && textReplacementWord != null) {
                spannableStringHeading.setSpan(foregroundSpan, headingText.indexOf("\'") + 1, headingText.indexOf("\'") + textReplacementWord.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setTextViewText(R.id.text_heading, spannableStringHeading);

        }
        if (subHeadingText != null) {
            // The subheading always gets the configurable colour and size; the heading's colour
            // depends on the placeholder instead.
            contentView.setTextColor(R.id.text_sub_heading, defaultSubHeadingColor);
            contentView.setTextViewTextSize(R.id.text_sub_heading, TypedValue.COMPLEX_UNIT_SP, defaultSubHeadingSize);
            if (textReplacementWord != null) {
                // This writes back to the field, so after the first call the placeholder is gone
                // and a later change of the word no longer alters the subheading.
                subHeadingText = subHeadingText.replace("%TEXT%", textReplacementWord);
            }
            SpannableString spannableStringSubHeading = new SpannableString(subHeadingText);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_answer));
            if (subHeadingText.indexOf("\'") >= 0 && textReplacementWord != null) {
                spannableStringSubHeading.setSpan(foregroundSpan, subHeadingText.indexOf("\'") + 1, subHeadingText.indexOf("\'") + textReplacementWord.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setTextViewText(R.id.text_sub_heading, spannableStringSubHeading);
        }
        contentView.setImageViewResource(R.id.lets_play, ctaIconLarge);
        return contentView;
    }

    /**
     * Builds the collapsed text variant; it reads the Large background, icon and CTA icon, so the
     * Small setters have no effect on it.
     */
    public RemoteViews generateSmallView(String version) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), smallViewResource);
        contentView.setImageViewResource(R.id.word_hint_1, backgroundLarge);
        contentView.setImageViewResource(R.id.word_hint_2, iconResourceLarge);
        if (smallHeadingText != null) {
            // No text size is set here, so the layout's own size applies.
            contentView.setTextColor(R.id.text_heading, defaultSmallHeadingColor);
            if (textReplacementWord != null) {
                // The replacement rewrites the field, so repeated calls reuse the replaced text.
                smallHeadingText = smallHeadingText.replace("%TEXT%", textReplacementWord);
            }
            SpannableString spannableStringHeading = new SpannableString(smallHeadingText);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_answer));
            if (smallHeadingText.indexOf("\'") >= 0 && textReplacementWord != null) {
                spannableStringHeading.setSpan(foregroundSpan, smallHeadingText.indexOf("\'") + 1, smallHeadingText.indexOf("\'") + textReplacementWord.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setTextViewText(R.id.text_heading, spannableStringHeading);

        }
        if (smallSubHeadingText != null) {
            // The subheading colour is fixed white here; setDefaultSubHeadingColor affects only
            // the big view.
            contentView.setTextColor(R.id.text_sub_heading, context.getResources().getColor(R.color.white));
            if (textReplacementWord != null) {
                // Written back to the field, as with smallHeadingText above.
                smallSubHeadingText = smallSubHeadingText.replace("%TEXT%", textReplacementWord);
            }
            SpannableString spannableStringSubHeading = new SpannableString(smallSubHeadingText);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_answer));
            if (smallSubHeadingText.indexOf("\'") >= 0 && textReplacementWord != null) {
                spannableStringSubHeading.setSpan(foregroundSpan, smallSubHeadingText.indexOf("\'") + 1, smallSubHeadingText.indexOf("\'") + textReplacementWord.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setTextViewText(R.id.text_sub_heading, spannableStringSubHeading);
        }
        contentView.setImageViewResource(R.id.lets_play, ctaIconLarge);
        return contentView;
    }
    public int getExpandableImage() {
        return expandableImage;
    }

    public GenericImageNotificationParams(Context context) {
        this.context = context;
        // The default CTA icon fills ctaIcon, ctaIconLarge and ctaIconSmall; setCTAIcon or the
        // size-specific setters override it.
        this.ctaIcon = R.drawable.notif_cta;
        this.ctaIconLarge = R.drawable.notif_cta;
        this.ctaIconSmall = R.drawable.notif_cta;
        // The CTA label branches in the no-argument generators run only while these default
        // layouts are kept.
        this.bigViewResource = R.layout.generic_notif_large;
        this.smallViewResource = R.layout.generic_notif_small;
        // Both colours are resolved from the given context once, here.
        defaultSubHeadingColor = context.getResources().getColor(R.color.white);
        defaultSmallHeadingColor = context.getResources().getColor(R.color.white);
    }

    /**
     * Fills all three background fields, so call it before setBackgroundLarge or
     * setBackgroundSmall, or it overwrites them.
     */
    public void setBackground(int background) {
        this.background = background;
        this.backgroundSmall = background;
        this.backgroundLarge = background;
    }

    public void setBackgroundLarge(int backgroundLarge) {
        this.backgroundLarge = backgroundLarge;
    }

    public void setBackgroundSmall(int backgroundSmall) {
        this.backgroundSmall = backgroundSmall;
    }

    public void setBigViewPaddingTop(int bigViewPaddingTop) {
        this.bigViewPaddingTop = bigViewPaddingTop;
    }

    public void setBigViewResource(int bigViewResource) {
        this.bigViewResource = bigViewResource;
    }

    /**
     * The same order applies here: a later setCTAIcon replaces values from setCTAIconLarge and
     * setCTAIconSmall.
     */
    public void setCTAIcon(int ctaIcon) {
        this.ctaIcon = ctaIcon;
        this.ctaIconSmall = ctaIcon;
        this.ctaIconLarge = ctaIcon;
    }

    public void setCTAIconLarge(int ctaIconLarge) {
        this.ctaIconLarge = ctaIconLarge;
    }

    public void setCTAIconSmall(int ctaIconSmall) {
        this.ctaIconSmall = ctaIconSmall;
    }

    /**
     * Must be non-null before a no-argument generator runs with a default layout.
     */
    public void setCTAText(String CTAText) {
        this.CTAText = CTAText;
    }


    public void setDefaultHeadingSize(int defaultHeadingSize) {
        this.defaultHeadingSize = defaultHeadingSize;
    }

    public void setDefaultSmallHeadingColor(int defaultSmallHeadingColor) {
        this.defaultSmallHeadingColor = defaultSmallHeadingColor;
    }

    public void setDefaultSubHeadingColor(int defaultSubHeadingColor) {
        this.defaultSubHeadingColor = defaultSubHeadingColor;
    }

    public void setDefaultSubHeadingSize(int defaultSubHeadingSize) {
        this.defaultSubHeadingSize = defaultSubHeadingSize;
    }

    public void setExpandableImage(int expandableImage) {
        this.expandableImage = expandableImage;
    }

    public void setHeadingText(String headingText) {
        this.headingText = headingText;
    }

    /**
     * The same order applies: call this before the Large and Small icon setters.
     */
    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
        this.iconResourceLarge = iconResource;
        this.iconResourceSmall = iconResource;
    }

    public void setIconResourceLarge(int iconResourceLarge) {
        this.iconResourceLarge = iconResourceLarge;
    }

    public void setIconResourceSmall(int iconResourceSmall) {
        this.iconResourceSmall = iconResourceSmall;
    }


    public void setLargeTextImage(int largeTextImage) {
        this.largeTextImage = largeTextImage;
    }

    public void setSmallHeadingText(String smallHeadingText) {
        this.smallHeadingText = smallHeadingText;
    }

    public void setSmallSubHeadingText(String smallSubHeadingText) {
        this.smallSubHeadingText = smallSubHeadingText;
    }

    public void setSmallTextImage(int smallTextImage) {
        this.smallTextImage = smallTextImage;
    }

    public void setSmallViewResource(int smallViewResource) {
        this.smallViewResource = smallViewResource;
    }

    public void setSubHeadingText(String subHeadingText) {
        this.subHeadingText = subHeadingText;
    }

    /**
     * May stay null only if no heading passed to generateBigView(String) contains %TEXT%; the
     * other texts simply skip the replacement.
     */
    public void setTextReplacementWord(String textReplacementWord) {
        this.textReplacementWord = textReplacementWord;
    }
}
