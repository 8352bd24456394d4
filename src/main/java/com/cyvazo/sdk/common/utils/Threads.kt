package com.cyvazo.sdk.common.utils

import kotlin.concurrent.thread

/** Runs block on a new thread and returns at once. */
internal fun runOnBackgroundThread(block: () -> Unit) {
    // The new thread is not joined, so the caller never waits for block.
    thread { block() }
}
