package com.zentanex.audiomanager

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Callable wrapper of arity 1 bound to a JUtils receiver, so data2Int32 can be passed wherever a
 * (ByteArray) -> Any? is expected; invoke still returns the Int.
 */
private class Data2Int32Reference(utils: JUtils
) : FunctionReference(1, utils), (ByteArray) -> Any? {
    /**
     * name, owner and signature describe the referenced function for reflection.
     */
    override val name: String
        get() = "data2Int32"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(JUtils::class.java)
    }

    /**
     * The JVM descriptor of data2Int32: one byte[] parameter and an int result.
     */
    override fun getSignature(): String {
        return "data2Int32([B)I"
    }

    /**
     * The cast assumes the bound receiver is the JUtils passed to the constructor.
     */
    override fun invoke(data: ByteArray): Int {
        return (receiver as JUtils).data2Int32(data)
    }
}
