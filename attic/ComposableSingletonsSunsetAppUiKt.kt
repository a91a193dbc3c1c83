/*
 * Holds twenty composable lambdas in one object, each built once on first access to the object and
 * then shared, so callers reuse the same instance rather than allocating a new lambda on every
 * composition. Each field pairs a fixed integer key with a block through composableLambdaInstance,
 * always passing tracked = false.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Cached composable lambda instances used by the catalog UI. */
object ComposableSingletonsSunsetAppUiKt {

    /**
     * Function2 shape takes a Composer plus an Int of change flags, so the block gets no caller
     * argument of its own; each field in this object has a distinct key.
     */
    internal val lambda_1: Function2<Composer, Int, Any?> = composableLambdaInstance(1526062731, tracked = false, ComposableSingletonsSunsetAppUiKt1)

    /**
     * Block suffixes do not follow field order: lambda_2 wraps
     * ComposableSingletonsSunsetAppUiKt12, so match a field to its block by name, not by index.
     */
    internal val lambda_2: Function2<Composer, Int, Any?> = composableLambdaInstance(627882036, tracked = false, ComposableSingletonsSunsetAppUiKt12)

    internal val lambda_3: Function2<Composer, Int, Any?> = composableLambdaInstance(1235027124, tracked = false, ComposableSingletonsSunsetAppUiKt14)

    /**
     * Function3 shape adds one leading Any? argument before the Composer, so callers hand a value
     * into the block; twelve of the twenty fields use this shape.
     */
    internal val lambda_4: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(199964097, tracked = false, ComposableSingletonsSunsetAppUiKt15)

    internal val lambda_5: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-2039457990, tracked = false, ComposableSingletonsSunsetAppUiKt16)

    internal val lambda_6: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(55075449, tracked = false, ComposableSingletonsSunsetAppUiKt17)

    internal val lambda_7: Function2<Composer, Int, Any?> = composableLambdaInstance(-53136640, tracked = false, ComposableSingletonsSunsetAppUiKt18)

    internal val lambda_8: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1945514461, tracked = false, ComposableSingletonsSunsetAppUiKt19)

    internal val lambda_9: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1854318497, tracked = false, ComposableSingletonsSunsetAppUiKt20)

    internal val lambda_10: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(540732320, tracked = false, ComposableSingletonsSunsetAppUiKt2)

    internal val lambda_11: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1239254981, tracked = false, ComposableSingletonsSunsetAppUiKt3)

    internal val lambda_12: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1114340589, tracked = false, ComposableSingletonsSunsetAppUiKt4)

    internal val lambda_13: Function2<Composer, Int, Any?> = composableLambdaInstance(-1355621785, tracked = false, ComposableSingletonsSunsetAppUiKt5)

    internal val lambda_14: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(238503095, tracked = false, ComposableSingletonsSunsetAppUiKt6)

    internal val lambda_15: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-982838352, tracked = false, ComposableSingletonsSunsetAppUiKt7)

    internal val lambda_16: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1524259122, tracked = false, ComposableSingletonsSunsetAppUiKt8)

    internal val lambda_17: Function2<Composer, Int, Any?> = composableLambdaInstance(-101430857, tracked = false, ComposableSingletonsSunsetAppUiKt9)

    internal val lambda_18: Function2<Composer, Int, Any?> = composableLambdaInstance(-995365768, tracked = false, ComposableSingletonsSunsetAppUiKt10)

    internal val lambda_19: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(363599128, tracked = false, ComposableSingletonsSunsetAppUiKt11)

    /**
     * As vals on an object, all twenty are created together when the object initializes and are
     * never reassigned afterwards.
     */
    internal val lambda_20: Function2<Composer, Int, Any?> = composableLambdaInstance(1465520887, tracked = false, ComposableSingletonsSunsetAppUiKt13)
}
