/*
 * A mutable property reference bound to one OldActionActivity that reads and writes its
 * actionsDelegate, and gives Kotlin reflection the property's name, JVM getter signature and
 * owning class.
 */
package com.zenmebex.liveness.sdk.screens

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnStopActionsDelegateReference(activity: OldActionActivity) :
    MutablePropertyReference0(activity) {
    override val name: String get() = "actionsDelegate"

    override fun getSignature(): String = "getActionsDelegate()Lcom/zenmebex/liveness/sdk/screens/ActionsDelegate;"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(OldActionActivity::class.java)

    override fun get(): Any? = (receiver as OldActionActivity).actionsDelegate

    /**
     * Any value other than a non-null ActionsDelegate makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as OldActionActivity).actionsDelegate = value as ActionsDelegate
    }
}
