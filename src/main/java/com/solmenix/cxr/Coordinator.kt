package com.solmenix.cxr

/**
 * Marks a class that routes one part of the app between screens. CoordinatorManager keeps one of
 * each type.
 */
interface Coordinator
