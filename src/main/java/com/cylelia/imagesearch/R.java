package com.cylelia.imagesearch;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837569;
    }

    public static final class id {
        public static final int btnSearch = 2131558501;
        public static final int imageView01 = 2131558499;
        public static final int lviewImages = 2131558502;
        public static final int relativeLayout1 = 2131558498;
        public static final int textView1 = 2131558438;
        public static final int txtViewSearch = 2131558500;
    }

    public static final class layout {
        public static final int search_image_listview_row = 2130903067;
        public static final int search_image_online = 2130903068;
    }

    public static final class string {
        public static final int cache_dirname = 2131099648;
        public static final int enter_search_image_text = 2131099649;
        public static final int search = 2131099650;
        public static final int text = 2131099651;
        public static final int wait = 2131099652;
    }
}
