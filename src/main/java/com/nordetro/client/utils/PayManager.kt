/*
 * Keeps one lazily built PayManager, created on the first getInstance call, which also stores the
 * application context in the companion.
 */
package com.nordetro.client.utils

import android.content.Context
import com.nordetro.client.base.MyApplication

class PayManager {

    companion object {
        @Volatile
        private var instance: PayManager? = null

        private var mContext: Context? = null

        fun getInstance(): PayManager? {
            if (instance == null) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                synchronized(PayManager::class.java) {
                    if (instance == null) {
                        instance = PayManager()
                        mContext = MyApplication.getInstances()
                    }
                }
            }
            return instance
        }
    }

    fun aliPay() {

    }

}
