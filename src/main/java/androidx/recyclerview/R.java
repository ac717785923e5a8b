package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;

        private attr() {
        }

        static {
            fastScrollEnabled = 2130837516;
            fastScrollHorizontalThumbDrawable = 2130837517;
            fastScrollHorizontalTrackDrawable = 2130837518;
            fastScrollVerticalThumbDrawable = 2130837519;
            fastScrollVerticalTrackDrawable = 2130837520;
            layoutManager = 2130837540;
            recyclerViewStyle = 2130837550;
            reverseLayout = 2130837556;
            spanCount = 2130837576;
            stackFromEnd = 2130837577;
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;

        private dimen() {
        }

        static {
            fastscroll_default_thickness = 2130968618;
            fastscroll_margin = 2130968619;
            fastscroll_minimum_range = 2130968620;
            item_touch_helper_max_drag_scroll_per_frame = 2130968621;
            item_touch_helper_swipe_escape_max_velocity = 2130968622;
            item_touch_helper_swipe_escape_velocity = 2130968623;
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation;

        private id() {
        }

        static {
            item_touch_helper_previous_elevation = 2131165291;
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = new int[]{android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable, R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable, R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};

        private styleable() {
        }
    }
}
