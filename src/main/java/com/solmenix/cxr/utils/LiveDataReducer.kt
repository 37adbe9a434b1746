/*
 * Builds a MediatorLiveData from two, three or four sources. Each constructor defines a local
 * combine function and registers it for every source. Whenever any source emits, combine reads the
 * current value of all sources, applies the reducer and posts the result. Sources are only
 * observed while the mediator itself is active.
 */
package com.solmenix.cxr.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Posts the reducer's result of the current source values whenever any source changes.
 */
class LiveDataReducer<Q, R, S, T, Z> : MediatorLiveData<Z> {

    /**
     * The factories fill the unused source type parameters with Nothing, so callers only name the
     * types they use.
     */
    companion object {
        fun <Q, R, Z> create(
            arg1: LiveData<Q>,
            arg2: LiveData<R>,
            reducer: (Q, R) -> Z
        ): LiveDataReducer<Q, R, Nothing, Nothing, Z> {
            return LiveDataReducer(arg1, arg2, reducer)
        }

        fun <Q, R, S, Z> create(
            arg1: LiveData<Q>,
            arg2: LiveData<R>,
            arg3: LiveData<S>,
            reducer: (Q, R, S) -> Z
        ): LiveDataReducer<Q, R, S, Nothing, Z> {
            return LiveDataReducer(arg1, arg2, arg3, reducer)
        }

        fun <Q, R, S, T, Z> create(
            arg1: LiveData<Q>,
            arg2: LiveData<R>,
            arg3: LiveData<S>,
            arg4: LiveData<T>,
            reducer: (Q, R, S, T) -> Z
        ): LiveDataReducer<Q, R, S, T, Z> {
            return LiveDataReducer(arg1, arg2, arg3, arg4, reducer)
        }
    }

    constructor(
        arg1: LiveData<Q>,
        arg2: LiveData<R>,
        reducer: (Q, R) -> Z
    ) : super() {
        fun combine(data: Any?) {
            // The emitted data is ignored. A source with no value yet yields null here. postValue
            // lets several changes within one main-thread cycle collapse into the last result.
            postValue(reducer(arg1.value as Q, arg2.value as R))
        }

        // For example, if arg1 emits 3 while arg2 holds 4 and the reducer is addition, 7 is
        // posted.
        addSource(arg1, ::combine)
        addSource(arg2, ::combine)
    }

    constructor(
        arg1: LiveData<Q>,
        arg2: LiveData<R>,
        arg3: LiveData<S>,
        reducer: (Q, R, S) -> Z
    ) : super() {
        fun combine(data: Any?) {
            postValue(reducer(arg1.value as Q, arg2.value as R, arg3.value as S))
        }

        addSource(arg1, ::combine)
        addSource(arg2, ::combine)
        addSource(arg3, ::combine)
    }

    constructor(
        arg1: LiveData<Q>,
        arg2: LiveData<R>,
        arg3: LiveData<S>,
        arg4: LiveData<T>,
        reducer: (Q, R, S, T) -> Z
    ) : super() {
        fun combine(data: Any?) {
            postValue(reducer(arg1.value as Q, arg2.value as R, arg3.value as S, arg4.value as T))
        }

        addSource(arg1, ::combine)
        addSource(arg2, ::combine)
        addSource(arg3, ::combine)
        addSource(arg4, ::combine)
    }
}
