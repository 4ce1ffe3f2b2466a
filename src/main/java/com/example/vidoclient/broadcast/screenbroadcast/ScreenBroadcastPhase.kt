package com.example.vidoclient.broadcast.screenbroadcast

/** Phiên màn hình phía máy học viên (màn chờ / đang xem / lỗi). */
enum class ScreenBroadcastPhase {
    /**
     * Declaration order fixes the ordinal values, so reordering changes any ordinal-based
     * comparison.
     */
    IDLE,
    CONNECTING,
    PLAYING,
    ERROR,
}
