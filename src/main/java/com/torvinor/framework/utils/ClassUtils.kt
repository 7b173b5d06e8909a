/*
 * Resolves objects and calls methods by name through Java reflection, logging through ComboLog and
 * turning the reflection exceptions it catches into a null or false result instead of a throw.
 * classLoading loads a class by name and calls its no-argument getInstance, either on the Kotlin
 * companion held in the static Companion field or as a static method. invokeReturn and invoke both
 * find a public one-argument method taking a java.util.Map on the target's runtime class and pass
 * params through; the first returns the call's result, the second only whether the call completed.
 */
package com.torvinor.framework.utils

import android.text.TextUtils
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * 反射工具
 *
 */
class ClassUtils {
    companion object {

        /**
         * 获取某个类的对象的方法
         * ```
         * me.xxx.YYYY
         * // 伴生 -> 懒加载一个对象 -> .getInstance()
         * me.xxx.YYYY$Companion
         * // 不是伴生 -> 懒加载一个对象 -> .getInstance()
         * me.xxx.YYYY$getInstance
         * ```
         * Kotlin 类通过静态域 `Companion` 取得伴生对象，再调用其 `getInstance`；
         * 非 Kotlin 类直接调用静态方法 `getInstance`
         *
         * @param className 类的路径
         * @param isKotlin 是否是kotlin  true->是 false->不是
         * @return T 如果T无法单独参与类型推导 只能 xxx as T 来写
         */
        @Deprecated("将会被移除，不建议使用")
        inline fun <reified T> classLoading(className: String, isKotlin: Boolean): T? {
            ComboLog.d("class loading className : $className,isKotlin : $isKotlin")
            if (TextUtils.isEmpty(className)) {
                ComboLog.w("class name is null")
                return null
            }
            // Class.forName also initializes the class, so its static initializers run here; any
            // Exception from loading, such as ClassNotFoundException, is logged and gives null.
            val c: Class<*> = try {
                Class.forName(className)
            } catch (e: Exception) {
                ComboLog.w("class name can not for name to T .${Log.getStackTraceString(e)}")
                return null
            }
            // companionObject doubles as the receiver of the final invoke: in the Kotlin branch it
            // holds the companion instance, in the other branch it stays null so getInstance is
            // called as a static method.
            var companionObject: Any? = null
            var methodGetInstance: Method? = null
            // A Kotlin companion compiles to a static field named Companion on the outer class, so
            // get(null) reads it without a receiver; getInstance is then looked up on the
            // companion's own class, not on c.
            if (isKotlin) {
                // for kotlin
                try {
                    // 获取伴生属性
                    val companionField = c.getDeclaredField("Companion")
                    // 挂上无障碍 保证字段可访问
                    companionField.isAccessible = true
                    // 获取伴生属性的实例 此处的null不能写错
                    companionObject = companionField.get(null)
                    // 获取伴生对象的类实例方法
                    methodGetInstance = companionObject!!.javaClass.getDeclaredMethod("getInstance")
                } catch (e: NoSuchFieldException) {
                    ComboLog.w(className + " NoSuchFieldException ," +
                            "Failed to invoke, ignored")
                    ComboLog.v("it can not find field 'Companion'." +
                            Log.getStackTraceString(e))
                    return null
                } catch (e: NoSuchMethodException) {
                    ComboLog.w(className + " NoSuchMethodException ," +
                            "Failed to invoke, ignored")
                    ComboLog.v("it can not find method 'getInstance'." +
                            Log.getStackTraceString(e))
                    return null
                }
            } else {
                try {
                    // getDeclaredMethod matches only a parameterless getInstance declared on c
                    // itself, whatever its visibility; an inherited one is not found and leads to
                    // null.
                    methodGetInstance = c.getDeclaredMethod("getInstance")
                } catch (e: NoSuchMethodException) {
                    ComboLog.w(className + " NoSuchMethodException ," +
                            "Failed to invoke, ignored")
                    ComboLog.v("it can not find method 'getInstance'." +
                            Log.getStackTraceString(e))
                    return null
                }
            }
            var result: Any? = null
            // Each of the three caught exceptions leaves result null, so a failing getInstance
            // looks to the caller like one that returned null; InvocationTargetException wraps
            // whatever getInstance itself threw.
            try {
                result = methodGetInstance?.invoke(companionObject)
            } catch (e: IllegalAccessException) {
                ComboLog.w(className + " IllegalAccessException," +
                        "Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: IllegalArgumentException) {
                ComboLog.w(className + " IllegalArgumentException," +
                        "Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: InvocationTargetException) {
                ComboLog.w(className + " InvocationTargetException," +
                        "Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            }
            // Because T is reified, this cast checks result against T's erased class, so a
            // getInstance returning another type throws ClassCastException here.
            return result as T?
        }

        /**
         * 反射+有返回值调用方法
         * @param obj 反射的目的对象实例 为空 跳过
         * @param funcName 方法名
         * @param params 参数
         */
        @Deprecated("不建议使用了，该方法马上就会被移除")
        fun invokeReturn(obj: Any?, funcName: String, params: Map<String, Any>?): Any? {
            ComboLog.d("invoke: $funcName,params : $params")
            if (null == obj) {
                ComboLog.w("obj is null, failed")
                return null
            }
            // getMethod searches public methods, inherited ones included, for funcName with
            // exactly one parameter declared as java.util.Map, which is what
            // MutableMap::class.java resolves to; a Kotlin parameter typed Map or MutableMap both
            // match, and params is passed even when null.
            try {
                val method: Method? =
                    obj.javaClass.getMethod(funcName, MutableMap::class.java)
                if (method != null) {
                    ComboLog.d("invoke success")
                    // The target's return value comes back unchanged; a void or Unit method yields
                    // null, as does every caught failure below.
                    return method.invoke(obj, params)
                }
                ComboLog.w("method is null")
            } catch (e: NoSuchMethodException) {
                ComboLog.w(funcName + " NoSuchMethodException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: IllegalAccessException) {
                ComboLog.w(funcName + " IllegalAccessException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: IllegalArgumentException) {
                ComboLog.w(funcName + " IllegalArgumentException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: InvocationTargetException) {
                ComboLog.w(funcName + " InvocationTargetException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            }
            return null
        }

        /**
         * 反射+无返回值调用方法
         * @param obj 反射的目的对象实例 为空 跳过
         * @param funcName 方法名
         * @param params 参数
         * @return 方法是否调用成功
         * @deprecated 不建议使用了，该方法马上就会被移除。只在渠道兼容使用几个版本过渡
         */
        @Deprecated("不建议使用了，该方法马上就会被移除。只在渠道兼容使用几个版本过渡")
        fun invoke(obj: Any?, funcName: String, params: Map<String, Any>?): Boolean {
            ComboLog.d("invoke: $funcName")
            if (null == obj) {
                ComboLog.w("obj is null, failed")
                return false
            }
            // Same lookup as invokeReturn; the target's return value is discarded, and true only
            // means invoke returned without throwing.
            try {
                val method: Method? =
                    obj.javaClass.getMethod(funcName, MutableMap::class.java)
                if (null != method) {
                    ComboLog.d("invoke success")
                    method.invoke(obj, params)
                    return true
                }
                ComboLog.w("method is null")
            } catch (e: NoSuchMethodException) {
                ComboLog.w(funcName + " NoSuchMethodException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: IllegalAccessException) {
                ComboLog.w(funcName + " IllegalAccessException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: IllegalArgumentException) {
                ComboLog.w(funcName + " IllegalArgumentException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            } catch (e: InvocationTargetException) {
                ComboLog.w(funcName + " InvocationTargetException, Failed to invoke, ignored")
                ComboLog.v(Log.getStackTraceString(e))
            }
            // Every caught exception ends here, so false covers a missing method, an access
            // problem, a bad argument and an exception thrown by the target alike.
            return false
        }
    }
}
