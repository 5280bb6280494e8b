package com.soltanix.BCALMXP;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int roundbtred=0x7f020001;
        public static final int roundbutton=0x7f020002;
    }
    public static final class id {
        public static final int title_left_text=0x7f060000;
        public static final int title_paired_devices=0x7f060002;
        public static final int paired_devices=0x7f060003;
        public static final int title_right_text=0x7f060001;
        public static final int Button0=0x7f060015;
        public static final int Button1=0x7f060016;
        
        public static final int Button2=0x7f060017;
        public static final int Button3=0x7f060018;
        public static final int Button4=0x7f060019;
        public static final int new_devices=0x7f060005;
        public static final int bTWP=0x7f06001a;
        public static final int button_scan=0x7f060006;
        public static final int mainlayout=0x7f060007;
        public static final int textView0=0x7f060008;
        public static final int textView1=0x7f060009;
        public static final int Line0=0x7f06000a;
        public static final int textView2=0x7f06000b;
        public static final int Line1=0x7f06000c;
        public static final int textView3=0x7f06000d;
        public static final int textView4=0x7f06000e;
        public static final int textView5=0x7f06000f;
        public static final int textView6=0x7f060010;
        public static final int textView7=0x7f060011;
        public static final int Line2=0x7f060012;
        public static final int relativeLayout=0x7f060014;
        public static final int textView8=0x7f060013;
        public static final int discoverable=0x7f06002d;

        public static final int cBgps=0x7f06001b;
        public static final int textView20=0x7f06001c;
        public static final int wptlayout=0x7f06001d;
        public static final int tableLayout=0x7f06001e;
        public static final int eTname=0x7f06001f;
        public static final int eTLatDeg=0x7f060020;
        public static final int eTLatMin=0x7f060021;
        public static final int eTLonDeg=0x7f060022;
        public static final int eTLonMin=0x7f060023;
        public static final int tableLayout2=0x7f060024;
        public static final int bTdelete=0x7f060026;
        public static final int bTsave=0x7f060025;
        public static final int bTgetpos=0x7f060027;
        public static final int bTgoto=0x7f060028;
        public static final int bTquit=0x7f060029;
        public static final int scan=0x7f06002c;
        public static final int bGPSonoff=0x7f06002b;
        public static final int listView=0x7f06002a;

        public static final int title_new_devices=0x7f060004; 
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;

        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        
        public static final int main=0x7f030003;
        public static final int message=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;

        public static final int bt_not_enabled_leaving=0x7f040003;
        public static final int connect=0x7f04000f;
        public static final int discoverable=0x7f040010;
        public static final int none_found=0x7f04000a;
        public static final int none_paired=0x7f040009;
        public static final int not_connected=0x7f040002;
        public static final int scanning=0x7f040007;
        public static final int select_device=0x7f040008;
        public static final int send=0x7f040001;
        public static final int title_connected_to=0x7f040005;
        public static final int title_connecting=0x7f040004;
        public static final int title_not_connected=0x7f040006;
        public static final int title_other_devices=0x7f04000c;
        public static final int title_paired_devices=0x7f04000b;
        
        public static final int nobluetooth=0x7f04000e;
        public static final int button_scan=0x7f04000d;
        }
        public static final class menu {
            public static final int option_menu=0x7f050000;
        }
}
