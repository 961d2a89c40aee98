package app.work.constraints

import androidx.work.Logger
import androidx.work.o_2
import androidx.work.impl.utils.futures.SettableFuture

/**
 * Tag used for this worker's log messages.
 */
private val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

fun getTag(): String {
    return TAG
}

/**
 * Returns false if the future was already completed, because a settable future accepts only its
 * first value.
 */
fun isSuccess(future: SettableFuture<o_2.a_2?>): Boolean {
    return isSuccessResult(future)
}

fun isFailure(future: SettableFuture<o_2.a_2?>): Boolean {
    return isFailureResult(future)
}

// Completes the future with a fixed worker result; returns whether the value was set.
private fun isSuccessResult(future: SettableFuture<o_2.a_2?>): Boolean {
    return future.set(o_2.a_2.a())
}

private fun isFailureResult(future: SettableFuture<o_2.a_2?>): Boolean {
    // Same as above, but completes with the other fixed result.
    return future.set(o_2.a_2.d())
}
