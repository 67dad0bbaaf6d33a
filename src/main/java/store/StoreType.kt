package store

/**
 * The stores the app is published in.
 */
enum class StoreType {
    PLAY_STORE,
    BETA,
    HUAWEI,
    RUSTORE,
    APPBAZAR,
}
