package com.lormetix.adn;

public final class R {
    private R() {}

    public static final class string {
        public static int exo_download_completed = 2131951795;
        public static int exo_download_description = 2131951796;
        public static int exo_download_downloading = 2131951797;
        public static int exo_download_failed = 2131951798;
        public static int exo_download_notification_channel_name = 2131951799;
        public static int exo_download_paused = 2131951800;
        public static int exo_download_paused_for_network = 2131951801;
        public static int exo_download_paused_for_wifi = 2131951802;
        public static int exo_download_removing = 2131951803;

        private string() {}
    }
}
