/*
 * Decides how many lines a notification's title and labels get within a given pixel width, keeping
 * room for a "+N" text that counts the further notifications. Both constructors measure strings
 * with a Paint through getTextWidth, estimate wrapped line counts with calculateTextLineCount, and
 * store the results in final fields. The three-label constructor may drop the second label when
 * the first one needs two lines, which also changes the count text.
 */
package com.velnenor.home.badge;

import android.graphics.Paint;
import android.text.TextUtils;

import com.velnenor.flix.util.Utils;

import java.util.Locale;

public final class NotificationTextData {

    public final String title;
    public final int titleLineCount;

    public final String label1;
    public final int label1LineCount;

    public final String label2;
    public final int label2LineCount;

    public final String remainingEventsCountText;

    public NotificationTextData(
            String title,
            String label1,
            String label2,
            int entryCount,
            int availableTextWidth,
            Paint textPaint) {

        boolean hasTitle = !TextUtils.isEmpty(title);

        this.title = title;
        this.titleLineCount = hasTitle ? 1 : 0;

        this.label1 = label1;

        // One entry is assumed to be shown as label1. The width of "+N" for the rest is taken off
        // before measuring, so label1 wraps earlier whenever a count is shown.
        int remainingCount = entryCount - 1;
        int remainingEventsCountTextWidth = remainingCount > 0 ? getTextWidth(
                getRemainingEventsCountText(remainingCount), textPaint) : 0;
        label1LineCount = calculateTextLineCount(label1, 1, 2, textPaint,
                availableTextWidth - remainingEventsCountTextWidth);
        // When label1 wraps to two lines, label2 is hidden and the count keeps entryCount - 1.
        // Otherwise label2 counts as a shown entry. Example: entryCount 3 reserves width for "+2";
        // if label1 fits on one line, label2 shows and the text becomes "+1".
        if (label1LineCount > 1) {
            this.label2 = "";
            label2LineCount = 0;
        } else {
            this.label2 = label2;
            label2LineCount = 1;
            remainingCount = entryCount - 2;
        }

        remainingEventsCountText = getRemainingEventsCountText(remainingCount);
    }

    /**
     * Creates text data with a title and a single content label.
     *
     * @param title             The title label of the notification.
     * @param content           The contents that should be displayed in the body.
     * @param notificationCount The number of notifications; all but the first are shown as a
     *                          remaining events count.
     * @param availableWidth    The total available width to allocate text to.
     */
    public NotificationTextData(String title, String content, int notificationCount, int
            availableWidth, Paint titlePaint, Paint contentPaint) {

        // The remaining events count text takes width from the labels.
        int remainingCount = notificationCount - 1;
        remainingEventsCountText = getRemainingEventsCountText(remainingCount);
        int remainingEventsCountTextWidth = remainingCount > 0 ? getTextWidth(
                remainingEventsCountText, contentPaint) : 0;

        this.title = title;
        this.label1 = content;
        this.label2 = "";
        this.label2LineCount = 0;

        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasContent = !TextUtils.isEmpty(content);

        // A title alone or content alone gets 2 to 3 lines, instead of the 1 to 2 lines content
        // gets beside a title.
        if (hasTitle && hasContent) {
            titleLineCount = 1;
            label1LineCount = calculateTextLineCount(label1, 1, 2, contentPaint,
                    availableWidth - remainingEventsCountTextWidth);
        } else if (hasTitle && !hasContent) {
            titleLineCount = calculateTextLineCount(title, 2, 3, titlePaint, availableWidth -
                    remainingEventsCountTextWidth);
            label1LineCount = 0;
        } else if (!hasTitle && hasContent) {
            titleLineCount = 0;
            label1LineCount = calculateTextLineCount(label1, 2, 3, contentPaint, availableWidth -
                    remainingEventsCountTextWidth);
        } else {
            titleLineCount = 0;
            label1LineCount = 0;
        }
    }

    /**
     * Returns an empty string for zero or negative counts, so a single notification shows no count
     * text.
     */
    private static String getRemainingEventsCountText(int count) {
        String overflowSummaryText = "";
        if (count > 0) {
            overflowSummaryText = String.format(Locale.getDefault(), "+%d", count);
        }
        return overflowSummaryText;
    }

    /**
     * The measured width is grown by 2% and truncated to int before the integer division, and one
     * is added for the first line. Example: a width of 300 in 200 pixels gives 306 / 200 = 1, plus
     * 1 = 2 lines.
     */
    private static int calculateTextLineCount(String title, int minLines, int maxLines, Paint
            textPaint, int availableWidth) {
        // Text width with 2% padding
        int lineCount = (int) (getTextWidth(title, textPaint) * 1.02f) / availableWidth + 1;
        // Restrict text lines
        return Utils.clamp(lineCount, minLines, maxLines);
    }

    /**
     * Rounds the fractional width up, so a partial pixel counts as a full one.
     */
    private static int getTextWidth(String text, Paint paint) {
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public final String toString() {
        return "NotificationTextData{" +
                "title='" + title + '\'' +
                ", titleLineCount=" + titleLineCount +
                ", label1='" + label1 + '\'' +
                ", label1LineCount=" + label1LineCount +
                ", label2='" + label2 + '\'' +
                ", label2LineCount=" + label2LineCount +
                ", remainingEventsCountText='" + remainingEventsCountText + '\'' +
                '}';
    }
}
