package com.brameto.app;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int changekey=0x7f020001;
        public static final int copyright=0x7f020002;
        public static final int exit=0x7f020003;
        public static final int help=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int logon=0x7f020006;
        public static final int logon2=0x7f020007;
        public static final int no=0x7f020008;
        public static final int selector=0x7f020009;
        public static final int set=0x7f02000a;
        public static final int textbackground=0x7f02000b;
        public static final int yes=0x7f02000c;
    }
    public static final class id {
        public static final int btCtrl=0x7f060006;
        public static final int button_scan=0x7f060002;
        public static final int button_text=0x7f06000a;
        public static final int chgpwd=0x7f060012;
        public static final int copyright=0x7f060015;
        public static final int cprback=0x7f06000f;
        public static final int cprtv=0x7f060001;
        public static final int devices=0x7f060004;
        public static final int exit=0x7f060016;
        public static final int help=0x7f060014;
        public static final int helptext=0x7f060005;
        public static final int in=0x7f06000c;
        public static final int lgsExit=0x7f060007;
        public static final int lgsOK=0x7f060010;
        public static final int lgsback=0x7f060011;
        public static final int logonSetting=0x7f060013;
        public static final int main_button=0x7f060009;
        public static final int main_view=0x7f060008;
        public static final int retryButton=0x7f06000b;
        public static final int scaned_devices=0x7f060003;
        public static final int title_left_text=0x7f06000d;
        public static final int title_right_text=0x7f06000e;
        public static final int zoomcontrols=0x7f060000;
    }
    public static final class layout {
        public static final int copyright=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int help=0x7f030003;
        public static final int jalledor=0x7f030004;
        public static final int main=0x7f030005;
        public static final int message=0x7f030006;
        public static final int state=0x7f030007;
        public static final int state_title=0x7f030008;
    }
    public static final class menu {
        public static final int cprmenu=0x7f050000;
        public static final int lgsmenu=0x7f050001;
        public static final int menu=0x7f050002;
    }
    public static final class string {
        public static final int Cancle=0x7f04000f;
        public static final int OK=0x7f04000e;
        public static final int about=0x7f040002;
        public static final int alertExit=0x7f04000d;
        public static final int app_name=0x7f040000;
        public static final int back=0x7f04000b;
        public static final int bt_not_enabled_leaving=0x7f040011;
        public static final int button_scan=0x7f040018;
        public static final int chgpwd=0x7f040005;
        public static final int copyInfo=0x7f040009;
        public static final int copyright=0x7f040008;
        public static final int device_confirm=0x7f040019;
        public static final int exit=0x7f04000a;
        public static final int help=0x7f040012;
        public static final int help_detail=0x7f040013;
        public static final int lgsOK=0x7f04000c;
        public static final int logon=0x7f040006;
        public static final int logonSetting=0x7f040007;
        public static final int noReg=0x7f040001;
        public static final int no_devices_selected=0x7f040010;
        public static final int none_found=0x7f040017;
        public static final int not_connected=0x7f04001a;
        public static final int register=0x7f040004;
        public static final int retry=0x7f040020;
        public static final int scaned_devices=0x7f040016;
        public static final int scanning=0x7f040014;
        public static final int select_device=0x7f040015;
        public static final int title_connect_closed=0x7f04001e;
        public static final int title_connected_to=0x7f04001c;
        public static final int title_connecting=0x7f04001b;
        public static final int title_not_connected=0x7f04001d;
        public static final int title_unable_to_connected=0x7f04001f;
        public static final int yesReg=0x7f040003;
    }
}
