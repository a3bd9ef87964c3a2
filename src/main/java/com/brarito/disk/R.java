package com.brarito.disk;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int button1=0x7f050002;
        public static final int currentDir=0x7f050004;
        public static final int current_action=0x7f050001;
        public static final int listView1=0x7f050005;
        public static final int loading_indicator=0x7f050000;
        public static final int textView1=0x7f050003;
    }
    public static final class layout {
        public static final int fileitemview=0x7f030000;
        public static final int loadingicon=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040006;
        public static final int close_btn=0x7f04000d;
        public static final int confirm=0x7f040005;
        public static final int confirm_delete_string=0x7f040009;
        public static final int confirm_quit_string=0x7f040002;
        public static final int desc=0x7f040001;
        public static final int error=0x7f040003;
        public static final int go_upper_dictionary=0x7f04000a;
        public static final int help_btn=0x7f04000c;
        public static final int help_content=0x7f04000e;
        public static final int quit=0x7f040008;
        public static final int refresh=0x7f040007;
        public static final int scan_consuming=0x7f04000b;
        public static final int sd_card_error_string=0x7f040004;
    }
}
