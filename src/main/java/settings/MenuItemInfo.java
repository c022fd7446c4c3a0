package settings;

/**
 * One entry of the action tray (SettingsStore): its id, label, icon and whether it is enabled.
 */
public class MenuItemInfo {
    private final int itemId;
    private final int titleRes;
    private final int iconRes;
    boolean enabled = true;

    public MenuItemInfo(int itemId, int titleRes, int iconRes) {
        this.itemId = itemId;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getItemId() {
        return itemId;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
