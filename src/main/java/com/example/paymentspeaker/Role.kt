package com.example.paymentspeaker

/** This phone's role in a shop group. */
enum class Role {
    /**
     * Only OWNER and STANDALONE phones announce payments they parse themselves.
     */
    NONE,        // not set up yet
    STANDALONE,  // no backend: speaks its own payments
    OWNER,       // registered a shop, posts events
    LISTENER,    // joined a shop, receives and speaks
}
