package com.caltetix.phoebench.common

/**
 * The result of a call: either an error or a value.
 */
sealed class Either<out E, out V> {
    data class Error<out E>(val errorData: E) : Either<E, Nothing>()
    data class Value<out V>(val value: V) : Either<Nothing, V>()

    /**
     * Runs the next step on a value; an error is passed on as it is.
     */
    inline fun <R> bind(next: (V) -> Either<@UnsafeVariance E, R>): Either<E, R> = when (this) {
        is Error -> this
        is Value -> next(value)
    }

    inline fun <R> map(f: (V) -> R): Either<E, R> = bind { value(f(it)) }
}

fun <E> error(errorData: E): Either<E, Nothing> = Either.Error(errorData)

fun <V> value(value: V): Either<Nothing, V> = Either.Value(value)
