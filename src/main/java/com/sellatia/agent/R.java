package com.sellatia.agent;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0025;
        // Daemon 通知相关
        public static int daemon_channel = 0x7f0e0026;
        public static int daemon_running = 0x7f0e0027;
        public static int daemon_stop = 0x7f0e0028;
        public static int notification_channel_agent = 0x7f0e0034;
        public static int package_name = 0x7f0e0035;
        // 桌面快捷方式
        public static int shortcut_create_image = 0x7f0e0037;
        public static int shortcut_create_image_long = 0x7f0e0038;
        public static int shortcut_employees = 0x7f0e0039;
        public static int shortcut_employees_long = 0x7f0e003a;
        public static int shortcut_new_task = 0x7f0e003b;
        public static int shortcut_new_task_long = 0x7f0e003c;
        public static int title_activity_main = 0x7f0e003e;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        private mipmap() {}
    }

    public static final class drawable {
        // 桌面快捷方式前景图标
        public static int ic_shortcut_create_image = 0x7f07005f;
        public static int ic_shortcut_employees = 0x7f070060;
        public static int ic_shortcut_new_task = 0x7f070061;
        public static int splash = 0x7f070070;
        public static int splash_icon = 0x7f070071;

        private drawable() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110002;
        // 桌面快捷方式定义
        public static int shortcuts = 0x7f110003;
        private xml() {}
    }

    public static final class color {
        public static int app_background = 0x7f05001d;
        // ic_launcher 背景色
        public static int ic_launcher_background = 0x7f050039;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }
}
