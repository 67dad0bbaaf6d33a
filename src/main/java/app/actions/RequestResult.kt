package app.actions

/**
 * A script's answer to an activity request: take it up or turn it down.
 */
enum class RequestResult {
    ACCEPT,
    REJECT,

    /**
     * No answer: the request goes on to the next script.
     */
    PASS
}
