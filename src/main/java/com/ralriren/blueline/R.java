package com.ralriren.blueline;

public final class R {
    public static final class anim {
        public static final int alert_in=0x7f040000;
        public static final int alert_out=0x7f040001;
        public static final int bottom_in=0x7f040002;
        public static final int from_top=0x7f040003;
        public static final int top_in=0x7f040004;
        public static final int top_out=0x7f040005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int darkBlue=0x7f050000;
        public static final int lightBlue=0x7f050001;
        public static final int orange=0x7f050002;
        public static final int red=0x7f050004;
        public static final int white=0x7f050003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int blueline_launcher=0x7f020000;
        public static final int button_shape=0x7f020001;
        public static final int edittext_shape=0x7f020002;
        public static final int grey_button_shape=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ralriren_logo=0x7f020005;
        public static final int loader=0x7f020006;
        public static final int login=0x7f020007;
        public static final int refresh=0x7f020008;
    }
    public static final class id {
        public static final int ErrorText=0x7f0a000c;
        public static final int action_settings=0x7f0a000f;
        public static final int btnLogin=0x7f0a000b;
        public static final int btnRefresh=0x7f0a0005;
        public static final int btn_logout=0x7f0a0001;
        public static final int imageView1=0x7f0a0000;
        public static final int loader=0x7f0a0002;
        public static final int login=0x7f0a0006;
        public static final int logout_cancel=0x7f0a000e;
        public static final int logout_confirm=0x7f0a000d;
        public static final int tableRow1=0x7f0a0009;
        public static final int tableRow2=0x7f0a0004;
        public static final int tableRow3=0x7f0a0007;
        public static final int textView1=0x7f0a0003;
        public static final int txtPwd=0x7f0a000a;
        public static final int txtUname=0x7f0a0008;
    }
    public static final class layout {
        public static final int action_bar=0x7f030000;
        public static final int error=0x7f030001;
        public static final int login=0x7f030002;
        public static final int logout=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hint=0x7f070005;
        public static final int logout=0x7f070002;
        public static final int signin=0x7f070004;
        public static final int username=0x7f070003;
    }
    public static final class style {
        public static final int ActionBar_Solid_Jbblue=0x7f080005;
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int JBDialogAnimation=0x7f080004;
        public static final int JBDialogTheme=0x7f080003;
        public static final int Theme_Jbblue=0x7f080002;
        public static final int NoTitleText=0x7f080006;
    }
}
