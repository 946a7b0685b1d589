package com.albelix.news;

/**
 * The layouts a news list can take, in the same form as info.InfoLayoutOptions: id selects the
 * adapter's row type, icon is the menu icon that switches to this layout, and name is what the
 * module JSON and the saved choice hold (toString returns it).
 */
public enum NewsLayoutOptions {
    /**
     * id is used as the adapter's view type, so ids must stay distinct. name must match what the
     * module JSON and saved choices hold.
     */
    LIST_VIEW(0, android.R.drawable.ic_menu_sort_by_size, "list"),
    GRID_VIEW(1, android.R.drawable.ic_dialog_dialer, "grid");

    public final int id;
    public final int icon;
    public final String name;

    NewsLayoutOptions(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
