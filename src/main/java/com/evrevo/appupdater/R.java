package com.evrevo.appupdater;

public final class R {
    private R() {}

    public static final class xml {
        public static int evrevo_update_paths = 0x7f150003;
        private xml() {}
    }
}
