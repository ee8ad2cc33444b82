/*
 * Exposes Android resource ids from the generated R class through three nested holders: drawables,
 * layouts and view ids. Each field is a static int copied from R when its holder class first
 * loads, and the private constructors stop the holders from being instantiated.
 */
package in.mellavo.admon;

public final class AdResources {

    private AdResources() {}

    public static final class drawable {

        public static int flat_progress_ring = R.drawable.flat_progress_ring;

        public static int flag_progress_ring = R.drawable.flag_progress_ring;

        public static int close_button_background = R.drawable.close_button_background;

        private drawable() {}
    }

    public static final class layout {

        public static int close_button_with_progress = R.layout.close_button_with_progress;

        public static int ad_counter_text = R.layout.ad_counter_text;

        public static int black_screen_with_ad_loading = R.layout.black_screen_with_ad_loading;

        private layout() {}
    }

    /**
     * These names read R.id. The ad_counter_text field here and the one under layout have the same
     * name but read different R tables, so they hold unrelated values.
     */
    public static final class ViewIds {
        
        public static int progress_ring = R.id.progress_ring;

        public static int close_button = R.id.close_button;

        public static int progress_text = R.id.progress_text;

        public static int ad_icon = R.id.ad_icon;

        public static int ad_counter_text = R.id.ad_counter_text;

        public static int loading_ring = R.id.loading_ring;

        public static int loading_title = R.id.loading_title;

        public static int brand_text = R.id.brand_text;

        private ViewIds() {}
    }
}
