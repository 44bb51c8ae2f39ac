/*
 * Exposes an OldActionActivity's actionsDelegate as a bound Kotlin property reference. It reports
 * the property's name, getter signature and owner class, and forwards get and set to the activity.
 */
package com.zenmebex.liveness.sdk.screens

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ShutDownActionsDelegateReference(activity: OldActionActivity) :
    MutablePropertyReference0(activity) {
    override val name: String get() = "actionsDelegate"

    override fun getSignature(): String = "getActionsDelegate()Lcom/zenmebex/liveness/sdk/screens/ActionsDelegate;"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(OldActionActivity::class.java)

    override fun get(): Any? = (receiver as OldActionActivity).actionsDelegate

    /**
     * The cast throws for anything but a non-null ActionsDelegate, so set stores no other type.
     */
    override fun set(value: Any?) {
        (receiver as OldActionActivity).actionsDelegate = value as ActionsDelegate
    }
}
