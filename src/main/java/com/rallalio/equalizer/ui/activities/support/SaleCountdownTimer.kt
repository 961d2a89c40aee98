/*
 * Counts down a sale in one-second ticks, writing the remaining time as hours, minutes and seconds
 * into the activity's sale label. It saves progress to AppPrefs on every tick so a later countdown
 * can resume, and asks the activity to restart when it finishes.
 */
package com.rallalio.equalizer.ui.activities.support

import android.os.CountDownTimer
import com.rallalio.equalizer.R
import util.AppPrefs

class SaleCountdownTimer(
    timeLeft: Long,
    private val activity: SupportActivity
) : CountDownTimer(timeLeft, 1000) {

    override fun onFinish() {
        activity.onSaleTimerFinished()
    }

    override fun onTick(millisUntilFinished: Long) {
        // Example: 3,725,000 ms gives 5 seconds, 2 minutes and 1 hour; hours are not wrapped.
        val sec = millisUntilFinished / 1000 % 60
        val minutes = millisUntilFinished / (1000 * 60) % 60
        val hour = millisUntilFinished / (1000 * 60 * 60)
        val timeLeft = String.format("%02d:%02d:%02d", hour, minutes, sec)
        activity.binding.saleTimer.text = activity.getString(
            R.string.sale_time_left,
            timeLeft
        )

        // Storing the remainder together with the current time lets startSaleCountdown subtract
        // the time spent away from the screen.
        AppPrefs.countdownRemaining = millisUntilFinished
        AppPrefs.countdownStart = System.currentTimeMillis()
    }
}
