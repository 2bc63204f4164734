/*
 * String-keyed contract for secrets; get may return null, so callers must handle a missing value.
 */
package app.pelnotix.core.account

/** 秘密存储抽象(key→value;null 表示删除)。*/
interface SecretStore {
    fun get(key: String): String?
    fun set(key: String, value: String?)
}
