package com.teltario.photoclusteringservice;

public final class R {
    public static final class layout {
        public static final int main_activity=2130968653;
		public static final int permission_dialog_activity=2130968664;
    }
	 public static final class id {
        public static final int title=2131623992;
        public static final int msg=2131624139;
        public static final int cancel=2131624186;
        public static final int ok=2131624140;
		public static final int RelativeLayout1=2131624189;
		public static final int textView1=2131624190;
    }
}
