package com.selletor.model;

/**
 * A watched status folder: where it is, the prefs key its screen writes the newest file's time
 * under, the notification id (id is used for pictures, id + 1 for videos), the notification's
 * title and small icon, and the screen the notification opens.
 */
public class StatusInfo {
    private final String statusPath;
    private final String prefsKey;
    private final int notificationId;
    private final String title;
    private final int iconRes;
    private final Class<?> activityClass;

    public StatusInfo(String statusPath, String prefsKey, int notificationId, String title,
                      int iconRes, Class<?> activityClass) {
        this.statusPath = statusPath;
        this.prefsKey = prefsKey;
        this.notificationId = notificationId;
        this.title = title;
        this.iconRes = iconRes;
        this.activityClass = activityClass;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public String getPrefsKey() {
        return prefsKey;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }
}
