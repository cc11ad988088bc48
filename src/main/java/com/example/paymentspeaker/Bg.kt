package com.example.paymentspeaker

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Bg {
    /**
     * A cached pool creates threads on demand, so blocks never queue behind each other.
     */
    val pool: ExecutorService = Executors.newCachedThreadPool()
    val main = Handler(Looper.getMainLooper())

    // Runs the block on the pool and delivers the result or error on the main thread.
    fun <T> run(cb: ApiCallback<T>, block: () -> T) {
        pool.execute {
            try {
                val res = block()
                main.post { cb.onResult(res, null) }
            } catch (e: ApiException) {
                // Every outcome is posted to main, so callbacks never run on pool threads.
                main.post { cb.onResult(null, e.message ?: "Request failed") }
            } catch (e: Exception) {
                main.post { cb.onResult(null, e.message ?: "Network error") }
            }
        }
    }
}
