/*
 * Holds the settings for one notification (texts, icons, a layout id and tracking fields), which
 * callers read back through plain getters. The constructor fills in defaults from the app
 * resources. Each visual field has two setters: one takes a resource id, which is resolved at once
 * through the cached Resources, and one takes the final value.
 */
package in.mellavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.mellavo.wordtour.R;

class NotificationParams {

    private String smallViewMessage; // holds message string for SmallView
    private String bigViewMessage; // holds message String for BigView

    private Bitmap largeIcon;
    private Bitmap smallIcon;
    private Bitmap logo;
    private String title;
    private String actionText;

    /**
     * notifType, alarmNo and notifName get no value in the constructor and stay 0 or null until
     * set.
     */
    private int notifType;
    private int smallLayoutId;
    private boolean isNewNotif;
    private int alarmNo;
    private String dayType;
    private String notifName;
    private String trackDay;
    /**
     * Kept so setTitle can resolve resource ids after construction.
     */
    private Context context;

    /**
     * Cached once from the context; the resource-id setters use it.
     */
    private Resources resources;

    /** Fills in the game's default title, action text, layout and icons. */
    public NotificationParams(Context ctx) {
        this.context = ctx;
        this.resources = ctx.getResources();
        // Read from AlarmReceiver at construction; it changes afterwards only through setTrackDay.
        trackDay = AlarmReceiver.getTrackDay();
        title = context.getResources().getString(R.string.game_name);
        actionText = context.getResources().getString(R.string.action_play);
        smallLayoutId = R.layout.notif_small;
        isNewNotif = true;
        // Icons are decoded eagerly, so each instance decodes three bitmaps even if setters later
        // replace them; smallIcon and logo come from the same drawable but as two separate
        // decodes.
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.compass_word);
        smallIcon = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);
        logo = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);
        // dayType starts empty rather than null, while both message fields stay null until a
        // setter runs.
        dayType = "";
    }

    /**
     * Resource-id overloads look the text up at call time and store the resulting string.
     */
    public void setActionText(int actionTextRes) {
        this.actionText = resources.getString(actionTextRes);
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setBigViewMessage(int bigViewMessageRes) {
        this.bigViewMessage = resources.getString(bigViewMessageRes);
    }

    public void setBigViewMessage(String bigViewMessage) {
        this.bigViewMessage = bigViewMessage;
    }

    /**
     * Decodes at call time; BitmapFactory.decodeResource returns null when the resource cannot be
     * decoded, and that null is stored.
     */
    public void setLargeIcon(int largeIconRes) {
        this.largeIcon = BitmapFactory.decodeResource(resources, largeIconRes);
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setLogo(int logoRes) {
        this.logo = BitmapFactory.decodeResource(resources, logoRes);
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void setSmallIcon(int smallIconRes) {
        this.smallIcon = BitmapFactory.decodeResource(resources, smallIconRes);
    }

    public void setSmallIcon(Bitmap smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSmallViewMessage(int smallViewMessageRes) {
        this.smallViewMessage = resources.getString(smallViewMessageRes);
    }

    public void setSmallViewMessage(String smallViewMessage) {
        this.smallViewMessage = smallViewMessage;
    }

    public void setTitle(int titleRes) {
        this.title = context.getResources().getString(titleRes);
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getActionText() {
        return actionText;
    }

    public int getAlarmNo() {
        return alarmNo;
    }

    public String getBigViewMessage() {
        return bigViewMessage;
    }

    public String getDayType() {
        return dayType;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public String getNotifName() {
        return notifName;
    }

    public int getNotifType() {
        return notifType;
    }

    public Bitmap getSmallIcon() {
        return smallIcon;
    }

    public int getSmallLayoutId() {
        return smallLayoutId;
    }

    public String getSmallViewMessage() {
        return smallViewMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackDay() {
        return trackDay;
    }

    /**
     * True by default from the constructor.
     */
    public boolean isNewNotif() {
        return isNewNotif;
    }

    public void setAlarmNo(int alarmNo) {
        this.alarmNo = alarmNo;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public void setNewNotif(boolean isNewNotif) {
        this.isNewNotif = isNewNotif;
    }

    public void setNotifName(String notifName) {
        this.notifName = notifName;
    }

    public void setNotifType(int notifType) {
        this.notifType = notifType;
    }

    /**
     * Overrides the notif_small layout id set by the constructor.
     */
    public void setSmallLayoutId(int smallLayoutId) {
        this.smallLayoutId = smallLayoutId;
    }

    public void setTrackDay(String trackDay) {
        this.trackDay = trackDay;
    }
}
