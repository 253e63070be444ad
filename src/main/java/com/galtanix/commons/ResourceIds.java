/*
 * Holds integer resource identifiers as public constants, grouped into nested classes by kind:
 * string arrays, strings, layouts, views and drawables. Other code passes these values to Android
 * APIs that take resource ids, such as DialogHelper giving StringIds.commons_close and
 * StringIds.commons_oops to AlertDialog.Builder, and LegacyContactLookup giving
 * DrawableIds.commons_placeholder to the legacy photo loader. Each value must name a resource
 * actually packaged with the app. A mismatch shows up only at run time, as a
 * Resources.NotFoundException or as the wrong string or image.
 */
package com.galtanix.commons;

/**
 * Final so it cannot be subclassed; it only groups the nested id classes.
 */
public final class ResourceIds {

    /**
     * Ids for string-array resources, the kind read through Resources.getStringArray.
     */
    public static final class StringArrayIds {

        /**
         * Every field here is a static final int set from a literal, so the compiler copies the
         * value into each class that reads it; after changing a value, every dependent class must
         * be recompiled or it keeps the old one.
         */
        public static final int date_filter_preset_range_keys = 0x7f060000;
        public static final int date_filter_preset_range_values = 0x7f060001;

    }

    /**
     * String resource ids; a name can also appear in another nested class with a different value,
     * as commons_fb does in DrawableIds, because each nested class is its own namespace.
     */
    public static final class StringIds {

        /**
         * Declaration order does not follow numeric order, and nothing here depends on it, since
         * lookups go by value only.
         */
        public static final int commons_about = 0x7f050032;
        public static final int commons_accept = 0x7f050025;
        public static final int commons_close = 0x7f050033;
        public static final int commons_decline = 0x7f050026;
        public static final int commons_fb = 0x7f050027;
        public static final int commons_license = 0x7f050028;
        public static final int commons_network_unavailable = 0x7f050034;
        public static final int commons_no_available_app = 0x7f050035;
        public static final int commons_oops = 0x7f050036;
        public static final int commons_rate_it = 0x7f050029;
        public static final int commons_settings = 0x7f050037;
        public static final int commons_tips = 0x7f050038;
        public static final int commons_yes = 0x7f050039;
        public static final int end_date = 0x7f050040;
        public static final int filter_date = 0x7f05004a;
        public static final int filter_date_no = 0x7f05004b;
        public static final int filter_date_yes1 = 0x7f05004c;
        public static final int filter_date_yes2 = 0x7f05004d;
        public static final int preset_range = 0x7f050077;
        public static final int sdio_confirm_save_as = 0x7f05007a;
        public static final int sdio_file_exist = 0x7f05007b;
        public static final int sdio_file_name = 0x7f05007c;
        public static final int sdio_folder_exist = 0x7f05007d;
        public static final int sdio_make_new_folder = 0x7f05007e;
        public static final int sdio_save_as = 0x7f05007f;
        public static final int sdio_sd_card = 0x7f050080;
        public static final int sdio_sd_folder = 0x7f050081;
        public static final int sdio_sd_unavailable = 0x7f050082;
        public static final int sdio_up = 0x7f050083;
        public static final int sdio_up_one_level = 0x7f050084;
        public static final int start_date = 0x7f05008a;

    }

    /**
     * Layout ids; sdio_file here and DrawableIds.sdio_file are separate constants with different
     * values, so the enclosing class must be named to tell them apart.
     */
    public static final class LayoutIds {

        public static final int sdio_choose_file = 0x7f03000b;
        public static final int sdio_choose_folder = 0x7f03000c;
        public static final int sdio_file = 0x7f03000d;
        public static final int sdio_saveas_dialog = 0x7f03000e;
        public static final int date_filter = 0x7f030003;
        public static final int date_filter_date = 0x7f030004;
        public static final int date_filter_main = 0x7f030005;

    }

    /**
     * View ids, the kind passed to findViewById, which returns null when the id is absent from the
     * hierarchy searched.
     */
    public static final class ViewIds {

        public static final int sdio_choose_file_label = 0x7f0c0028;
        public static final int sdio_choose_file_list = 0x7f0c0029;
        public static final int sdio_choose_file_up = 0x7f0c0027;
        public static final int sdio_choose_folder_label = 0x7f0c002d;
        public static final int sdio_choose_folder_list = 0x7f0c002e;
        public static final int sdio_choose_folder_make = 0x7f0c002b;
        public static final int sdio_choose_folder_ok = 0x7f0c002c;
        public static final int sdio_choose_folder_up = 0x7f0c002a;
        public static final int sdio_file_label = 0x7f0c002f;
        public static final int sdio_saveas_dialog_file = 0x7f0c0032;
        public static final int sdio_saveas_dialog_text1 = 0x7f0c0030;
        public static final int sdio_saveas_dialog_text2 = 0x7f0c0031;
        public static final int date_filter_checkbox = 0x7f0c0010;
        public static final int date_filter_date_name = 0x7f0c0011;
        public static final int date_filter_date_summary = 0x7f0c0012;
        public static final int date_filter_end_date = 0x7f0c0016;
        public static final int date_filter_icon = 0x7f0c000e;
        public static final int date_filter_ok = 0x7f0c0017;
        public static final int date_filter_preset_range = 0x7f0c0013;
        public static final int date_filter_preset_range_summary = 0x7f0c0014;
        public static final int date_filter_start_date = 0x7f0c0015;
        public static final int date_filter_summary = 0x7f0c000f;

    }

    /**
     * Drawable ids; commons_placeholder is the image Contacts.People.loadContactPhoto falls back
     * to for a contact without a photo.
     */
    public static final class DrawableIds {

        public static final int commons_fb = 0x7f02002b;
        public static final int commons_placeholder = 0x7f02002c;
        public static final int commons_star = 0x7f02002d;
        public static final int sdio_file = 0x7f020034;
        public static final int sdio_folder = 0x7f020035;

    }
}
