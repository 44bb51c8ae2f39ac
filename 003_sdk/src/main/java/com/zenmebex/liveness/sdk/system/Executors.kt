/*
 * Holds one shared single-thread executor, so submitted tasks run one at a time in submission
 * order.
 */
package com.zenmebex.liveness.sdk.system

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val defaultTaskExecutor: ExecutorService = Executors.newSingleThreadExecutor()
