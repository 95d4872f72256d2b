/*
 * Builds an immutable snapshot of one status bar notification for display: its title and text,
 * recent message lines, an icon, a color, click intent, flags, rank, channel and key. Message text
 * comes from the first source that yields any non-empty lines, in this order: the MessagingStyle
 * messages, then the raw EXTRA_MESSAGES bundles (API 24+), then EXTRA_TEXT_LINES. The icon comes
 * from the first that loads: the small badge icon (API 26+), the large icon, the small icon, then
 * the platform default app icon. Both small-icon paths are tinted to contrast with the context
 * menu background. Equality and hashing use only the notification key.
 */
package com.velnenor.home.badge;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.home.shortcut.AppContextMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper for the data from a status bar notification.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class NotificationData {

    /**
     * May be null when no notification icon loads and the default app icon is not found.
     */
    public final Drawable iconDrawable;

    public final PendingIntent intent;

    public final boolean autoCancel;

    public final NotificationTextData textData;

    public final String key;

    /**
     * Copied from Notification.number; it is passed to the text data only when fewer than two
     * message lines are found.
     */
    public final int numberOfEvents;

    /**
     * The notification's accent color, or a default counter text color when the notification sets
     * none (TRANSPARENT).
     */
    public final int color;

    public final boolean dismissable;

    /**
     * Stored as given by the caller; not derived from the notification.
     */
    public final int rank;

    /**
     * Always null below API 26, where notifications have no channels.
     */
    public final String channelId;

    /**
     * Create a new NotificationData from a status bar notification.
     *
     * @param statusBarNotification The status bar notification used as source.
     * @param rank Current ranking of the status bar notification compared to other notifications.
     * @param highlightColor The color that will be used for highlighting text.
     * @param titlePaint Paint with all needed settings loaded to draw the title.
     * @param textPaint Paint with all needed settings loaded to draw the text.
     * @param context Context for loading resources.
     */
    public NotificationData(StatusBarNotification statusBarNotification, int rank,
            int highlightColor, Paint titlePaint, Paint textPaint, Context context) {
        Notification notification = statusBarNotification.getNotification();

        CharSequence titleCharSeq = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // A missing title becomes "" so that getTextList can compare senders with title.equals
        // without a null check.
        String title = titleCharSeq != null ? titleCharSeq.toString() : "";

        CharSequence textCharSeq = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        String text = textCharSeq != null ? textCharSeq.toString() : "";

        numberOfEvents = notification.number;

        // With two or more lines, the text data holds the last two and the line count. For
        // example, three messages give index 2 as the newest line, index 1 as the one before, and
        // a count of 3; otherwise the plain title and text are used with numberOfEvents.
        List<String> texts = getTextList(notification, title);
        if (texts.size() > 1) {
            textData = new NotificationTextData(title, texts.get(texts.size() - 1),
                    texts.get(texts.size() - 2), texts.size(), highlightColor, textPaint);
        } else {
            textData = new NotificationTextData(title, text, numberOfEvents, highlightColor,
                    titlePaint, textPaint);
        }
        iconDrawable = getIconDrawable(notification, context);

        // Color.TRANSPARENT (0) is the value a notification has when it sets no color.
        if (notification.color == Color.TRANSPARENT) {
            color = context.getResources().getColor(
                    R.color.app_context_menu_notification_counter_text_default_color);
        } else {
            color = notification.color;
        }

        intent = notification.contentIntent;
        // autoCancel mirrors FLAG_AUTO_CANCEL. The notification counts as dismissable unless it
        // carries FLAG_ONGOING_EVENT.
        autoCancel = (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
        dismissable = (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = notification.getChannelId();
        } else {
            channelId = null;
        }
        this.rank = rank;
        // Unique per posted notification; equals and hashCode depend only on this value.
        key = statusBarNotification.getKey();
    }

    /**
     * Tries each icon source in turn and stops at the first drawable that loads; only small icons
     * are tinted, the large icon is used as is.
     */
    private static Drawable getIconDrawable(Notification notification, Context context) {
        Icon icon;
        Drawable iconDrawable = null;
        Resources resources = context.getResources();

        // Build.VERSION_CODES.O only, load using the new API...
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The small icon is chosen first only when the app asks for a small badge icon and one
            // exists.
            if (notification.getBadgeIconType() == Notification.BADGE_ICON_SMALL
                    && (icon = notification.getSmallIcon()) != null) {
                Drawable smallIcon = icon.loadDrawable(context);
                if (smallIcon != null) {
                    iconDrawable = tintIcon(smallIcon, context, notification);
                }
            }
        }

        // Reached below API 26, or when the badge-icon path produced nothing.
        if (iconDrawable == null) {
            if ((icon = notification.getLargeIcon()) != null) {
                iconDrawable = icon.loadDrawable(context);
            } else if ((icon = notification.getSmallIcon()) != null) {
                Drawable smallIcon = icon.loadDrawable(context);
                if (smallIcon != null) {
                    iconDrawable = tintIcon(smallIcon, context, notification);
                }
            }
        }
        // The last resort is the default app icon at the shortcut icon density; NotFoundException
        // is swallowed, so null can still be returned.
        if (iconDrawable == null) {
            // Default icon
            try {
                int dpi = AppContextMenuView.getShortcutIconDensity();
                iconDrawable = resources.getDrawableForDensity(
                        android.R.mipmap.sym_def_app_icon, dpi);
            } catch (Resources.NotFoundException ignore) {
            }
        }
        return iconDrawable;
    }

    /**
     * Returns a mutated copy of the small icon, tinted with the notification color darkened as
     * needed to reach a 4.5:1 contrast ratio against the menu background.
     */
    private static Drawable tintIcon(Drawable smallIcon, Context context,
            Notification notification) {
        final Resources resources = context.getResources();

        int colorBg;
        // The background color is sampled from the horizontal middle of row 1 of the menu
        // background bitmap, with a color resource used if the bitmap cannot be decoded.
        Bitmap menuBitmap =
                BitmapFactory.decodeResource(resources, R.drawable.context_menu_bottom_bg);
        if (menuBitmap != null) {
            int x = menuBitmap.getWidth() / 2;
            int y = 1;
            colorBg = menuBitmap.getPixel(x, y);
        } else {
            colorBg = resources.getColor(R.color.app_context_menu_bg_color);
        }

        // Remove transparency from background color.
        int red = Color.red(colorBg);
        int green = Color.green(colorBg);
        int blue = Color.blue(colorBg);
        // calculateContrast rejects a translucent background, so alpha is forced to 255.
        colorBg = Color.argb(255, red, green, blue);

        int colorFg;
        // Same fallback rule as the color field, but with the icon default color resource.
        if (notification.color != Color.TRANSPARENT) {
            colorFg = notification.color;
        } else {
            colorFg = context.getResources().getColor(
                    R.color.app_context_menu_notification_icon_default_color);
        }
        // 4.5 is WCAG AA level
        double contrast = ColorUtils.calculateContrast(colorFg, colorBg);
        // Only the L (lightness) component is searched, with a and b kept fixed. For example, if L
        // starts at 80, mid is 40; if 40 passes, low becomes 40 and the next mid is 60; if 60
        // fails, high becomes 60, and so on.
        if (contrast < 4.5) {
            int maxIter = 15;
            double epsilon = 0.00001;
            // Binary search on the luminance (between 0 and the original luminance) for the
            // highest value that still gives a contrast above 4.5 against the background.
            double[] LAB = new double[3];
            ColorUtils.colorToLAB(colorFg, LAB);
            double low = 0;
            double high = LAB[0];
            double a = LAB[1];
            double b = LAB[2];

            // Ends after 15 halvings, or once the interval is no wider than epsilon.
            for (int i = 0; i < maxIter && high - low > epsilon; i++) {
                double mid = (low + high) / 2;
                contrast = ColorUtils.calculateContrast(ColorUtils.LABToColor(mid, a, b), colorBg);
                if (contrast > 4.5) {
                    // Allowed
                    low = mid;
                } else {
                    // Not allowed
                    high = mid;
                }
            }
            // low is the last lightness that passed the contrast test, or 0 if no midpoint passed.
            colorFg = ColorUtils.LABToColor(low, a, b);
        }

        // mutate() to not change the resource drawable (smallIcon)
        Drawable drawable = smallIcon.mutate();
        // Clears any existing tint list first, so it cannot override the single tint set next.
        drawable.setTintList(null);
        drawable.setTint(colorFg);

        return drawable;
    }

    /**
     * Returns the non-empty message lines in notification order, oldest first, or an immutable
     * empty list when no source gives any line.
     */
    private static List<String> getTextList(Notification notification, String title) {
        NotificationCompat.MessagingStyle messagingStyle =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification
                );
        boolean hasSender = false;

        if (messagingStyle != null) {
            List<NotificationCompat.MessagingStyle.Message> messages = messagingStyle.getMessages();
            for (NotificationCompat.MessagingStyle.Message message : messages) {
                CharSequence sender = message.getSender();
                // Only display senders if someone else than title sent a message.
                if (!TextUtils.isEmpty(sender) && !title.equals(sender.toString())) {
                    hasSender = true;
                    break;
                }
            }
            List<String> formattedMessages = new ArrayList<>(messages.size());
            for (NotificationCompat.MessagingStyle.Message message : messages) {
                // Each line has the form "sender  text" with two spaces, or just the text. Lines
                // that end up empty are dropped.
                String result = "";
                // Only display senders if someone else than title sent a message.
                if (hasSender) {
                    CharSequence sender = message.getSender();
                    if (!TextUtils.isEmpty(sender)) {
                        result += sender;
                        result += "  ";
                    }
                }
                CharSequence text = message.getText();
                if (!TextUtils.isEmpty(text)) {
                    result += text;
                }
                if (!TextUtils.isEmpty(result)) {
                    formattedMessages.add(result);
                }
            }
            // If every message line was empty, fall through to the next source instead of
            // returning an empty list.
            if (!formattedMessages.isEmpty()) {
                return formattedMessages;
            }
        }

        // Platform messages are Bundles keyed by "sender" and "text"; entries that are not Bundles
        // are skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Parcelable[] messages =
                    notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null && messages.length > 0) {
                // Check if any messages has a sender and if so use the format:
                // "<sender>  <message>" otherwise just "<message>".
                boolean useSenders = false;
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] instanceof Bundle) {
                        Bundle m = (Bundle) messages[i];
                        CharSequence sender = m.getCharSequence("sender", "");
                        // Only display senders if someone else than title sent a message.
                        if (!(!TextUtils.isEmpty(sender) && !title.equals(sender.toString()))) {
                            continue;
                        }
                        useSenders = true;
                        break;
                    }
                }
                List<String> formattedMessages = new ArrayList<>(messages.length);
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] instanceof Bundle) {
                        Bundle message = (Bundle) messages[i];
                        String result = "";

                        if (useSenders) {
                            CharSequence sender = message.getCharSequence("sender", "");
                            if (!TextUtils.isEmpty(sender)) {
                                result += sender;
                                result += "  ";
                            }
                        }

                        CharSequence text = message.getCharSequence("text", "");
                        if (!TextUtils.isEmpty(text)) {
                            result += text;
                        }
                        if (!TextUtils.isEmpty(result)) {
                            formattedMessages.add(result);
                        }
                    }
                }
                if (!formattedMessages.isEmpty()) {
                    return formattedMessages;
                }
            }
        }


        // Severals messages in a list of lines.
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Inbox-style lines carry no sender; empty lines are skipped.
        if (lines != null && lines.length > 0) {
            List<String> formattedMessages = new ArrayList<String>(lines.length);
            for (int i = 0; i < lines.length; i++) {
                if (!TextUtils.isEmpty(lines[i])) {
                    formattedMessages.add(lines[i].toString());
                }
            }
            if (!formattedMessages.isEmpty()) {
                return formattedMessages;
            }
        }

        // No texts found
        return Collections.<String>emptyList();
    }

    /**
     * Two snapshots of the same notification key are equal even when their text, icon or rank
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotificationData that = (NotificationData) o;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // The color is printed as hex, for example color=0xff2196f3.
        return new StringBuilder(getClass().getSimpleName())
                .append("{").
                append("textData=" + textData).
                        append(", iconDrawable=" + iconDrawable).
                        append(", " + String.format("color=0x%x", color)).
                        append(", intent=" + (intent != null ? intent.toString() : intent)).
                        append(", autoCancel=" + autoCancel).
                        append(", dismissable=" + dismissable).
                        append(", rank=" + rank).
                        append(", key=" + key).
                        append(", numberOfEvents=" + numberOfEvents).
                        append(", channelId=" + channelId).
                        append('}').toString();

    }
}
