package unnamed;

/**
 * One way to share the app, as listed on the share screen.
 */
public class ShareItem {

    private int iconResId;
    private String title;

    public ShareItem(int iconResId, String title) {
        this.iconResId = iconResId;
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }
}
